/*
 * Maps alphabet symbols to their positions in a sorted symbol array, with a lookup table indexed
 * by character code for constant-time index queries. Subclasses or the public constructor hand the
 * symbols to initArrays, which stores them and builds the table. Every query reads these two
 * arrays, and out-of-range lookups return -1 or the zero character instead of throwing.
 */
package calrovia.data;

import calrovia.data.stringize.ToStringMode;

import java.util.Arrays;

public abstract class AbstractAlphabet implements Alphabet {

	private char[] symbols;
	/**
	 * Indexed by character code; each entry holds that symbol's position in symbols, or -1. It is
	 * transient, so deserialization must rebuild it through initArrays.
	 */
	private transient short[] indices;
	private final static short invalidIndex = -1;
	private final static char invalidSymbol = 0;

	/**
	 * Java serialization calls this constructor for this non-serializable superclass when a
	 * serializable subclass is read back; initArrays later replaces the empty arrays.
	 */
	protected AbstractAlphabet() {
		this.symbols = new char[0];
		this.indices = new short[0];
	}

	public AbstractAlphabet(char [] symbols) {
		Arrays.sort(symbols);
		initArrays(symbols);
	}

	protected final void initArrays(char [] symbols) {
		this.symbols = symbols;
		assert symbols.length < Short.MAX_VALUE;

		// Symbols must be non-empty and sorted ascending, because the last one is the largest code
		// and sizes the table. For {A, C, G, T} the table has 'T'+1 entries, indices['C'] = 1 and
		// indices['B'] = -1.
		char lastChar = symbols[symbols.length-1];

		indices = new short[lastChar+1];
		Arrays.fill(indices,invalidIndex);

		for (short i=0; i < symbols.length; ++i) {
			indices[symbols[i]] = i;
		}
	}

	@Override
	public boolean isValid(char c) {
		return (getIndex(c) != invalidIndex);
	}

	@Override
	public boolean isValid(String s) {
		boolean result = true;
		for(int i = 0; i < s.length(); ++i) {
			result &= this.isValid(s.charAt(i));
		}
		return result;
	}
	
	@Override
	public final short getIndex(char c) {
		if (c >= 0 && c < indices.length)
			return indices[c];
		else
			return invalidIndex;
	}

	@Override
	public final char getSymbol(short index) {
		if (index >= 0 && index < symbols.length)
			return symbols[index];
		else
			return invalidSymbol;
	}

	@Override
	public final char getInvalidSymbol() {
		return invalidSymbol;
	}

	@Override
	public final short getInvalidIndex() {
		return invalidIndex;
	}

	@Override
	public final char [] getAlphabet() {
		return this.symbols;
	}
	
	@Override
	public final int getSize() {
		return symbols.length;
	}

	@Override
	public String toString() {
		return Arrays.toString(symbols);
	}

	@Override
	public String getShortView(ToStringMode mode) {
		// Strips brackets and commas, so [A, C, G] becomes "A C G"; mode is ignored.
		return Arrays.toString(symbols).replaceAll("[\\[\\],]","");
	}

	@Override
	public String getView(ToStringMode mode) {
		return toString();
	}

	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;

		if (other instanceof AbstractAlphabet) {
			AbstractAlphabet alph = (AbstractAlphabet) other;
			return Arrays.equals(getAlphabet(), alph.getAlphabet());
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 67 * hash + (this.symbols != null ? Arrays.hashCode(this.symbols) : 0);
		return hash;
	}

}
