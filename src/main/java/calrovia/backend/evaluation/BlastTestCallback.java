package calrovia.backend.evaluation;

/**
 * Any implementation of this interface is notified after a test to the BLAST-database.
 */
public interface BlastTestCallback
{
    /**
     * A method to be called when BLAST-test was successful.
     */
    void reportBlastOk();

    /**
     * A method to be called when BLAST-test failed with an error.
     * @param message the error message of what went wrong
     */
    void reportBlastFail(String message);
}
