/*
 * Declares pairwise operations on two sequences: a score and a similarity, both returned as short,
 * and a full Alignment.
 */
package calrovia.backend;

import calrovia.data.Alignment;
import calrovia.data.Sequence;

public interface PairAligner {
	public short getAlignmentScore(Sequence sequence1, Sequence sequence2);
	public short getAlignmentSimilarity(Sequence sequence1, Sequence sequence2);
	public Alignment getAlignment(Sequence sequence1, Sequence sequence2);
}
