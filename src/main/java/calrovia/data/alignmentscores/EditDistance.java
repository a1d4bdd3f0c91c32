/*
 * Scores alignments with a fixed scheme: +1 for equal symbols, -1 for different ones, and -2 per
 * gap symbol with no extra cost for opening a gap. Only the shared instance exists because the
 * constructor is private; it accepts every alphabet and is its own dual since insertions and
 * deletions cost the same.
 */
package calrovia.data.alignmentscores;

import calrovia.data.AlignmentScore;
import calrovia.data.Alphabet;
import calrovia.data.stringize.ToStringMode;

public class EditDistance
implements AlignmentScore
{
	public static final EditDistance INSTANCE = new EditDistance();
	static final long serialVersionUID = 42l;

	@Override
	public short getInsertionStartCost(){
		return 0;
	}

	@Override
	public short getInsertionCost(){
		return -2;
	}

	@Override
	public short getDeletionStartCost(){
		return 0;
	}

	@Override
	public short getDeletionCost(){
		return -2;
	}

	@Override
	public short getMatchCost(final char a, final char b){
		if( a == b )
			return 1;
		return -1;
	}

	@Override
	public boolean isSymmetric(){
		return true;
	}

	@Override
	public AlignmentScore getDualScore(){
		return this;
	}

	@Override
	public boolean isCompatible(final Alphabet alph){
		return true;
	}

	@Override
	public String getShortView(final ToStringMode mode) {
		return "Edit Distance";
	}

	@Override
	public String getView(final ToStringMode mode) {
		return "Edit Distance (match 1, mismatch 1, gap -2)";
	}

	@Override
	public boolean equals(final Object other) {
		if (other == null)
			return false;
		// Equality by class alone, which matches the constant hash code below.
		return getClass() == other.getClass();
	}

	@Override
	public int hashCode() {
		return 42;
	}

	private EditDistance(){}

}
