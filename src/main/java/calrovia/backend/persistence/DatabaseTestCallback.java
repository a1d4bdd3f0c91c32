package calrovia.backend.persistence;

/**
 * DatabaseConnectionTesterImpl calls exactly one of these two methods per check.
 */
public interface DatabaseTestCallback {

    /**
     * Called when the database connection is ok.
     */
    void reportDbConnectionOk();

    /**
     * Called when we can't establish the connection for some reason (wrong username, password, etc)
     *
     * @param message a message with reason why the connection can't be established
     */
    void reportDbConnectionFail(String message);
}
