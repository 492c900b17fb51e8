/*
 * Handles the push, location, beacon and services callbacks this receiver overrides from
 * BaseIntentReceiver, and routes each one into the shared Notificare singleton. A received push is
 * logged, fetched in full and shown; when the fetch fails, it is shown from the raw extras
 * instead. An opened push either runs a callback action directly or is delivered to an activity in
 * the app's own package. A location update leads to a server update, then a fetch of the nearest
 * geofences, then a geofence refresh. Region and beacon enter or exit events update inside/outside
 * state and region sessions in the singleton, and fire server triggers.
 */
package re.notifica.push.gcm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.location.Geofence;

import java.lang.reflect.Constructor;
import java.util.List;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.ui.NotificationAction;
import re.notifica.util.Log;

public class DefaultIntentReceiver extends BaseIntentReceiver {

    private static final String TAG = DefaultIntentReceiver.class.getSimpleName();

    /**
     * Reopens the app's launcher activity with a services-error action and the code as an extra.
     * It does nothing when the package has no launch intent.
     */
    protected void launchMainActivityWithErrorIntent (final int errorCode) {
        final PackageManager pm = Notificare.shared().getApplicationContext().getPackageManager();
        final String packageName = Notificare.shared().getApplicationContext().getPackageName();
        final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            launchIntent.setAction("re.notifica.intent.action.ServicesError");
            launchIntent.putExtra("re.notifica.intent.extra.ErrorCode", errorCode);
            Notificare.shared().getApplicationContext().startActivity(launchIntent);
        }
    }

    @Override
    public void onReady() {
        // Notifications are enabled on every ready callback. Location updates are restarted only
        // when the singleton already reports them as enabled, so readiness never turns them on by
        // itself.
        Notificare.shared().enableNotifications();

        if (Notificare.shared().isLocationUpdatesEnabled()) {
            Notificare.shared().enableLocationUpdates();
        }
    }

    @Override
    public void onNotificationReceived(final String alert, final String notificationId, final Bundle extras) {
        Log.i(TAG, "Notification received");
        // The receive event is logged before the fetch, so it is recorded even when the fetch
        // later fails.
        Notificare.shared().getEventLogger().logReceiveNotification(notificationId);

        // On success, the full notification is shown with the original extras and added to the
        // inbox. On error, only the extras are used and nothing is added to the inbox.
        Notificare.shared().fetchNotification(notificationId, new NotificareCallback<NotificareNotification>() {
            @Override
            public void onSuccess(NotificareNotification notification) {
                generateNotification(notification, extras);
                addToInbox(new NotificareInboxItem(notification, false));
            }

            @Override
            public void onError(NotificareError e) {
                Log.e(TAG, "Error fetching notification", e);
                generateNotification(extras);
            }
        });
    }

    @Override
    public void onNotificationOpened(final String alert, final String notificationId, final Bundle extras) {
        Log.i(TAG, "Notification opened");

        final NotificareAction action = extras.getParcelable("re.notifica.intent.extra.Action");
        final NotificareNotification notification = extras.getParcelable("re.notifica.intent.extra.Notification");

        // Only callback actions that need neither camera nor keyboard run here without UI. Every
        // other case, including a missing action or notification in the extras, goes to an
        // activity.
        if (action != null && notification != null && action.getType().equals(NotificareAction.ACTION_TYPE_CALLBACK) && !action.getCamera() && !action.getKeyboard()) {

            try {
                // The handler class is loaded by the name in the action type. It must have a
                // public constructor taking (Activity, NotificareNotification, NotificareAction),
                // and any reflection failure is caught below, so no open events are logged.
                final Class<?> actionClass = Class.forName(action.getType());
                final Constructor<?> ctor = actionClass.getConstructor(Activity.class, NotificareNotification.class, NotificareAction.class);
                final NotificationAction actionHandler = (NotificationAction) ctor.newInstance(null, notification, action);

                actionHandler.handleAction(new NotificareCallback<NotificarePendingResult>() {
                    @Override
                    public void onSuccess(NotificarePendingResult result) {
                        Log.i(TAG, "action handled successfully");
                        // Both the influenced-open and open events are logged only after the
                        // handler reports success.
                        Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notificationId);
                        Notificare.shared().getEventLogger().logOpenNotification(notificationId);
                    }

                    @Override
                    public void onError(NotificareError e) {
                        Log.e(TAG, "error handling action", e);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "error instantiating Action Handler", e);
            }

        } else {
            // Close the status bar and other system dialogs before opening the notification
            Notificare.shared().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));


            // The intent is limited to this app's package and carries every original extra plus
            // the display-message setting. NEW_TASK is added because the start comes from the
            // application context, not an activity.
            final Intent notificationIntent = new Intent()
                    .setAction("re.notifica.intent.action.NotificationOpened")
                    .putExtras(extras)
                    .putExtra("re.notifica.intent.extra.DisplayMessage", Notificare.shared().getDisplayMessage())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setPackage(Notificare.shared().getApplicationContext().getPackageName());

            // Only the influenced-open event is logged on this path; the callback path logs the
            // plain open event as well.
            Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notificationId);
            // An activity in the package that handles the NotificationOpened action is preferred.
            // Otherwise the intent is pointed at the configured notification activity and started
            // through a task stack that buildTaskStack fills.
            if (notificationIntent.resolveActivity(Notificare.shared().getApplicationContext().getPackageManager()) != null) {
                Notificare.shared().getApplicationContext().startActivity(notificationIntent);

            } else {
                notificationIntent.setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationActivity());

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(Notificare.shared().getApplicationContext());
                buildTaskStack(stackBuilder, notificationIntent, notification);
                stackBuilder.startActivities();
            }

        }

        // remove from notification bar
        if (Notificare.shared().getAutoCancel()) {
            // Auto-cancel runs after either branch, whether or not the action handler succeeded.
            Notificare.shared().cancelNotification(notificationId);
        }
    }

    @Override
    public void onRegistrationFinished(String deviceId) {
        Log.i(TAG, "Device registered to GCM");

        // The id GCM delivered is passed on as the device id. A failed registration is only logged
        // and not retried here.
        Notificare.shared().registerDevice(deviceId, new NotificareCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "Successfully registered device to Notificare");
            }

            @Override
            public void onError(NotificareError e) {
                Log.e(TAG, "Error registering device", e);
            }
        });
    }

    @Override
    public void onUnregistrationFinished() {
        Log.i(TAG, "Device unregistered from GCM");

        // A failed unregistration is only logged. Nothing here retries it or changes local state.
        Notificare.shared().unregisterDevice(new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.i(TAG, "Successfully unregistered device from Notificare");
            }

            @Override
            public void onError(NotificareError e) {
                Log.e(TAG, "Error unregistering device", e);
            }
        });
    }

    @Override
    public void onActionReceived (Uri target) {
        final PackageManager pm = Notificare.shared().getApplicationContext().getPackageManager();
        final String packageName = Notificare.shared().getApplicationContext().getPackageName();
        // The target URI becomes the data of the launcher intent. When the package has no launch
        // intent, the URI is dropped.
        final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            launchIntent.setData(target);
            Notificare.shared().getApplicationContext().startActivity(launchIntent);
        }
    }

    @Override
    public void onLocationUpdateReceived(final Location location) {
        Log.i(TAG, "Location updated");
        Log.d(TAG, "new location is " + location.getLatitude() + "," + location.getLongitude());

        // Region sessions are updated with every location, even before registration. The server
        // update below needs a device id.
        Notificare.shared().updateRegionSessions(location);

        if (Notificare.shared().getDeviceId() != null) {
            Notificare.shared().updateLocation(location, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean updated) {
                    // Geofences are fetched again only when the server reports the location as
                    // changed; false skips the fetch.
                    if (updated) {
                        Log.i(TAG, "Successfully updated location");
                        Notificare.shared().fetchNearestGeofences(location, new NotificareCallback<List<Geofence>>() {
                            @Override
                            public void onSuccess(List<Geofence> geofences) {
                                Log.i(TAG, "Nearest geofences fetched");
                                Notificare.shared().refreshGeofences(geofences);
                            }

                            @Override
                            public void onError(NotificareError e) {
                                Log.e(TAG, "Error fetching geofences", e);
                            }
                        });

                    } else {
                        Log.i(TAG, "No updated location");
                    }
                }

                @Override
                public void onError(NotificareError e) {
                    Log.e(TAG, "Error updating location", e);
                }
            });
        }
    }

    @Override
    public void onRegionEnter(List<Geofence> regions) {
        Log.i(TAG, "onRegionEnter called with " + regions.size() + " fences");

        for (final Geofence region : regions) {
            // The inside check keeps a repeated enter for the same fence from opening a second
            // session or firing a second trigger.
            if (!Notificare.shared().isInsideGeofence(region)) {
                Notificare.shared().setInsideGeofence(region);
                Notificare.shared().startRegionSession(region);

                Notificare.shared().trigger("re.notifica.trigger.region.Enter", region.getRequestId(), new NotificareCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.i(TAG, "Triggered region enter");
                    }

                    @Override
                    public void onError(NotificareError e) {
                        Log.e(TAG, "Error triggering region enter", e);
                    }
                });
            }

            // Beacon monitoring is started on every enter, even for fences already marked inside.
            Notificare.shared().startMonitoringBeacons(region);
        }
    }

    @Override
    public void onRegionExit(List<Geofence> regions) {
        Log.i(TAG, "onRegionExit called with " + regions.size() + " fences");

        for (final Geofence region : regions) {
            // Exit has no matching inside check, so every reported fence ends its session and
            // fires an exit trigger.
            Notificare.shared().setOutsideGeofence(region);
            Notificare.shared().endRegionSession(region);

            Notificare.shared().trigger("re.notifica.trigger.region.Exit", region.getRequestId(), new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.i(TAG, "Triggered region exit");
                }

                @Override
                public void onError(NotificareError e) {
                    Log.e(TAG, "Error triggering region exit", e);
                }
            });
        }
    }

    @Override
    public void onBeaconRegionEnter(NotificareBeacon beacon) {
        Log.i(TAG, "onBeaconRegionEnter called");

        // The trigger is keyed by the beacon id, not by a geofence request id as in the region
        // triggers.
        Notificare.shared().trigger("re.notifica.trigger.beacon.Enter", beacon.getBeaconId(), new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.i(TAG, "Triggered beacon enter");
            }

            @Override
            public void onError(NotificareError e) {
                Log.e(TAG, "Error triggering beacon enter", e);
            }
        });
    }

    @Override
    public void onBeaconRegionExit(NotificareBeacon beacon) {
        Log.i(TAG, "onBeaconRegionExit called");

        Notificare.shared().trigger("re.notifica.trigger.beacon.Exit", beacon.getBeaconId(), new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.i(TAG, "Triggered beacon exit");
            }

            @Override
            public void onError(NotificareError e) {
                Log.e(TAG, "Error triggering beacon exit", e);
            }
        });
    }

    @Override
    public void onServicesError(int errorCode) {
        // The error is only logged here. Foreground state only chooses which warning text is
        // written.
        if (Notificare.shared().isForeground()) {
            // presumably, activity is showing so maybe show dialog
            Log.w(TAG, "Services error occurred while in foreground, maybe show dialog in activity?");
        } else {
            // no activity showing, log or do something else in background.
            Log.w(TAG, "Services error occurred while in background, maybe log or take other action in background");
        }
    }
}
