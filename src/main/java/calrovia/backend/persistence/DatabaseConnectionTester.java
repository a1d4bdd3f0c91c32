package calrovia.backend.persistence;

/**
 * The outcome goes to the callback, not to a return value or an exception.
 */
public interface DatabaseConnectionTester {

    /**
     * Check the database connection and report the outcome to the given callback.
     *
     * @param callback receives the result of the check
     */
    void checkConnectivity(DatabaseTestCallback callback);

}
