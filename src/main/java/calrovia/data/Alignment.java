/*
 * Read-only contract for a pairwise alignment: both sequences, their gapped strings, a score and a
 * scaled similarity.
 */
package calrovia.data;

import calrovia.backend.Viewable;

public interface Alignment extends Viewable {
	public Sequence getUpperSequence();
	public String getAlignedUpperSequence();
	public String getAlignedLowerSequence();
	public Sequence getLowerSequence();
	public short getScore();
	/**
	 * Returns the similarity in percent*100
	 */
	public short getSimilarity();
}
