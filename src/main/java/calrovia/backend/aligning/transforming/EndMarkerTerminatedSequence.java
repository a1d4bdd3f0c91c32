package calrovia.backend.aligning.transforming;

import calrovia.data.InputSequence;

/**
 * This class represents a sequence of symbols, with an endmarker at the end. 
 */
final class EndMarkerTerminatedSequence {

//================ members ===========================================================================================

	/** The InputSequence, of which this object is actually a view. */
	private final InputSequence seq;
	
	/**
	 * The marker is never stored. It is appended as a virtual last symbol.
	 */
	private final char endMarker;

//================ constructors ======================================================================================

	/**
	 * Create a new EndMarkerTerminatedSequence for the given <code>InputSequence</code> and 
	 * endmarker <code>endMarker</code>.
	 *
	 * @param	seq	the InputSequence
	 * @throws	IllegalArgumentException if <code>seq == null</code>
	 */
	EndMarkerTerminatedSequence(final InputSequence seq, final char endMarker) {
        this.endMarker = endMarker;
		if(seq == null) throw new IllegalArgumentException();
		
		this.seq = seq;
	}

	//================ methods ===========================================================================================

	/**
	 * Return the base at the position <code>i</code> in the <code>InputSequence</code>,
	 * or endmarker if <code>i == this.length() - 1</code>.
	 *
	 * @param	i	the index of the symbol
	 * @throws	IndexOutOfBoundsException if <code>i</code> &lt; 0 or <code>i</code> &gt;=
	 * 			<code>this.length()</code>
	 */
	char baseAt(final int i) {
        // An index equal to the string length, which is length() - 1, yields the marker. For
        // example, with marker '$', "ACG" gives A, C, G, $ for indices 0 to 3. Any other index
        // goes to charAt, which throws StringIndexOutOfBoundsException when out of range.
        if (i == seq.getString().length()) {
            return this.endMarker;
        }

		return seq.getString().charAt(i);
	}

	public String stringRep() {
        return seq.getString() + this.endMarker;
	}
	
	/**
	 * Return the length of the <code>EndMarkerTerminatedSequence</code>.
	 *
	 * @return	the length of the InputSequence, plus one
	 */
	int length() {
		// Counts the marker.
		return seq.getString().length() + 1;
	}
	
	/**
	 * Return the <code>InputSequence</code> of this <code>EndMarkerTerminatedSequence</code>.
	 *
	 * @return	the <code>InputSequence</code>
	 */
	InputSequence getSequence() {
		return seq;
	}

	/**
	 * Return true iff the given object is a <code>EndMarkerTerminatedSequence</code>,
	 * and its <code>InputSequence</code> matches that of this
	 * <code>EndMarkerTerminatedSequence</code>.
	 *
	 * @param	other	the object
	 * @return	whether the <code>InputSequence</code>s match
	 */
	@Override
	public boolean equals(final Object other) {
		// Only the wrapped sequence counts, so views with different end markers are equal, and
		// hashCode agrees with this.
		if(other instanceof EndMarkerTerminatedSequence) {
			return seq.equals(((EndMarkerTerminatedSequence) other).seq);
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return seq.hashCode();
	}

	@Override
	public String toString() {
		return stringRep();
	}
}
