package calrovia.backend;

import calrovia.data.stringize.ToStringMode;

/**
 * A view is a String representation of the object's state. Every view depends on
 * a specific {@link calrovia.data.stringize.ToStringMode}. A view may use information from its model,
 * but cannot modify the model directly.
 */
public interface Viewable {
	
	/**
	 * @return a representation of the object depending on the given mode.
	 */
	public String getView( ToStringMode mode );
	
	/**
	 * @return a short representation of the object depending on the given mode.
	 */
	public String getShortView( ToStringMode mode );
}
