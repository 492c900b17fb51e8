package re.notifica;

/**
 * Receives the result of an asynchronous call, on the main thread.
 */
public interface NotificareCallback<T> {

    /**
     * Receives the call's result once the asynchronous call succeeds.
     */
    void onSuccess(T result);

    /**
     * Receives the failure of the call instead of a result.
     */
    void onError(NotificareError error);
}
