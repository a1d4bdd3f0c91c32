/*
 * Contract for the set of symbols a sequence may contain, with conversion between symbols and
 * numeric indices and sentinel values for unknown input.
 */
package calrovia.data;

import calrovia.backend.Viewable;

/**
 * defines all symbols that can occur in one Sequence
 */
public interface Alphabet extends Viewable {

	/**
	 * Both characters are reserved: AlphabetImpl refuses them as alphabet members.
	 */
	public final static char GAP_SYMBOL = '-';
	public final static char END_MARKER = '$';

	public boolean isValid(char c);
	public boolean isValid(String s);
	public short getIndex(char c);
	public char getSymbol(short index);
	public char getInvalidSymbol();
	public short getInvalidIndex();
	public char[] getAlphabet();
	public int getSize();
}
