package calrovia.backend;

/**
 * Checked exception for every failure inside the backend (I/O, external
 * programs, invalid input). The message is meant to be shown to the user.
 */
public class BackendException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying cause chained, while the message stays the one meant for the user.
	 */
	public BackendException(String message) {
		super(message);
	}

	public BackendException(String message, Throwable cause) {
		super(message, cause);
	}
}
