package calrovia.data;

/**
 * An interface for objects that have corresponding "read-only" interfaces that
 * will never change and thus don't allow modification operations.
 * An "unmodifiable view" of the object.
 * 
 * This interface does not specify a dependency of the modifiable super-interface
 * to the unmodifiable sub-interface, but by definition of this function.
 * 
 * The class of the returned unmodifiable view doesn't have to be the same as the
 * class of the receiver, so the returned object is (at least conceptually)
 * new and independent from the receiver.
 */
public interface UnmodifiablyViewable<UnmodifiableInterface> {
	/**
	 * @return The corresponding interface instance which will never change
	 * and thus doesn't allow modification operations.
	 * Multiple calls to this method do not need to deliver the same result, but
	 * the results must at least be <code>equals</code>.
	 */
	public UnmodifiableInterface unmodifiableView();
}
