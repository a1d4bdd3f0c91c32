package calrovia.data;

import calrovia.backend.Viewable;

import java.io.Serializable;

/**
 * Holds the scores for substitution, insertion, deletion and generic matching. To be implemented by score providers.
 *
 */
public interface AlignmentScore extends Viewable, Serializable {

	public short getInsertionStartCost();
	public short getInsertionCost();

	public short getDeletionStartCost();
	public short getDeletionCost();

	public short getMatchCost(char a, char b);

	public boolean isSymmetric();

	public AlignmentScore getDualScore();

	/**
	 * @param alph the available Alphabet
	 * @return whether it's safe to use the scores in combination with the given alphabet
	 */
	public boolean isCompatible(Alphabet alph);

	/**
	 * Redeclared from Object, so equality is whatever each implementing class defines.
	 */
	@Override
	public boolean equals(Object other);

}
