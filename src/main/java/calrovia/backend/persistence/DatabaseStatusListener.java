/*
 * Receives connection lifecycle events: attempt started, connection established, connection
 * closed.
 */
package calrovia.backend.persistence;

public interface DatabaseStatusListener {

    public void onStartConnectionAttempt();

    public void onConnectionEstablished();

    public void onConnectionClosed();
}
