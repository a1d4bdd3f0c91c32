package calrovia.backend.persistence;

/**
 * A PasswordFromUserRequester asks the user for a password which it then returns.
 */
public interface PasswordFromUserRequester {

    /**
     * Ask the user for a password.
     *
     * @return the user password, or null if none has been given
     */
    String requestPassword();
}
