package calrovia.backend.aligning;

import calrovia.backend.Task;

/**
 * Task that yields a <code>HoppsList</code>.
 * <p/>
 * The algorithms are implemented outside of this interface.
 */
public interface Transformator extends Task {

	/**
	 * Return the resulting <code>HoppsList</code>.
	 */
	HoppsList getHoppsList();

}
