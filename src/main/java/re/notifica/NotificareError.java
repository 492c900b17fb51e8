package re.notifica;

/**
 * A failed call: a network or parse error, or an error status from the API.
 */
public class NotificareError extends Exception {

    public NotificareError(String message) {
        super(message);
    }

    /**
     * Keeps the underlying network or parse exception as the cause.
     */
    public NotificareError(String message, Throwable cause) {
        super(message, cause);
    }
}
