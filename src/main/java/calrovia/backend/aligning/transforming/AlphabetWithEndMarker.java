package calrovia.backend.aligning.transforming;

import calrovia.data.AbstractAlphabet;
import calrovia.data.Alphabet;

import java.util.Arrays;

/**
 * An alphabet that enriches an ordinary alphabet with an end marker symbol.
 * The end marker is used as the smallest symbol of the alphabet, which
 * mimics the effect of a terminal symbol for prefix-ordering. Strings terminated
 * by this unique symbol are prefix-free.
 */
final class AlphabetWithEndMarker extends AbstractAlphabet {

//================ construction ======================================================================================
	
	/**
	 * Standard constructor. Extends the passed <code>symbols</code> array with the end marker symbol.
	 * Thus, the user doesn't need to include the endmarker - it is added. It is assumed that the
	 * end marker never occurs in <code>symbols</code>.
	 * @param	symbols The symbols for the alphabet. May not necessarily be sorted.
	 */
	AlphabetWithEndMarker(final char[] symbols){
		// Sorts the caller's array in place.
		Arrays.sort(symbols);
		final char[] symbolsWithEndMarker = new char[symbols.length + 1];
		// The end marker takes index 0, so it orders before every real symbol whatever its char
		// value.
		symbolsWithEndMarker[0] = endMarker();
		for(int i = 0; i < symbols.length; i++) symbolsWithEndMarker[i + 1] = symbols[i];
		initArrays(symbolsWithEndMarker);
	}
	
	/**
	 * This constructor is like <code>AlphabetWithEndMarker(final char[] symbols)</code>,
	 * except that it takes an <code>Alphabet</code> instead of symbols.
	 */
	AlphabetWithEndMarker(final Alphabet alphabet){
		this(alphabet.getAlphabet());
	}

//================ methods ===========================================================================================

	/**
	 * Returns the successor of a symbol.
	 * @param l 	the predecessor
	 * @return		the successor. If <code>l</code> is not in the alphabet,
	 * 				<code>getInvalidSymbol()</code> is returned.
	 */
	final char successor(final char l) {
		final short index = getIndex(l);
		if(index == getInvalidIndex()) return getInvalidSymbol();
		// Successor is taken by index order. For example, the successor of the end marker is the
		// smallest real symbol.
		return getSymbol((short) (index + 1));
	}
	
	/**
	 * Returns the end marker symbol.
	 */
	final char endMarker() {
		return '$';
	}

}
