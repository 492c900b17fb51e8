/*
 * Displays one notification: it takes the notification from saved state or from the launching
 * intent, logs the open the first time, and embeds a child fragment whose class is named by the
 * notification's type, with Alert as the fallback. Actions run through a handler class named by
 * each action's type and created by reflection. They start from an intent extra, from the overflow
 * menu built out of the action list, or from the NotificationDialog callbacks. A pending result
 * with a nonzero request code is stored on the host, whose cast there requires a
 * NotificationActivity, while a zero code ends the activity with a success toast.
 */
package re.notifica.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareContent;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.notification.Alert;
import re.notifica.util.Log;

public class NotificationContainerFragment extends Fragment {

    private static final String TAG = "NotificationContainer";

    /**
     * Bundle key for keeping the notification across recreation; onCreateView reads it back
     * whenever savedInstanceState is present.
     */
    private static final String SAVED_INSTANCE_NOTIFICATION = "re.notifica.ui.fragment.Notification";

    /**
     * Assigned in onCreateView; all other methods here read it, so they depend on the view having
     * been created first.
     */
    private NotificareNotification notification;
    /**
     * Kept so a pending-result action can close the dialog; null until showDialog runs and not
     * restored after recreation.
     */
    private NotificationDialog dialog;

    private void showDialog() {
        dialog = NotificationDialog.newInstance(notification);
        // Shown through the child fragment manager under the tag "dialog", so it belongs to this
        // fragment.
        dialog.show(getChildFragmentManager(), "dialog");
    }

    public void onDialogOkClick() {
        Log.d(TAG, "OK click!");
        // Only alert-type notifications go back on OK; other types leave their content showing
        // once the dialog closes.
        if (notification.getType().equals(NotificareNotification.TYPE_ALERT)) {
            getActivity().onBackPressed();
        }
    }

    public void onDialogCancelClick() {
        Log.d(TAG, "Cancel click!");
        if (notification.getType().equals(NotificareNotification.TYPE_ALERT)) {
            getActivity().onBackPressed();
        }
    }

    public void onDialogActionClick(int which) {
        Log.d(TAG, "Action click " + which);
        ArrayList<NotificareAction> actions = notification.getActions();
        // Indexes inside the action list run that action; with two actions, 0 and 1 run them and 2
        // or more goes back.
        if(which >= actions.size()) {
            getActivity().onBackPressed();
        } else {
            handleAction(which);
        }
    }

    public void onDialogOpenPassbookClick() {
        Log.d(TAG, "Open click");

        Intent intent = new Intent();
        PackageManager pm = getActivity().getPackageManager();

        intent.setAction(Intent.ACTION_VIEW);
        // The first content item's data holds the pass URL; a null item returns early without
        // finishing the activity.
        NotificareContent content = notification.getContent().get(0);
        if (content == null) {
            return;
        }
        try {
            // parse the passbook URL and open it in a 3rd party app
            Uri passbookUri = Uri.parse((String)content.getData());

            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The pass MIME type means the query below matches only apps that declare they handle
            // that type.
            intent.setDataAndType(passbookUri, "application/vnd.apple.pkpass");

            List<ResolveInfo> resolveInfo =
                    pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // Order of preference: any installed handler of the MIME type, then one specific
            // wallet package opened at its ticket detail screen, then that package's store
            // listing.
            if (resolveInfo.size() > 0) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
            } else if ( pm.getLaunchIntentForPackage("com.attidomobile.passwallet") != null ) {
                // directly open the ticket detail activity that displays a pass file
                intent.setClassName("com.attidomobile.passwallet", "com.attidomobile.passwallet.activity.TicketDetailActivity");
                startActivity(intent);
            } else {
                // try to link user into the passwallet app.
                // Google-play

                String strReferrer = "";
                String strEncodedURL = null;
                try {
                    // The encoded pass URL goes into the store link as a referrer parameter; if
                    // encoding fails the referrer stays empty and the link has none.
                    strEncodedURL = URLEncoder.encode(passbookUri.toString(), "UTF-8");
                    strReferrer = "&referrer=" +strEncodedURL ;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    intent.setData(Uri.parse("market://details?id=com.attidomobile.passwallet" + strReferrer));
                    // The market scheme is tried first; if no app handles it,
                    // ActivityNotFoundException falls back to the web store URL.
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.attidomobile.passwallet" + strReferrer));
                    startActivity(intent);
                }
            }
        } catch (Exception error) {
            // Parse and launch failures are only logged; the activity still finishes below.
            Log.e(TAG, "Couldn't parse URI", error);
        }

        // Reached on every path except the early return for null content.
        getActivity().finish();
    }

    /**
     * Picks the action by its position in the notification's action list; used by the dialog and
     * the menu.
     */
    private boolean handleAction(final int which) {
        NotificareAction action = notification.getActions().get(which);

        return handleAction(action);
    }

    /**
     * The action type is a class name. It needs a public (Activity, NotificareNotification,
     * NotificareAction) constructor and must implement NotificationAction. Any failure returns
     * false, and dismisses the progress dialog if it was already shown.
     */
    private boolean handleAction(final NotificareAction action) {
        // Created before the try so the catch can dismiss it even when failure happens before it
        // is shown.
        final ProgressDialog progress = new ProgressDialog(getActivity());
        try {
            // Any missing class, missing (Activity, NotificareNotification, NotificareAction)
            // constructor or failed cast throws and ends in the catch, returning false.
            Class<?> actionClass = Class.forName(action.getType());
            Constructor<?> ctor = actionClass.getConstructor(Activity.class, NotificareNotification.class, NotificareAction.class);
            final NotificationAction actionHandler = (NotificationAction)ctor.newInstance(getActivity(), notification, action);

            progress.setTitle(R.string.notificare_action_progress);
            progress.setCancelable(false);
            progress.show();
            // Returns the handler's own boolean; the outcome arrives later through this callback.
            return actionHandler.handleAction(new NotificareCallback<NotificarePendingResult>() {
                public void onSuccess(NotificarePendingResult result) {
                    // Request code 0 ends the flow here; a nonzero code means an activity result
                    // is awaited, so the result is stored on the host, whose onActivityResult
                    // reads it.
                    if (result.getRequestCode() == 0 ) {
                        progress.dismiss();
                        Toast.makeText(getActivity(), R.string.notificare_action_success, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    } else {
                        progress.dismiss();
                        // Null when the dialog was never shown, as in a menu-started action.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        ((NotificationActivity)getActivity()).setPendingResult(result);
                    }
                }
                // On error the activity stays open and only the progress dialog is closed.
                public void onError(NotificareError error) {
                    progress.dismiss();
                    Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch(Exception e) {
            Log.e(TAG, "error instantiating Action Handler", e);
            progress.dismiss();
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Rebuilt from the action list each time; each item's id and order equal its list index,
        // which onOptionsItemSelected maps back through getOrder.
        menu.clear();
        ArrayList<NotificareAction> actions = notification.getActions();
        for(int i = 0; i < actions.size(); i++) {
            NotificareAction action = actions.get(i);

            MenuItem menuItem = menu.add(Menu.NONE, i, i, action.getLabel());

            // All actions stay in the overflow menu, never on the action bar itself.
            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false when the handler class could not be created.
        return handleAction(item.getOrder());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(SAVED_INSTANCE_NOTIFICATION, notification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every creation, including restores, because the menu check below also needs it.
        NotificareAction action = getActivity().getIntent().getParcelableExtra("re.notifica.intent.extra.Action");

        if(savedInstanceState != null) {
            // When we're here to restore the instance after a rotation, we retrieve the notification
            // from our saved state.
            notification = savedInstanceState.getParcelable(SAVED_INSTANCE_NOTIFICATION);
        } else {
            notification = getActivity().getIntent().getParcelableExtra("re.notifica.intent.extra.Notification");

            // The open is logged only on first creation, not after a rotation restores the
            // fragment.
            Notificare.shared().getEventLogger().logOpenNotification(notification.getNotificationId());

            if (action != null) {
                // An action passed in the intent runs at once, before the dialog decision below.
                handleAction(action);
            }

            Boolean displayMessage = getActivity().getIntent().getBooleanExtra("re.notifica.intent.extra.DisplayMessage", false);
            // && binds tighter than ||, so this reads (no action and alert) or passbook or
            // displayMessage; passbook notifications get the dialog even when an action was given.
            if(action == null && notification.getType().equals(NotificareNotification.TYPE_ALERT) ||
                    notification.getType().equals(NotificareNotification.TYPE_PASSBOOK) ||
                    displayMessage) {
                showDialog();
            }
        }

        // The menu is offered only for non-alert, non-passbook notifications with at least one
        // action and no action in the intent; this check also runs after a restore.
        if(action == null && !notification.getType().equals(NotificareNotification.TYPE_ALERT) && !notification.getType().equals(NotificareNotification.TYPE_PASSBOOK)
                && notification.getActions().size() > 0) {
            setHasOptionsMenu(true);
            Toast.makeText(getActivity(), R.string.notificare_notification_has_action, Toast.LENGTH_LONG).show();
        }

        View view = inflater.inflate(R.layout.notificare_notification_fragment, container, false);

        // The child is added only on first creation; after recreation the child fragment manager
        // restores the existing one.
        if(savedInstanceState == null) {
            NotificationFragment fragment = null;

            try {
                // The type string is used as a class name that needs a public no-argument
                // constructor.
                Class<?> fragmentClass = Class.forName(notification.getType());
                Constructor<?> ctor = fragmentClass.getConstructor();
                fragment = (NotificationFragment)ctor.newInstance();
            } catch(Exception e) {
                Log.e(TAG, "error instantiating Fragment Builder", e);
            }

            // Falls back to Alert whenever reflection failed, so a child fragment is always added.
            if(fragment == null || !(fragment instanceof NotificationFragment)) {
                Log.e(TAG, "could not instantiate Fragment Builder");
                fragment = new Alert();
            }

            fragment.setNotification(notification);

            getChildFragmentManager().beginTransaction().add(R.id.notificare_notification_fragment_layout, fragment).commit();
        }

        // close ActionBar Overflow menu on click
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch closes the overflow menu; returning false lets the touch go on to
                // other handlers.
                getActivity().closeOptionsMenu();
                return false;
            }
        });

        return view;
    }

}
