package calrovia.backend;

/**
 * Enables objects to notify listeners about their progress.
 */
public interface Task {
	
	/**
	 * Adds a listener.
	 * 
	 * @param listener the new TaskListener.
	 */
	void addTaskListener( TaskListener listener );
	
	/**
	 * Removes a listener.
	 * @param listener the TaskListener to remove.
	 */
	void removeTaskListener( TaskListener listener );
}
