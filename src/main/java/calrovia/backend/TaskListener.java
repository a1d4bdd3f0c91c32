package calrovia.backend;

import java.util.Hashtable;

/**
 * Listens to the progress of a task.
 * 
 * A task can be finished with either success or fail status<br/>
 * (i.e. the success-signaler is not only for tasks that return results but also for processes).
 * A listener could listen at this status to trigger events<br/>
 * which should only be fired if task is successful (like a 'success' icon) or if was a fail.
 * 
 * The TaskListener can return some additional data with success and fail.<br/>
 */
public interface TaskListener {
	/**
	 * Indicates that a certain event (of an ongoing task) happened.
	 * @param text the named reported event.
	 */
	void reportEvent( String text );
	
	/**
	 * Signals the successful completion of the task. <br/>
	 * Additional data of the results can be optionally given by results hashtable filled with objects and identifiers (strings).
	 * for example:<br/>
	 * key: (String for identifying it), value: (calculation result, for example a similarity matrix).<br/>
	 * 
	 * @param results Optional additional data about the results of the calculation.
	 */
	void reportSuccess( Hashtable<String, Object> results );
	/**
	 * Signals the completion but failing of only specific parts the task. <br/>
	 * Additional data of the results can be optionally given by results hashtable filled with objects and identifiers (strings).
	 * for example:<br/>
	 * key: (String for identifying in in the section), <br/>
	 * value: calculation result without failed segments
	 * (for example a similarity matrix).<br/>
	 * 
	 * @param results Optional additional data about the results of the calculation,
	 * necessary to fix the calculation in the section object that
	 * this fail-message refers to.
	 */
	void reportFail( Hashtable<String, Object> results );
	
	/**
	 * Reports the current progress of the task if performed sequentially.
	 * May be called with the same values multiple times.<br/>
	 * {@code doneOfWhole} may be bigger than {@code whole} as the upper estimation {@code whole} might not be exact.
	 * @param doneOfWhole the progress that has been made so far.
	 * @param whole the last estimated expected progress that has to be made.
	 */
	void reportProgress( long doneOfWhole, long whole );
}
