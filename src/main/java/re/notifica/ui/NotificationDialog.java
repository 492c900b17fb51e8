/*
 * Builds the AlertDialog for a notification from the Parcelable stored in its arguments, so a
 * recreated dialog can build itself again. Each click is forwarded to the parent
 * NotificationContainerFragment, which decides what happens next. The layout depends on whether
 * the notification has actions and on whether its type is passbook.
 */
package re.notifica.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;

/**
 * The notification's message with OK and Cancel, a passbook's open button, and one entry per
 * action (its index) followed by a cancel entry. Clicks go to the NotificationContainerFragment
 * that shows it.
 */
public class NotificationDialog extends DialogFragment {

    private static final String ARGUMENT_NOTIFICATION = "re.notifica.ui.dialog.Notification";

    /**
     * The notification travels in the arguments Bundle and not in a field, because fragments are
     * recreated from their arguments.
     */
    public static NotificationDialog newInstance(NotificareNotification notification) {
        NotificationDialog dialog = new NotificationDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARGUMENT_NOTIFICATION, notification);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NotificareNotification notification = getArguments().getParcelable(ARGUMENT_NOTIFICATION);
        // Must be shown as a child of a NotificationContainerFragment, or this cast fails.
        final NotificationContainerFragment container = (NotificationContainerFragment) getParentFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ArrayList<NotificareAction> actions = notification.getActions();
        // AlertDialog shows a message in place of an item list, so with actions the message moves
        // to the title to keep the list visible.
        if (actions.isEmpty()) {
            builder.setMessage(notification.getMessage());
        } else {
            builder.setTitle(notification.getMessage());
            // One slot per action plus the cancel entry; with 2 actions the labels are [first,
            // second, Cancel], and a click on Cancel passes 2, which equals actions.size().
            CharSequence[] labels = new CharSequence[actions.size() + 1];
            for (int i = 0; i < actions.size(); i++) {
                labels[i] = actions.get(i).getLabel();
            }
            labels[actions.size()] = getString(R.string.notificare_cancel);
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    container.onDialogActionClick(which);
                }
            });
        }

        // OK and Cancel buttons appear in both layouts, alongside the item list when there is one.
        builder.setPositiveButton(R.string.notificare_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                container.onDialogOkClick();
            }
        });
        builder.setNegativeButton(R.string.notificare_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                container.onDialogCancelClick();
            }
        });
        // getType must not be null; passbook notifications get a third, neutral button.
        if (notification.getType().equals(NotificareNotification.TYPE_PASSBOOK)) {
            builder.setNeutralButton(R.string.notificare_open_passbook, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    container.onDialogOpenPassbookClick();
                }
            });
        }
        return builder.create();
    }
}
