package re.notifica.model;

/**
 * What an action handler reports: 0 when the action is complete, or the request code under which
 * the activity goes on with it, with the notification and action it belongs to.
 */
public class NotificarePendingResult {

    private int requestCode;
    private NotificareNotification notification;
    private NotificareAction action;

    /**
     * Request code 0 means the action is complete, so pending work must use a non-zero code.
     */
    public NotificarePendingResult(int requestCode, NotificareNotification notification, NotificareAction action) {
        this.requestCode = requestCode;
        this.notification = notification;
        this.action = action;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public NotificareNotification getNotification() {
        return notification;
    }

    public NotificareAction getAction() {
        return action;
    }
}
