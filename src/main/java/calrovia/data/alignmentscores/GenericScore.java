/*
 * Scores alignments from four gap costs, kept separately for insertions and deletions, and a
 * substitution matrix indexed through the alphabet's symbol indices. The constructor decides once
 * whether the score is symmetric, meaning equal insertion and deletion costs and a matrix equal to
 * its transpose. getDualScore then either returns this or builds a new score with insertion and
 * deletion swapped and the matrix transposed. The matrix needs one row per alphabet symbol.
 */
package calrovia.data.alignmentscores;

import calrovia.data.AlignmentScore;
import calrovia.data.Alphabet;
import calrovia.data.stringize.ToStringMode;

import java.util.Arrays;

/**
 * Objects of this class define gap costs and substitution costs for the
 * sequence alignment algorithms. The symbol set can be arbitrary.
 * 
 */
public class GenericScore
implements AlignmentScore
{
	static final long serialVersionUID = 42l;
	private final Alphabet alphabet;
	private final short insertCost,  insertStartCost, deleteCost,  deleteStartCost;
	/**
	 * Row is the index of the first symbol and column that of the second, both taken from
	 * alphabet.getIndex.
	 */
	private final short[][] matchCost;
	private boolean symmetric;
	
	public GenericScore(
			final short insertCost, final short insertStartCost,
			final short deleteCost, final short deleteStartCost,
			final Alphabet alphabet, final short[][] matchCost
			)
	{
		// Only checked when assertions are enabled.
		assert (alphabet != null) && (matchCost != null) && (matchCost.length == alphabet.getSize());
		this.insertCost = insertCost;
		this.insertStartCost = insertStartCost;
		this.deleteCost = deleteCost;
		this.deleteStartCost = deleteStartCost;
		this.alphabet = alphabet;
		this.matchCost = matchCost;
		
		// (semi) cached computations
		symmetric = (insertCost == deleteCost)
				&& (insertStartCost == deleteStartCost);
		
		if(symmetric) {
			char[] chars = alphabet.getAlphabet();
			
			// Only pairs with i<j are compared, since the diagonal always equals itself; with
			// cost(A,C)=2 and cost(C,A)=3 the score becomes asymmetric.
			for(int i=0; i<chars.length; ++i) {
				for(int j=i+1; j<chars.length; ++j) {
					symmetric = symmetric && getMatchCost(chars[i], chars[j]) == getMatchCost(chars[j], chars[i]); 
				}
			}
		}
	}
	
	@Override
	public short getInsertionStartCost() {
		return this.insertStartCost;
	}

	@Override
	public short getInsertionCost() {
		return this.insertCost;
	}

	@Override
	public short getDeletionStartCost() {
		return this.deleteStartCost;
	}

	@Override
	public short getDeletionCost() {
		return this.deleteCost;
	}
	
	@Override
	public boolean isCompatible(final Alphabet alph) {
		// Every symbol of the given alphabet must be known here; extra symbols in this score's
		// alphabet don't matter.
		for(char c : alph.getAlphabet())
			if(!alphabet.isValid(c))
				return false;
		return true;
	}

	@Override
	public short getMatchCost(final char a, final char b) {
		try {
			return this.matchCost[alphabet.getIndex(a)][alphabet.getIndex(b)];
		} catch(ArrayIndexOutOfBoundsException ex) {
			throw new IllegalArgumentException("This score does not support one of the passed symbols ("
					+ a + ", " + b + ")");
		}
	}

	@Override
	public String getShortView(final ToStringMode mode) {
		return "Generic Score";
	}

	@Override
	public String getView(final ToStringMode mode) {
		return new StringBuilder()
				.append("Generic Score (insertion ") .append(this.insertCost)
				.append(" (start ")                  .append(this.insertStartCost)
				.append("), deletion ")              .append(this.deleteCost)
				.append(" (start ")                  .append(this.deleteStartCost)
				.append("), match ")                 .append(Arrays.deepToString(this.matchCost))
				.append(")")
				.toString();
	}

	@Override
	public final boolean equals(final Object obj) {
		if(obj == null || !(obj instanceof GenericScore))
			return false;
		GenericScore other = (GenericScore) obj;
		if(this.insertCost != other.insertCost)
			return false;
		if(this.insertStartCost != other.insertStartCost)
			return false;
		if(this.deleteCost != other.deleteCost)
			return false;
		if(this.deleteStartCost != other.deleteStartCost)
			return false;
		// The same array, or matrices equal cell by cell under deepEquals, count as equal.
		if(this.matchCost != other.matchCost
				&& (this.matchCost == null || !Arrays.deepEquals(this.matchCost, other.matchCost)))
			return false;
		return true;
	}
	
	@Override
	public final int hashCode() {
		// Combines the same fields that equals compares, so equal scores hash alike.
		int hash = 7;
		hash = 67 * hash + this.insertCost;
		hash = 67 * hash + this.insertStartCost;
		hash = 67 * hash + this.deleteCost;
		hash = 67 * hash + this.deleteStartCost;
		hash = 67 * hash + (this.matchCost != null ? Arrays.deepHashCode(this.matchCost) : 0);
		return hash;
	}

	@Override
	public boolean isSymmetric() {
		return symmetric;
	}

	@Override
	public AlignmentScore getDualScore() {
		if(symmetric)
			return this;
		
		// Transposing makes the dual read cost(b,a) where this score reads cost(a,b): with
		// matchCost[0][1]=4 and matchCost[1][0]=7, the dual has invMatchCost[0][1]=7.
		short[][] invMatchCost = new short[alphabet.getSize()][alphabet.getSize()];
		
		for(int i = 0; i < alphabet.getSize(); ++i) {
			for(int j = 0; j < alphabet.getSize(); ++j) {
				invMatchCost[i][j] = matchCost[j][i];
			}
		}
		
		// Insertion and deletion costs swap places, so an insertion in the dual costs what a
		// deletion costs here.
		return new GenericScore(deleteCost, deleteStartCost, insertCost, insertStartCost, alphabet, invMatchCost);
	}
}
