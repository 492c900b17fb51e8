/*
 * Builds one JSON event per call, tagged with the device id, the session id and a millisecond
 * timestamp, and passes it to Notificare.shared().sendEvent. Each public method goes through the
 * private log method with a type constant and, where it has them, a notification id or data
 * object. logStartSession sets the session id and start time that later events and logEndSession
 * read, so it must run first.
 */
package re.notifica;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.model.NotificareBeaconSession;
import re.notifica.util.Log;

/**
 * Sends events to the API with the device id and the current session id. Failures are logged.
 */
public class NotificareEventLogger {

    private static final String TAG = NotificareEventLogger.class.getSimpleName();

    public static final String EVENT_NOTIFICATION_RECEIVE = "re.notifica.event.notification.Receive";
    public static final String EVENT_NOTIFICATION_OPEN = "re.notifica.event.notification.Open";
    public static final String EVENT_NOTIFICATION_INFLUENCED = "re.notifica.event.notification.Influenced";
    public static final String EVENT_APPLICATION_OPEN = "re.notifica.event.application.Open";
    public static final String EVENT_APPLICATION_CLOSE = "re.notifica.event.application.Close";
    public static final String EVENT_BEACON_SESSION = "re.notifica.event.beacon.Session";

    /**
     * Null until logStartSession runs. org.json drops a key that is put with a null value, so
     * events sent before then carry no sessionID.
     */
    private String sessionId;
    private long sessionStart;

    public void logReceiveNotification(String notificationId) {
        log(EVENT_NOTIFICATION_RECEIVE, notificationId, null);
    }

    public void logOpenNotification(String notificationId) {
        log(EVENT_NOTIFICATION_OPEN, notificationId, null);
    }

    public void logOpenNotificationInfluenced(String notificationId) {
        log(EVENT_NOTIFICATION_INFLUENCED, notificationId, null);
    }

    /**
     * Starts a new session; the end event carries its length in seconds.
     */
    public void logStartSession() {
        sessionId = UUID.randomUUID().toString();
        sessionStart = System.currentTimeMillis();
        log(EVENT_APPLICATION_OPEN, null, null);
    }

    public void logEndSession() {
        try {
            // Dividing the milliseconds by 1000.0 keeps the fraction: 90,500 ms since the start
            // gives a length of 90.5.
            log(EVENT_APPLICATION_CLOSE, null, new JSONObject().put("length", (System.currentTimeMillis() - sessionStart) / 1000.0));
        } catch (JSONException e) {
            Log.e(TAG, "could not log session end", e);
        }
    }

    /**
     * A missing session (an exit without an enter) logs nothing.
     */
    public void logBeaconSession(NotificareBeaconSession session) {
        if (session == null) {
            return;
        }
        try {
            // toJSONObject stamps sessionEnd with the current time, so the session ends at the
            // moment it is logged.
            log(EVENT_BEACON_SESSION, null, session.toJSONObject());
        } catch (JSONException e) {
            Log.e(TAG, "could not log beacon session", e);
        }
    }

    /**
     * Returns as soon as the event is handed to sendEvent, and the result arrives later through
     * the callback, so send failures never reach the caller. A null notification id or data leaves
     * that key out of the event.
     */
    private void log(final String type, String notificationId, JSONObject data) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("deviceID", Notificare.shared().getDeviceId());
            event.put("sessionID", sessionId);
            event.put("notification", notificationId);
            event.put("data", data);
            event.put("timestamp", System.currentTimeMillis());
            Notificare.shared().sendEvent(event, new NotificareCallback<Boolean>() {
                public void onSuccess(Boolean result) {
                    Log.d(TAG, "event " + type + " logged");
                }

                public void onError(NotificareError error) {
                    Log.e(TAG, "error logging event " + type, error);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "could not build event " + type, e);
        }
    }
}
