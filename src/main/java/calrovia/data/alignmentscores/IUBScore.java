package calrovia.data.alignmentscores;

import calrovia.backend.BackendException;
import calrovia.data.AlphabetImpl;
import calrovia.data.stringize.ToStringMode;

import java.util.Arrays;

/**
 * IUB nucleotide score. The table holds match scores between pairs of the
 * 15 IUB nucleotide symbols; the first symbol is either U or T.
 * 
 */
public class IUBScore
	extends GenericScore
{
	static final long serialVersionUID = 1l;

	public IUBScore(final char u) throws BackendException {
		// Gaps cost -10 to open and -1 for each symbol.
		super((short)-1, (short)-10, (short)-1, (short)-10, 
				// "standard" nucleotide alphabet:
				new AlphabetImpl(symbols(u)),
				// matches, in the order of symbols(u); the alphabet sorts its symbols:
				inAlphabetOrder(symbols(u), new short[][]{
						//U,   C,  A,  G,  R,  Y,  W,  S,  M,  K,  H,  B,  V,  D,  N
						{36,  0,  0, 12,  0, 12,  0, 18,  9, 18,  0,  0, 12, 18,  0},// T/U
						{ 0, 36, 12,  8, 12,  8, 12,  6, 27,  6, 12, 12,  8,  6, 12},//  C
						{ 0, 12, 36,  0,  0, 12,  0, 18,  9,  0, 18,  0, 12,  0, 18},//   A
						{12,  8,  0, 36, 12,  8, 12,  6, 27, 12,  6, 12,  8, 12,  6},//    G
						{ 0, 12,  0, 12, 36,  0, 18,  0,  9, 18, 18,  0, 12,  0,  0},//     R
						{12,  8, 12,  8,  0, 36,  6, 12, 27,  6,  6, 12,  8, 12, 12},//      Y
						{ 0, 12,  0, 12, 18,  6, 36,  0, 18,  9,  9, 18,  6,  9,  9},//       W
						{18,  6, 18,  6,  0, 12,  0, 36, 18,  9,  9,  0, 12,  9,  9},//        S
						{ 9, 27,  9, 27,  9, 27, 18, 18, 36, 18, 18,  9, 27, 18, 18},//	    M
						{18,  6,  0, 12, 18,  6,  9,  9, 18, 36,  9,  0, 12,  9,  0},//         K
						{ 0, 12, 18,  6, 18,  6,  9,  9, 18,  9, 36,  0, 12,  0,  9},//          H
						{ 0, 12,  0, 12,  0, 12, 18,  0,  9,  0,  0, 36,  0, 18, 18},//           B
						{12,  8, 12,  8, 12,  8,  6, 12, 27, 12, 12,  0, 36,  6,  6},//            V
						{18,  6,  0, 12,  0, 12,  9,  9, 18,  9,  0, 18,  6, 36,  9},//             D
						{ 0, 12, 18,  6,  0, 12,  9,  9, 18,  0,  9, 18,  6,  9, 36},//              N
				}));
		assert (u == 'U') || (u == 'T');
		// The check runs only after super has built the alphabet, because a constructor must call
		// super first; a wrong letter is rejected only here.
		if ((u == 'U') || (u == 'T'))
			; //do nothing
		else 
			throw new BackendException("The IUB score needs either an U or an T, fool!");
	}

	private static char[] symbols(final char u) {
		return new char[]{u, 'C', 'A', 'G', 'R', 'Y', 'W', 'S', 'M', 'K', 'H', 'B', 'V', 'D', 'N'};
	}

	/**
	 * Moves each cell of the table, given in the order of the symbols, to the row and column of
	 * its symbols in sorted order, which is how GenericScore looks them up.
	 */
	private static short[][] inAlphabetOrder(final char[] symbols, final short[][] table) {
		final char[] sorted = symbols.clone();
		Arrays.sort(sorted);
		final short[][] result = new short[table.length][table.length];
		for (int i = 0; i < table.length; i++)
			for (int j = 0; j < table.length; j++)
				result[Arrays.binarySearch(sorted, symbols[i])][Arrays.binarySearch(sorted, symbols[j])] = table[i][j];
		return result;
	}

	@Override
	public String getShortView(ToStringMode mode){
		return "IUB Score";
	}

	@Override
	public String getView(ToStringMode mode){
		return "IUB Score";
	}
	
	/**
	 * Forced to true whatever the computed value, so getDualScore of the parent, which reads the
	 * field, can still build a transposed copy.
	 */
	@Override
	public boolean isSymmetric(){
		return true;
	}
}
