package re.notifica.ui;

import android.app.Activity;

import re.notifica.NotificareCallback;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;

/**
 * Handles one action type. Subclasses need a public (Activity, NotificareNotification,
 * NotificareAction) constructor, since the type's class is loaded by name; the activity is null
 * when the action is handled from the status bar.
 */
public abstract class NotificationAction {

    /**
     * This is null when handled from the status bar, so UI work must check it first.
     */
    protected Activity activity;
    protected NotificareNotification notification;
    protected NotificareAction action;

    /**
     * Subclasses must keep a public constructor with exactly these parameter types.
     */
    public NotificationAction(Activity activity, NotificareNotification notification, NotificareAction action) {
        this.activity = activity;
        this.notification = notification;
        this.action = action;
    }

    /**
     * Returns whether the action was started; the callback gets its result.
     */
    public abstract boolean handleAction(NotificareCallback<NotificarePendingResult> callback);
}
