/*
 * Process-wide singleton that runs the push, tag, location, region and beacon features on top of
 * one HTTP API. launch() must come first: it stores the context and settings, resets every
 * in-memory field, replaces the request executor, hooks activity lifecycle counting, and calls
 * start() to fetch application info. Every API call goes through request(), which runs the HTTP
 * exchange on a single background thread and posts the outcome to the main looper. Callbacks, and
 * the fields they change (applicationInfo, deviceTags, nearestRegions), are therefore touched on
 * the main thread. Durable state lives in the SharedPreferences file from getSavedState: the
 * device id, the location flag, the fenced region ids and the inside set. Outward events are
 * broadcasts to the configured intent receiver.
 */
package re.notifica;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.beacon.BeaconClient;
import re.notifica.model.NotificareApplicationInfo;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareDevice;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRegion;
import re.notifica.push.gcm.DefaultIntentReceiver;
import re.notifica.ui.NotificationActivity;
import re.notifica.util.Log;

/**
 * The library's core. The app calls launch() once with its Application and settings; the core
 * then talks to the API, registers with GCM, keeps the device's state and sends everything that
 * happens to the intent receiver. Callbacks run on the main thread.
 */
public class Notificare {

    /**
     * Log tag taken from the class name.
     */
    private static final String TAG = Notificare.class.getSimpleName();
    public static final String SDK_VERSION = "1.0";

    /**
     * Broadcast actions sent to the intent receiver class that receiverIntent resolves.
     */
    public static final String INTENT_ACTION_READY = "re.notifica.intent.action.Ready";
    public static final String INTENT_ACTION_NOTIFICATION_OPENED = "re.notifica.intent.action.NotificationOpened";
    public static final String INTENT_ACTION_ACTION_RECEIVED = "re.notifica.intent.action.ActionReceived";
    public static final String INTENT_ACTION_SERVICES_ERROR = "re.notifica.intent.action.ServicesError";
    public static final String INTENT_ACTION_LOCATION_UPDATE = "re.notifica.intent.action.LocationUpdate";
    public static final String INTENT_ACTION_REGION_TRANSITION = "re.notifica.intent.action.RegionTransition";
    public static final String INTENT_ACTION_BEACON_TRANSITION = "re.notifica.intent.action.BeaconTransition";
    public static final String INTENT_ACTION_BEACONS_RANGED = "re.notifica.intent.action.BeaconsRanged";
    /**
     * Extra keys carried on those broadcasts.
     */
    public static final String INTENT_EXTRA_NOTIFICATION = "re.notifica.intent.extra.Notification";
    public static final String INTENT_EXTRA_ACTION = "re.notifica.intent.extra.Action";
    public static final String INTENT_EXTRA_ERROR_CODE = "re.notifica.intent.extra.ErrorCode";
    public static final String INTENT_EXTRA_REGION_ID = "re.notifica.intent.extra.RegionId";
    public static final String INTENT_EXTRA_REGION_LATITUDE = "re.notifica.intent.extra.RegionLatitude";
    public static final String INTENT_EXTRA_REGION_LONGITUDE = "re.notifica.intent.extra.RegionLongitude";
    public static final String INTENT_EXTRA_REGION_RADIUS = "re.notifica.intent.extra.RegionRadius";

    /**
     * Name of the private SharedPreferences file that holds the saved state below.
     */
    private static final String SAVED_STATE = "re.notifica.SavedState";
    private static final String SAVED_STATE_KEY_DEVICE_ID = "deviceId";
    private static final String SAVED_STATE_KEY_LOCATION_UPDATES = "locationUpdates";
    private static final String SAVED_STATE_KEY_INSIDE_GEOFENCES = "insideGeofences";
    private static final String SAVED_STATE_KEY_GEOFENCES = "geofences";
    /**
     * Every status-bar entry uses this id; entries are told apart by their tag, the notification
     * id. Showing the same notification again replaces its earlier entry.
     */
    private static final int STATUS_BAR_ID = 1;
    /**
     * Sent as the limit query parameter of the nearest-regions request.
     */
    private static final int NEAREST_GEOFENCES_LIMIT = 10;

    /**
     * Created lazily by shared() and never replaced.
     */
    private static Notificare instance;

    private Context context;
    /**
     * Empty until launch, so the getters fall back to their defaults before then.
     */
    private Bundle settings = new Bundle();
    private NotificareApplicationInfo applicationInfo;
    private NotificareEventLogger eventLogger = new NotificareEventLogger();
    private BeaconClient beaconClient;
    private Location currentLocation;
    /**
     * Resumed minus paused activities, kept by the lifecycle callbacks registered in launch.
     */
    private int resumedActivities;
    private List<String> deviceTags = new ArrayList<>();
    private List<NotificareInboxItem> inbox = new ArrayList<>();
    /**
     * Open region sessions keyed by region id, each a JSON object whose locations array grows with
     * every fix.
     */
    private Map<String, JSONObject> regionSessions = new HashMap<>();
    /**
     * Regions from the last nearest-regions answers, keyed by id. refreshGeofences reads it to
     * place proximity alerts. Entries accumulate across fetches and are cleared only by launch.
     */
    private Map<String, NotificareRegion> nearestRegions = new HashMap<>();
    /**
     * Single-thread executor created by launch; request() needs it, so no API call may come before
     * launch.
     */
    private ExecutorService executor;
    private Handler handler;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized Notificare shared() {
        if (instance == null) {
            instance = new Notificare();
        }
        return instance;
    }

    /**
     * Starts the library. Settings: apiUrl, appKey, appSecret and gcmSenderId (strings);
     * notificationActivity and intentReceiver (classes, by default NotificationActivity and
     * DefaultIntentReceiver); notificationLayout and userPreferencesResource (resource ids);
     * autoCancel (default true), displayMessage and alwaysLogBeacons (booleans);
     * beaconScanInterval and beaconSampleExpiration (milliseconds, 0 for AltBeacon's defaults).
     */
    public void launch(Application application, Bundle settings) {
        // Every field is reset so that a repeated launch starts from an empty state, apart from
        // the saved preferences, which persist.
        this.context = application;
        this.settings = settings;
        this.applicationInfo = null;
        this.eventLogger = new NotificareEventLogger();
        this.beaconClient = null;
        this.currentLocation = null;
        this.resumedActivities = 0;
        this.deviceTags = new ArrayList<>();
        this.inbox = new ArrayList<>();
        this.regionSessions = new HashMap<>();
        this.nearestRegions = new HashMap<>();
        if (executor != null) {
            // Pending requests of an earlier launch are cancelled and running ones are
            // interrupted.
            executor.shutdownNow();
        }
        // One thread, so requests reach the API in the order they were made.
        this.executor = Executors.newSingleThreadExecutor();
        // Results are posted through this handler, so callbacks run on the main looper.
        this.handler = new Handler(Looper.getMainLooper());

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                // Paired with onActivityPaused, so the count is the number of activities now
                // resumed.
                resumedActivities++;
            }

            public void onActivityPaused(Activity activity) {
                resumedActivities--;
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });

        // start() runs right away, so its request is the first one queued on the new executor.
        start();
    }

    /**
     * Fetches the application info, creates the beacon client when the application has a
     * proximity UUID, and sends Ready to the intent receiver.
     */
    public void start() {
        // The parser takes the application object out of the response. A missing key becomes a
        // JSONException, which request turns into onError.
        request("GET", "/application/info", null, new ResponseParser<NotificareApplicationInfo>() {
            public NotificareApplicationInfo parse(JSONObject response) throws JSONException {
                return new NotificareApplicationInfo(response.getJSONObject("application"));
            }
        }, new NotificareCallback<NotificareApplicationInfo>() {
            public void onSuccess(NotificareApplicationInfo info) {
                applicationInfo = info;
                // Only created when none exists and the region config has a proximity UUID. An
                // application without one leaves beaconClient null, and the beacon methods then
                // return early.
                if (beaconClient == null && info.getRegionConfig() != null && info.getRegionConfig().getProximityUUID() != null) {
                    beaconClient = new BeaconClient(info.getRegionConfig().getProximityUUID(),
                            receiverPendingIntent(INTENT_ACTION_BEACON_TRANSITION, 0),
                            receiverPendingIntent(INTENT_ACTION_BEACONS_RANGED, 0),
                            settings.getLong("beaconScanInterval"), settings.getLong("beaconSampleExpiration"));
                }
                // Ready is sent only after applicationInfo is set, so the receiver can read it; a
                // failed fetch sends no Ready at all.
                context.sendBroadcast(receiverIntent(INTENT_ACTION_READY));
            }

            public void onError(NotificareError error) {
                Log.e(TAG, "could not fetch application info", error);
            }
        });
    }

    public Context getApplicationContext() {
        return context;
    }

    public NotificareApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public SharedPreferences getSavedState() {
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(SAVED_STATE, Context.MODE_PRIVATE);
    }

    public NotificareEventLogger getEventLogger() {
        return eventLogger;
    }

    public BeaconClient getBeaconClient() {
        return beaconClient;
    }

    /**
     * True while an activity of the app is resumed.
     */
    public boolean isForeground() {
        // Going from activity A to B, A pauses (0) before B resumes (1), so the result can briefly
        // be false during a switch.
        return resumedActivities > 0;
    }

    private Class<?> getIntentReceiver() {
        // The class is stored as a Serializable in the settings bundle. Without one,
        // DefaultIntentReceiver is used.
        Class<?> receiver = (Class<?>) settings.getSerializable("intentReceiver");
        return receiver != null ? receiver : DefaultIntentReceiver.class;
    }

    public Class<?> getNotificationActivity() {
        Class<?> activity = (Class<?>) settings.getSerializable("notificationActivity");
        return activity != null ? activity : NotificationActivity.class;
    }

    public int getNotificationLayout() {
        // Without a setting, the library's own notification activity layout is used.
        return settings.getInt("notificationLayout", R.layout.notificare_notification_activity);
    }

    public boolean getAutoCancel() {
        return settings.getBoolean("autoCancel", true);
    }

    public boolean getDisplayMessage() {
        return settings.getBoolean("displayMessage", false);
    }

    public boolean shouldAlwaysLogBeacons() {
        return settings.getBoolean("alwaysLogBeacons", false);
    }

    public int getUserPreferencesResource() {
        // 0 when the app gives no preferences resource.
        return settings.getInt("userPreferencesResource", 0);
    }

    /**
     * An intent for the intent receiver.
     */
    public Intent receiverIntent(String action) {
        // The explicit class makes the broadcast reach only the configured receiver, whatever the
        // action.
        return new Intent(action).setClass(context, getIntentReceiver());
    }

    private PendingIntent receiverPendingIntent(String action, int requestCode) {
        // FLAG_UPDATE_CURRENT with a fixed action and request code returns the same PendingIntent
        // each time. That lets removeUpdates in disableLocationUpdates match the one given to
        // requestLocationUpdates.
        return PendingIntent.getBroadcast(context, requestCode, receiverIntent(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Push notifications.
     */

    /**
     * Asks GCM for a registration id; its answer reaches the intent receiver. Without Google Play
     * services the receiver gets a ServicesError with SERVICE_MISSING.
     */
    public void enableNotifications() {
        // The app extra is a PendingIntent that identifies this package to GCM, and the sender
        // extra is gcmSenderId from the settings.
        Intent register = new Intent("com.google.android.c2dm.intent.REGISTER")
                .setPackage("com.google.android.gms")
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0))
                .putExtra("sender", settings.getString("gcmSenderId"));

        // An empty result means no installed service handles REGISTER.
        if (context.getPackageManager().queryIntentServices(register, 0).isEmpty()) {
            Log.w(TAG, "Google Play services are missing");
            context.sendBroadcast(receiverIntent(INTENT_ACTION_SERVICES_ERROR).putExtra(INTENT_EXTRA_ERROR_CODE, ConnectionResult.SERVICE_MISSING));
        } else {
            context.startService(register);
        }
    }

    public String getDeviceId() {
        // Null until a registerDevice succeeds, and null again after unregisterDevice.
        return getSavedState().getString(SAVED_STATE_KEY_DEVICE_ID, null);
    }

    /**
     * Registers the GCM registration id as this device, then loads its tags.
     */
    public void registerDevice(final String deviceId, final NotificareCallback<String> callback) {
        JSONObject device = new JSONObject();
        try {
            device.put("deviceID", deviceId);
            // The previously saved id. On first registration it is null, and JSONObject.put with
            // null leaves the key out.
            device.put("oldDeviceID", getDeviceId());
            device.put("osVersion", Build.VERSION.RELEASE);
            device.put("sdkVersion", SDK_VERSION);
            // Fails with NameNotFoundException only if the package can't be looked up; that
            // reaches the callback as an error without a request.
            device.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            device.put("deviceString", Build.MANUFACTURER + " " + Build.MODEL);
            // Offset from UTC in hours, as timeZoneOffset computes it.
            device.put("timeZoneOffset", timeZoneOffset());
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            callback.onError(new NotificareError("could not describe device", e));
            return;
        }

        request("POST", "/device", device, new ResponseParser<NotificareDevice>() {
            public NotificareDevice parse(JSONObject response) throws JSONException {
                return new NotificareDevice(response.getJSONObject("device"));
            }
        }, new NotificareCallback<NotificareDevice>() {
            public void onSuccess(NotificareDevice registered) {
                // Stores the id from the API's answer, not the argument. commit() writes
                // synchronously, so the next line already sees it.
                getSavedState().edit().putString(SAVED_STATE_KEY_DEVICE_ID, registered.getDeviceId()).commit();
                // Must follow the save, because fetchDeviceTags builds its path from getDeviceId.
                fetchDeviceTags();
                callback.onSuccess(registered.getDeviceId());
            }

            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    public void unregisterDevice(final NotificareCallback<Boolean> callback) {
        String deviceId = getDeviceId();
        if (deviceId == null) {
            // Without a saved id there is nothing to delete, and no request is made.
            callback.onError(new NotificareError("device not registered"));
            return;
        }
        // No parser is given, so the callback receives null as the result and only the status
        // decides success.
        request("DELETE", "/device/" + encode(deviceId), null, null, new NotificareCallback<Object>() {
            public void onSuccess(Object result) {
                getSavedState().edit().remove(SAVED_STATE_KEY_DEVICE_ID).commit();
                // Local tags are dropped once the device is gone.
                deviceTags = new ArrayList<>();
                callback.onSuccess(true);
            }

            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    public void fetchNotification(String notificationId, NotificareCallback<NotificareNotification> callback) {
        // Answers with the notification object under the notification key.
        request("GET", "/notification/" + encode(notificationId), null, new ResponseParser<NotificareNotification>() {
            public NotificareNotification parse(JSONObject response) throws JSONException {
                return new NotificareNotification(response.getJSONObject("notification"));
            }
        }, callback);
    }

    /**
     * Removes the notification from the status bar.
     */
    public void cancelNotification(String notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId, STATUS_BAR_ID);
    }

    /**
     * Shows a built notification in the status bar, under the notification's id.
     */
    public void notify(String notificationId, android.app.Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, STATUS_BAR_ID, notification);
    }

    /**
     * The inbox: newest first, one item per notification.
     */
    public List<NotificareInboxItem> getInboxItems() {
        // Returns the live list, so a caller's change affects the inbox directly.
        return inbox;
    }

    public void addInboxItem(NotificareInboxItem item) {
        // Removal uses the item's equals, so a repeated item moves to the front instead of
        // appearing twice. With [B, A], adding A gives [A, B].
        inbox.remove(item);
        inbox.add(0, item);
    }

    /**
     * Tags.
     */

    /**
     * The device's tags as last loaded from or changed on the API.
     */
    public List<String> getDeviceTags() {
        // The live list; addDeviceTags and removeDeviceTag change it in place, and fetchDeviceTags
        // replaces it.
        return deviceTags;
    }

    private void fetchDeviceTags() {
        // The tags path uses the saved device id, so this runs only after registerDevice has
        // stored one.
        request("GET", "/device/" + encode(getDeviceId()) + "/tags", null, new ResponseParser<List<String>>() {
            public List<String> parse(JSONObject response) throws JSONException {
                List<String> tags = new ArrayList<>();
                JSONArray tagsJSON = response.getJSONArray("tags");
                for (int i = 0; i < tagsJSON.length(); i++) {
                    tags.add(tagsJSON.getString(i));
                }
                return tags;
            }
        }, new NotificareCallback<List<String>>() {
            public void onSuccess(List<String> tags) {
                // Replaces the whole list with the API's answer, dropping earlier local changes.
                deviceTags = tags;
                Log.d(TAG, "device has " + tags.size() + " tags");
            }

            public void onError(NotificareError error) {
                Log.e(TAG, "could not fetch device tags", error);
            }
        });
    }

    public void addDeviceTags(final List<String> tags, final NotificareCallback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            // JSONArray built from the list in its order.
            body.put("tags", new JSONArray(tags));
        } catch (JSONException e) {
            callback.onError(new NotificareError("invalid tags", e));
            return;
        }
        request("PUT", "/device/" + encode(getDeviceId()) + "/addtags", body, null, new NotificareCallback<Object>() {
            public void onSuccess(Object result) {
                // Merges locally without duplicates after the API accepts them: with [a], adding
                // [a, b] leaves [a, b].
                for (String tag : tags) {
                    if (!deviceTags.contains(tag)) {
                        deviceTags.add(tag);
                    }
                }
                callback.onSuccess(true);
            }

            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    public void removeDeviceTag(final String tag, final NotificareCallback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("tag", tag);
        } catch (JSONException e) {
            callback.onError(new NotificareError("invalid tag", e));
            return;
        }
        request("PUT", "/device/" + encode(getDeviceId()) + "/removetag", body, null, new NotificareCallback<Object>() {
            public void onSuccess(Object result) {
                // Removes the first matching entry; an absent tag leaves the list unchanged.
                deviceTags.remove(tag);
                callback.onSuccess(true);
            }

            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * The device's time zone offset from UTC in hours, now.
     */
    private static double timeZoneOffset() {
        // getOffset gives milliseconds at this instant, including daylight saving, and dividing by
        // 3600000.0 gives hours: 19800000 ms becomes 5.5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }

    public void updateTimeZoneOffset(NotificareCallback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("timeZoneOffset", timeZoneOffset());
        } catch (JSONException e) {
            callback.onError(new NotificareError("invalid time zone", e));
            return;
        }
        // TRUE ignores the body, so any status below 400 reports success.
        request("PUT", "/device/" + encode(getDeviceId()), body, TRUE, callback);
    }

    /**
     * Events, replies and uploads.
     */

    public void sendEvent(JSONObject event, NotificareCallback<Boolean> callback) {
        // The event JSON is sent as it was given.
        request("POST", "/event", event, TRUE, callback);
    }

    /**
     * Replies to a notification with an action's label and data (message, media).
     */
    public void createReply(String notificationId, String label, Map<String, Object> data, NotificareCallback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("deviceID", getDeviceId());
            body.put("label", label);
            // Each map value becomes a JSON value under data.
            body.put("data", new JSONObject(data));
        } catch (JSONException e) {
            callback.onError(new NotificareError("invalid reply", e));
            return;
        }
        request("POST", "/reply/notification/" + encode(notificationId), body, TRUE, callback);
    }

    /**
     * Uploads a file for a notification; the callback gets its path in the storage.
     */
    public void uploadFile(String notificationId, String contentType, byte[] data, NotificareCallback<String> callback) {
        // The bytes go out unchanged with the caller's content type, not as JSON; the answer's
        // filename key is the path passed back.
        request("POST", "/upload/notification/" + encode(notificationId), data, contentType, new ResponseParser<String>() {
            public String parse(JSONObject response) throws JSONException {
                return response.getString("filename");
            }
        }, callback);
    }

    /**
     * Location and regions.
     */

    public boolean isLocationUpdatesEnabled() {
        // Read from the saved state, so it survives restarts; it records what was asked for, not
        // whether updates are running.
        return getSavedState().getBoolean(SAVED_STATE_KEY_LOCATION_UPDATES, false);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Location updates from every enabled provider but the passive one reach the intent receiver.
     */
    public void enableLocationUpdates() {
        getSavedState().edit().putBoolean(SAVED_STATE_KEY_LOCATION_UPDATES, true).commit();
        LocationManager locationManager = getLocationManager();
        PendingIntent updates = receiverPendingIntent(INTENT_ACTION_LOCATION_UPDATE, 0);
        try {
            // Only providers enabled right now are asked, so one enabled later gets no request
            // until this runs again.
            for (String provider : locationManager.getProviders(true)) {
                if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                    // At least 60000 ms and 10 m between updates for each provider.
                    locationManager.requestLocationUpdates(provider, 60000, 10, updates);
                }
            }
        } catch (SecurityException e) {
            // The flag stays true, and providers requested before the exception keep their
            // updates.
            Log.e(TAG, "no permission for location updates", e);
        }
    }

    /**
     * Stops location updates and removes the region fences.
     */
    public void disableLocationUpdates() {
        getSavedState().edit().putBoolean(SAVED_STATE_KEY_LOCATION_UPDATES, false).commit();
        // The PendingIntent from receiverPendingIntent matches the one used when enabling, so
        // removeUpdates finds it.
        getLocationManager().removeUpdates(receiverPendingIntent(INTENT_ACTION_LOCATION_UPDATE, 0));
        // An empty list removes every saved proximity alert and stores an empty id set.
        refreshGeofences(new ArrayList<Geofence>());
    }

    /**
     * The last fix received.
     */
    public Location getCurrentLocation() {
        // Set by updateRegionSessions; null after launch until the first fix arrives there.
        return currentLocation;
    }

    /**
     * Sends the fix for the device; the callback gets whether the API's stored location changed.
     */
    public void updateLocation(Location location, NotificareCallback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
            body.put("accuracy", location.getAccuracy());
        } catch (JSONException e) {
            callback.onError(new NotificareError("invalid location", e));
            return;
        }
        // The updated key of the answer becomes the callback's result.
        request("PUT", "/device/" + encode(getDeviceId()) + "/location", body, new ResponseParser<Boolean>() {
            public Boolean parse(JSONObject response) throws JSONException {
                return response.getBoolean("updated");
            }
        }, callback);
    }

    /**
     * A circular fence around a region's point, its radius the region's distance.
     */
    public static Geofence buildGeofence(String regionId, double latitude, double longitude, float radius) {
        // Enter and exit transitions with no expiry; the region id becomes the request id used in
        // every later lookup.
        return new Geofence.Builder()
                .setRequestId(regionId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    /**
     * The API's regions nearest the fix, as fences.
     */
    public void fetchNearestGeofences(Location location, final NotificareCallback<List<Geofence>> callback) {
        // Coordinates go into the path as Double.toString text.
        String path = "/region/bylocation/" + location.getLatitude() + "/" + location.getLongitude() + "?limit=" + NEAREST_GEOFENCES_LIMIT;
        request("GET", path, null, new ResponseParser<List<NotificareRegion>>() {
            public List<NotificareRegion> parse(JSONObject response) throws JSONException {
                List<NotificareRegion> regions = new ArrayList<>();
                JSONArray regionsJSON = response.getJSONArray("regions");
                for (int i = 0; i < regionsJSON.length(); i++) {
                    regions.add(new NotificareRegion(regionsJSON.getJSONObject(i)));
                }
                return regions;
            }
        }, new NotificareCallback<List<NotificareRegion>>() {
            public void onSuccess(List<NotificareRegion> regions) {
                List<Geofence> geofences = new ArrayList<>();
                for (NotificareRegion region : regions) {
                    // Caches each region so refreshGeofences can place an alert for its fence
                    // later.
                    nearestRegions.put(region.getRegionId(), region);
                    // The radius is the region's distance as a float, the same value
                    // refreshGeofences and regionPendingIntent use.
                    geofences.add(buildGeofence(region.getRegionId(), region.getGeometry().getLatitude(), region.getGeometry().getLongitude(), region.getDistance().floatValue()));
                }
                callback.onSuccess(geofences);
            }

            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * The hash of the region id is the request code, so each region gets its own PendingIntent.
     * Called with a null region, the intent carries only the id, and it still matches for removal
     * because extras play no part in PendingIntent matching.
     */
    private PendingIntent regionPendingIntent(String regionId, NotificareRegion region) {
        Intent intent = receiverIntent(INTENT_ACTION_REGION_TRANSITION).putExtra(INTENT_EXTRA_REGION_ID, regionId);
        if (region != null) {
            intent.putExtra(INTENT_EXTRA_REGION_LATITUDE, region.getGeometry().getLatitude())
                    .putExtra(INTENT_EXTRA_REGION_LONGITUDE, region.getGeometry().getLongitude())
                    .putExtra(INTENT_EXTRA_REGION_RADIUS, region.getDistance().floatValue());
        }
        return PendingIntent.getBroadcast(context, regionId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Replaces the proximity alerts with one per fence of the list.
     */
    public void refreshGeofences(List<Geofence> geofences) {
        LocationManager locationManager = getLocationManager();
        // Removes the alerts of the regions saved by the last refresh, then cancels their
        // PendingIntents.
        for (String regionId : getSavedState().getStringSet(SAVED_STATE_KEY_GEOFENCES, new HashSet<String>())) {
            PendingIntent alert = regionPendingIntent(regionId, null);
            locationManager.removeProximityAlert(alert);
            alert.cancel();
        }

        Set<String> regionIds = new HashSet<>();
        try {
            for (Geofence geofence : geofences) {
                // A fence whose id is not in nearestRegions is skipped and left out of the saved
                // ids.
                NotificareRegion region = nearestRegions.get(geofence.getRequestId());
                if (region != null) {
                    // An expiration of -1 keeps the proximity alert with no time limit.
                    locationManager.addProximityAlert(region.getGeometry().getLatitude(), region.getGeometry().getLongitude(),
                            region.getDistance().floatValue(), -1, regionPendingIntent(region.getRegionId(), region));
                    regionIds.add(region.getRegionId());
                }
            }
        } catch (SecurityException e) {
            // The ids added before the exception are still saved below.
            Log.e(TAG, "no permission for proximity alerts", e);
        }
        // Saved so that the next refresh knows which alerts to remove.
        getSavedState().edit().putStringSet(SAVED_STATE_KEY_GEOFENCES, regionIds).commit();
    }

    public boolean isInsideGeofence(Geofence geofence) {
        // A default empty set makes an unknown region count as outside.
        return getSavedState().getStringSet(SAVED_STATE_KEY_INSIDE_GEOFENCES, new HashSet<String>()).contains(geofence.getRequestId());
    }

    public void setInsideGeofence(Geofence geofence) {
        // Copied because the set from getStringSet must not be modified; adding an id already
        // present changes nothing.
        Set<String> inside = new HashSet<>(getSavedState().getStringSet(SAVED_STATE_KEY_INSIDE_GEOFENCES, new HashSet<String>()));
        inside.add(geofence.getRequestId());
        getSavedState().edit().putStringSet(SAVED_STATE_KEY_INSIDE_GEOFENCES, inside).commit();
    }

    public void setOutsideGeofence(Geofence geofence) {
        // Same copy-then-write as setInsideGeofence; removing an absent id changes nothing.
        Set<String> inside = new HashSet<>(getSavedState().getStringSet(SAVED_STATE_KEY_INSIDE_GEOFENCES, new HashSet<String>()));
        inside.remove(geofence.getRequestId());
        getSavedState().edit().putStringSet(SAVED_STATE_KEY_INSIDE_GEOFENCES, inside).commit();
    }

    /**
     * Opens a session for the region; the fixes received while it is open are kept in it.
     */
    public void startRegionSession(Geofence geofence) {
        try {
            JSONObject session = new JSONObject();
            session.put("region", geofence.getRequestId());
            // Start time in epoch milliseconds; endRegionSession derives the length from it.
            session.put("start", System.currentTimeMillis());
            session.put("locations", new JSONArray());
            // A second start for the same region replaces the open session and its fixes.
            regionSessions.put(geofence.getRequestId(), session);
        } catch (JSONException e) {
            Log.e(TAG, "could not start region session", e);
        }
    }

    /**
     * Keeps the fix as the current location and in every open region session.
     */
    public void updateRegionSessions(Location location) {
        // Stored even when no session is open.
        currentLocation = location;
        try {
            for (JSONObject session : regionSessions.values()) {
                JSONObject fix = new JSONObject();
                fix.put("latitude", location.getLatitude());
                fix.put("longitude", location.getLongitude());
                // Each fix keeps the location's own time, not the time it was received.
                fix.put("timestamp", location.getTime());
                session.getJSONArray("locations").put(fix);
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not update region sessions", e);
        }
    }

    /**
     * Ends the beacon client's session for the region, when there is a beacon client, then closes
     * the region's session and sends it; a region without an open region session sends no region
     * session.
     */
    public void endRegionSession(Geofence geofence) {
        if (beaconClient != null) {
            // Runs before the region-session lookup, so the beacon session ends even when no
            // region session is open.
            beaconClient.endBeaconSession(geofence.getRequestId());
        }
        // Removing closes the session, so a second end for the same region returns right here.
        final JSONObject session = regionSessions.remove(geofence.getRequestId());
        if (session == null) {
            return;
        }
        try {
            long end = System.currentTimeMillis();
            session.put("end", end);
            // Length in seconds: a start of 1000 ms and an end of 4500 ms give 3.5.
            session.put("length", (end - session.getLong("start")) / 1000.0);
            // Takes the device id at send time, not at start.
            session.put("deviceID", getDeviceId());
        } catch (JSONException e) {
            Log.e(TAG, "could not end region session", e);
            return;
        }
        // The result is only logged; a failed send loses the session, since it has already been
        // removed.
        request("POST", "/regionsession", session, TRUE, new NotificareCallback<Boolean>() {
            public void onSuccess(Boolean result) {
                Log.d(TAG, "region session sent");
            }

            public void onError(NotificareError error) {
                Log.e(TAG, "could not send region session", error);
            }
        });
    }

    /**
     * Posts a region or beacon trigger for the device.
     */
    public void trigger(String type, String targetId, NotificareCallback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", type);
            body.put("target", targetId);
            // The currently saved device id, possibly null.
            body.put("deviceID", getDeviceId());
        } catch (JSONException e) {
            callback.onError(new NotificareError("invalid trigger", e));
            return;
        }
        request("POST", "/trigger", body, TRUE, callback);
    }

    /**
     * Loads the region's beacons into the beacon client and monitors them. Does nothing when the
     * application has no beacons.
     */
    public void startMonitoringBeacons(final Geofence geofence) {
        // Without a beacon client no beacons are fetched.
        if (beaconClient == null) {
            return;
        }
        request("GET", "/beacon/forregion/" + encode(geofence.getRequestId()), null, new ResponseParser<List<NotificareBeacon>>() {
            public List<NotificareBeacon> parse(JSONObject response) throws JSONException {
                List<NotificareBeacon> beacons = new ArrayList<>();
                JSONArray beaconsJSON = response.getJSONArray("beacons");
                for (int i = 0; i < beaconsJSON.length(); i++) {
                    beacons.add(new NotificareBeacon(beaconsJSON.getJSONObject(i)));
                }
                return beacons;
            }
        }, new NotificareCallback<List<NotificareBeacon>>() {
            public void onSuccess(List<NotificareBeacon> beacons) {
                // The beacons are set under the region id before monitoring starts, so the client
                // knows them when results come in.
                beaconClient.setBeacons(beacons, geofence.getRequestId());
                beaconClient.startMonitoringBeacons(geofence);
            }

            public void onError(NotificareError error) {
                Log.e(TAG, "could not fetch beacons", error);
            }
        });
    }

    /**
     * The API.
     */

    private interface ResponseParser<T> {
        /**
         * Turns the parsed response body into the callback's result; a JSONException here becomes
         * onError.
         */
        T parse(JSONObject response) throws JSONException;
    }

    /**
     * Shared parser that ignores the body and reports true for any status below 400.
     */
    private static final ResponseParser<Boolean> TRUE = new ResponseParser<Boolean>() {
        public Boolean parse(JSONObject response) {
            return true;
        }
    };

    private static String encode(String segment) {
        try {
            // String.valueOf makes a null segment the text null; form encoding turns spaces into
            // +.
            return URLEncoder.encode(String.valueOf(segment), "UTF-8");
        } catch (IOException e) {
            // UTF-8 is always supported, so this is not expected to throw.
            throw new IllegalStateException(e);
        }
    }

    private <T> void request(String method, String path, JSONObject body, ResponseParser<T> parser, NotificareCallback<T> callback) {
        // JSON bodies are sent as bytes in the platform's default charset, labelled
        // application/json.
        request(method, path, body == null ? null : body.toString().getBytes(), "application/json", parser, callback);
    }

    /**
     * Calls the API on the request thread, authenticated with the app key and secret, and hands
     * the parsed answer, or the error, to the callback on the main thread.
     */
    private <T> void request(final String method, final String path, final byte[] body, final String contentType, final ResponseParser<T> parser, final NotificareCallback<T> callback) {
        // Settings are read when the call is made, so a later launch doesn't alter queued
        // requests.
        final String credentials = settings.getString("appKey") + ":" + settings.getString("appSecret");
        final String url = settings.getString("apiUrl") + path;
        // The handler is captured now, so the result posts through the handler current when the
        // call was made.
        final Handler mainHandler = handler;
        executor.execute(new Runnable() {
            public void run() {
                T result = null;
                NotificareError error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    // Basic authentication with the app key and secret. NO_WRAP keeps the base64
                    // on one line, as a header value needs.
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                    if (body != null) {
                        // Only requests with a body open an output stream; GET and DELETE send
                        // none.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", contentType);
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    // getResponseCode sends the request and reads the status.
                    int status = connection.getResponseCode();
                    // An error status reads the error stream, which may be null; read turns that
                    // into an empty string.
                    String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    if (status >= 400) {
                        // The error message carries method, path, status and body, for example
                        // "GET /device/x/tags: 404 {…}".
                        error = new NotificareError(method + " " + path + ": " + status + " " + text);
                    } else if (parser != null) {
                        // An empty success body parses as an empty object, so a parser that needs
                        // a key fails with JSONException and reports an error.
                        result = parser.parse(text.isEmpty() ? new JSONObject() : new JSONObject(text));
                    }
                } catch (IOException | JSONException e) {
                    // Network failures and parse failures alike reach the callback as onError.
                    error = new NotificareError(method + " " + path + ": " + e.getMessage(), e);
                }
                final T finalResult = result;
                final NotificareError finalError = error;
                // The outcome is posted to the main looper; exactly one of onError or onSuccess
                // runs.
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (finalError != null) {
                            callback.onError(finalError);
                        } else {
                            callback.onSuccess(finalResult);
                        }
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream reads as an empty string.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4096-byte chunks until end of stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decodes the whole body as UTF-8.
        return out.toString("UTF-8");
    }
}
