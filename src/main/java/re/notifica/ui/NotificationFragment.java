package re.notifica.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import re.notifica.model.NotificareNotification;

/**
 * Shows the content of one notification type. The notification is kept in the arguments, so a
 * recreated fragment still has it.
 */
public abstract class NotificationFragment extends Fragment {

    private static final String ARGUMENT_NOTIFICATION = "re.notifica.ui.fragment.Notification";

    public void setNotification(NotificareNotification notification) {
        // This replaces any earlier arguments. Call it before the fragment is added, because
        // setArguments fails on an active fragment.
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARGUMENT_NOTIFICATION, notification);
        setArguments(arguments);
    }

    public NotificareNotification getNotification() {
        // Arguments are null if setNotification was never called.
        return getArguments().getParcelable(ARGUMENT_NOTIFICATION);
    }
}
