package calrovia.backend;

import calrovia.data.Alphabet;
import calrovia.data.InputSequence;

import java.io.Serializable;

/**
 * An object that filters and sanitizes sequences for CALROVIA.<br/>
 * <br/>
 * E.g. an object that uses Adapters to remove Adaptersequences from a List of {@link InputSequence}s
 */
public interface SequenceFilter extends Viewable, Serializable {
	
	/**
	 * Filters the given Sequence.
	 * @param s the sequence to be modified
	 * @return the filtered sequence OR NULL if valid filtering is not possible
	 */
	public InputSequence applyTo( InputSequence s );

	/**
	 * The alphabet this filter expects the sequences to use.
	 */
	public Alphabet getAlphabet();
	
	/**
	 * Returns true if {@link #applyTo(InputSequence)} filters both the sequence and its
	 * reverse complement and returns the filtered sequence or its reverse
	 * complement, whichever is better, based on how many characters had to be cut off
	 * to remove adapters (and other restriction sites).
	 *
	 * Returns false if only the sequence is filtered.
	 * @return true if the reverse complement of the sequence is also filtered
	 */
	public boolean doesTryReversed();
	
	/**
	 * Redeclared so that implementations define value equality. Filters are Serializable and get
	 * compared, for example when a sample run is checked for the same filter.
	 */
	@Override
	public boolean equals(Object o);
}
