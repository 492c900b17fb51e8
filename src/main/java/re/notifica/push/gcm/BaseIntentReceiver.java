/*
 * Routes every broadcast this receiver gets by its action string to exactly one abstract callback.
 * Values are read from the extras, with defaults where an extra is missing. The
 * generateNotification pair builds a status-bar notification whose tap and action buttons
 * broadcast NOTIFICATION_OPENED. That broadcast returns to onReceive and reaches
 * onNotificationOpened. The fallback overload builds a minimal notification from the raw push
 * extras and reuses the same path. addToInbox and buildTaskStack are helpers that subclasses can
 * call from their callbacks.
 */
package re.notifica.push.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.beacon.BeaconClient;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.util.Log;

/**
 * Receives GCM's broadcasts and the library's own intents (Ready, opened notifications, actions,
 * services errors, location fixes, region and beacon transitions, ranged beacons) and turns each
 * into the matching on... call.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

    /**
     * getSimpleName yields "BaseIntentReceiver", the tag the ranging log is written under.
     */
    private static final String TAG = BaseIntentReceiver.class.getSimpleName();

    public static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * The push extras: the message and the notification's id.
     */
    public static final String PUSH_EXTRA_ALERT = "alert";
    /**
     * The same keys are written back into the opened intent, so onNotificationOpened reads alert
     * and id exactly as onNotificationReceived does.
     */
    public static final String PUSH_EXTRA_NOTIFICATION_ID = "id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // getExtras may be null; an empty Bundle makes every lookup below return null or a default
        // instead of throwing.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        // Parcelables from a PendingIntent are read with the library's class loader.
        extras.setClassLoader(NotificareNotification.class.getClassLoader());

        // At most one branch runs; an action matching none of them is ignored without a callback.
        if (GCM_REGISTRATION.equals(action)) {
            // A registration reply carries a registration_id, an unregistered flag, or an error;
            // the error case only logs and calls nothing.
            if (extras.getString("registration_id") != null) {
                onRegistrationFinished(extras.getString("registration_id"));
            } else if (extras.getString("unregistered") != null) {
                onUnregistrationFinished();
            } else {
                Log.e(TAG, "GCM registration failed: " + extras.getString("error"));
            }
        } else if (GCM_RECEIVE.equals(action)) {
            // Alert and id are null when the push lacks them; the full extras are passed so
            // subclasses can read the other fields.
            onNotificationReceived(extras.getString(PUSH_EXTRA_ALERT), extras.getString(PUSH_EXTRA_NOTIFICATION_ID), extras);
        } else if (Notificare.INTENT_ACTION_READY.equals(action)) {
            onReady();
        } else if (Notificare.INTENT_ACTION_NOTIFICATION_OPENED.equals(action)) {
            onNotificationOpened(extras.getString(PUSH_EXTRA_ALERT), extras.getString(PUSH_EXTRA_NOTIFICATION_ID), extras);
        } else if (Notificare.INTENT_ACTION_ACTION_RECEIVED.equals(action)) {
            // The target is the intent's data URI, and it is null if the intent had none.
            onActionReceived(intent.getData());
        } else if (Notificare.INTENT_ACTION_SERVICES_ERROR.equals(action)) {
            // getInt returns 0 when the error code extra is missing.
            onServicesError(extras.getInt(Notificare.INTENT_EXTRA_ERROR_CODE));
        } else if (Notificare.INTENT_ACTION_LOCATION_UPDATE.equals(action)) {
            Location location = extras.getParcelable(LocationManager.KEY_LOCATION_CHANGED);
            // An update intent without a Location extra produces no callback.
            if (location != null) {
                onLocationUpdateReceived(location);
            }
        } else if (Notificare.INTENT_ACTION_REGION_TRANSITION.equals(action)) {
            // The callbacks take a list even though a transition names one region; a missing
            // radius becomes 100, and missing coordinates become 0.0.
            List<Geofence> regions = Collections.singletonList(Notificare.buildGeofence(
                    extras.getString(Notificare.INTENT_EXTRA_REGION_ID),
                    extras.getDouble(Notificare.INTENT_EXTRA_REGION_LATITUDE),
                    extras.getDouble(Notificare.INTENT_EXTRA_REGION_LONGITUDE),
                    extras.getFloat(Notificare.INTENT_EXTRA_REGION_RADIUS, 100)));
            // A missing entering flag reads as false, so the transition is reported as an exit.
            if (extras.getBoolean(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
                onRegionEnter(regions);
            } else {
                onRegionExit(regions);
            }
        } else if (Notificare.INTENT_ACTION_BEACON_TRANSITION.equals(action)) {
            NotificareBeacon beacon = extras.getParcelable("re.notifica.intent.extra.Beacon");
            // Any transition value other than TRANSITION_ENTER is treated as an exit; the beacon
            // is passed even if it was null in the extras.
            if (extras.getInt("re.notifica.intent.extra.BeaconTransition") == BeaconClient.TRANSITION_ENTER) {
                onBeaconRegionEnter(beacon);
            } else {
                onBeaconRegionExit(beacon);
            }
        } else if (Notificare.INTENT_ACTION_BEACONS_RANGED.equals(action)) {
            ArrayList<NotificareBeacon> beacons = extras.getParcelableArrayList("re.notifica.intent.extra.Beacons");
            onRangingBeacons(beacons);
        }
    }

    public abstract void onReady();

    public abstract void onNotificationReceived(String alert, String notificationId, Bundle extras);

    public abstract void onNotificationOpened(String alert, String notificationId, Bundle extras);

    /**
     * Receives the GCM registration_id string from the REGISTRATION reply.
     */
    public abstract void onRegistrationFinished(String deviceId);

    public abstract void onUnregistrationFinished();

    /**
     * The target URI is null when the action intent carried no data.
     */
    public abstract void onActionReceived(Uri target);

    public abstract void onLocationUpdateReceived(Location location);

    public abstract void onRegionEnter(List<Geofence> regions);

    public abstract void onRegionExit(List<Geofence> regions);

    public abstract void onBeaconRegionEnter(NotificareBeacon beacon);

    public abstract void onBeaconRegionExit(NotificareBeacon beacon);

    /**
     * The error code is 0 when the intent carried no code extra.
     */
    public abstract void onServicesError(int errorCode);

    /**
     * The beacons of a ranging pass, nearest first. Apps override this to use them.
     */
    public void onRangingBeacons(List<NotificareBeacon> beacons) {
        // The count is the size of the ranged list; the tests wait for this exact message.
        Log.d(TAG, "ranged " + beacons.size() + " beacons");
    }

    /**
     * Shows the notification in the status bar. A tap sends NotificationOpened with the
     * notification to this receiver; each action gets a button that also carries the action.
     */
    protected void generateNotification(NotificareNotification notification, Bundle extras) {
        // Needs the shared Notificare instance to be set up, since context, auto-cancel and
        // posting all come from it.
        Context context = Notificare.shared().getApplicationContext();
        PackageManager pm = context.getPackageManager();
        String notificationId = notification.getNotificationId();

        // The app's own icon and label serve as small icon and title; the message appears both as
        // text and as big text so long messages can expand.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(pm))
                .setContentText(notification.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
                .setContentIntent(openedIntent(notification, extras, null, 0))
                .setAutoCancel(Notificare.shared().getAutoCancel());

        ArrayList<NotificareAction> actions = notification.getActions();
        // Buttons get index i + 1, which keeps index 0 for the content tap; for example, the
        // second action gets 2, so every PendingIntent has a distinct request code.
        for (int i = 0; i < actions.size(); i++) {
            builder.addAction(0, actions.get(i).getLabel(), openedIntent(notification, extras, actions.get(i), i + 1));
        }

        // The notification is handed to the library, keyed by its notification id.
        Notificare.shared().notify(notificationId, builder.build());
    }

    private PendingIntent openedIntent(NotificareNotification notification, Bundle extras, NotificareAction action, int index) {
        // The push extras are copied first, so the alert, id and notification set afterwards
        // replace any same-named keys from the push.
        Intent intent = Notificare.shared().receiverIntent(Notificare.INTENT_ACTION_NOTIFICATION_OPENED)
                .putExtras(extras)
                .putExtra(PUSH_EXTRA_ALERT, notification.getMessage())
                .putExtra(PUSH_EXTRA_NOTIFICATION_ID, notification.getNotificationId())
                .putExtra(Notificare.INTENT_EXTRA_NOTIFICATION, notification);
        if (action != null) {
            intent.putExtra(Notificare.INTENT_EXTRA_ACTION, action);
        }
        // Each notification and button needs its own request code, or their extras would be shared.
        int requestCode = notification.getNotificationId().hashCode() * 31 + index;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and intent.
        return PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows a notification built from the push extras alone, when the full one can't be fetched.
     */
    protected void generateNotification(Bundle extras) {
        try {
            // The object holds only "_id" and "message"; org.json drops a key whose value is null.
            JSONObject json = new JSONObject();
            json.put("_id", extras.getString(PUSH_EXTRA_NOTIFICATION_ID));
            json.put("message", extras.getString(PUSH_EXTRA_ALERT));
            generateNotification(new NotificareNotification(json), extras);
        } catch (JSONException e) {
            // A JSONException from building or parsing the notification is logged, and nothing is
            // shown.
            Log.e(TAG, "push has no notification id", e);
        }
    }

    protected void addToInbox(NotificareInboxItem item) {
        Notificare.shared().addInboxItem(item);
    }

    /**
     * Puts the app's launcher activity under the intent, so back leads into the app.
     */
    protected void buildTaskStack(TaskStackBuilder stackBuilder, Intent intent, NotificareNotification notification) {
        Context context = Notificare.shared().getApplicationContext();
        // getLaunchIntentForPackage returns null when the app has no launcher activity; the stack
        // then holds only the given intent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // The launcher's manifest parents are added ahead of it, and the given intent goes on
            // top.
            stackBuilder.addNextIntentWithParentStack(launchIntent);
        }
        stackBuilder.addNextIntent(intent);
    }
}
