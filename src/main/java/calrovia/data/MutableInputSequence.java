/*
 * Adds mutators for the occurrence count and reversed flag to InputSequence.
 */
package calrovia.data;

public interface MutableInputSequence extends InputSequence, UnmodifiablyViewable<InputSequence> {

	public void incrementCounter();
	
	public void setReversed(boolean reversed);
}
