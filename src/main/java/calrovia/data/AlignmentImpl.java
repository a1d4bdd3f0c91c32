/*
 * Immutable holder for one pairwise alignment result that renders itself as text. All values are
 * fixed at construction and only read afterwards.
 */
package calrovia.data;

import calrovia.data.stringize.ToStringMode;

public class AlignmentImpl implements Alignment {
	private final Sequence upperSequence;
	private final Sequence lowerSequence;
	private final String alignedA;
	private final String alignedB;
	private final short score;
	private final short similarity;

	public AlignmentImpl(Sequence s1, Sequence s2, String alignedA, String alignedB, short score, short similarity) {
		this.upperSequence = s1;
		this.lowerSequence = s2;
		this.alignedA = alignedA;
		this.alignedB = alignedB;
		this.score = score;
		this.similarity = similarity;
	}

	@Override
	public Sequence getUpperSequence() {
		return upperSequence;
	}

	@Override
	public String getAlignedUpperSequence() {
		return alignedA;
	}

	@Override
	public String getAlignedLowerSequence() {
		return alignedB;
	}

	@Override
	public Sequence getLowerSequence() {
		return lowerSequence;
	}

	@Override
	public short getScore() {
		return score;
	}

	@Override
	public short getSimilarity() {
		return similarity;
	}

	@Override
	public String getShortView(ToStringMode mode) {
		// Integer division drops the fraction, so a similarity of 9876 prints as 98%.
		return "(" + upperSequence.getShortView(mode) + "," + lowerSequence.getShortView(mode) + "): " + similarity/100 + "%";
	}

	@Override
	public String getView(ToStringMode mode) {
		// The layout is a header with both sequence views, a score and similarity line, then the
		// upper and lower aligned strings on separate lines using the mode's line break.
		String result = "(" + upperSequence.getView(mode) + "," + lowerSequence.getView(mode) + "): ";
		result += score + " score, " + similarity/100 + "% similarity:" + mode.endl;
		result += alignedA + mode.endl;
		result += alignedB;
		return result;
	}
}
