package re.notifica;

/**
 * A failed call: a network or parse error, or an error status from the API (its HTTP code).
 */
public class NotificareError extends Exception {

    private int code;

    public NotificareError(String message) {
        super(message);
    }

    public NotificareError(String message, Throwable cause) {
        super(message, cause);
    }

    public NotificareError(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The HTTP status the API answered with, or 0 when the request got no answer.
     */
    public int getCode() {
        return code;
    }
}
