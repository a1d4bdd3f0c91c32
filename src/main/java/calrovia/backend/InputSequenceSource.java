package calrovia.backend;

import calrovia.data.InputSequence;

/**
 * A source of sequences.
 */
public interface InputSequenceSource extends Viewable {
	
	/**
	 * Returns the sequences in an unspecified order.
	 * 
	 * @return Returns the next sequence or null if none present
	 */
	public InputSequence nextSequence();
}
