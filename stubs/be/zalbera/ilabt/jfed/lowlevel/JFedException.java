package be.zalbera.ilabt.jfed.lowlevel;

/**
 * Stand-in for the federation client library's checked exception for failed calls to a server.
 */
public class JFedException extends Exception {
    public JFedException(String message) {
        super(message);
    }

    public JFedException(String message, Throwable cause) {
        super(message, cause);
    }
}
