/*
 * Drives the example end to end in one Robolectric test. A static BackendStub serves the API, and
 * await idles the main looper so the library's requests can post their callbacks. The helper
 * methods fake the platform pieces the library reaches for: the GCM service lookup, the
 * BeaconService binding, the REGISTER answer and the RECEIVE push. run() uses them in order: wait
 * for application info, answer registration, create a notification on the stub's console, push it,
 * tap the status-bar entry, build the started activity and wait for the open event. The stub's URL
 * reaches the app through the notificare.apiUrl system property, so startStub has to run before
 * the application's onCreate reads it.
 */
package re.notifica.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.StartRMData;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareInboxItem;
import re.notifica.stub.BackendStub;
import re.notifica.ui.NotificationActivity;

/**
 * Runs the example app under Robolectric against the API stand-in, playing GCM: answers REGISTER
 * with a registration id, delivers a push for a notification made on the stand-in's console, taps
 * it in the status bar, and prints what came back. Run it with: mvn -q test -Dtest=ExampleMain
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    /**
     * Put in the application's regionConfig, so the library's start() finds a proximity UUID and
     * creates its beacon client.
     */
    public static final String PROXIMITY_UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * Static so that every test in the run shares one server; the guard in startStub relies on it
     * staying set.
     */
    public static BackendStub stub;

    /**
     * Starts the stand-in before the first test's application is created.
     */
    @BeforeClass
    public static void startStub() {
        // A second call keeps the running stub, so the system property keeps pointing at the same
        // URL.
        if (stub != null) {
            return;
        }
        try {
            // The JSON the stub returns for the application; start() in the library reads
            // regionConfig.proximityUUID from it.
            JSONObject application = new JSONObject().put("_id", "app1").put("name", "Example")
                    .put("regionConfig", new JSONObject().put("proximityUUID", PROXIMITY_UUID));
            stub = new BackendStub(ExampleApplication.APP_KEY, ExampleApplication.APP_SECRET, application);
            // ExampleApplication.onCreate copies this property into the apiUrl setting, and
            // request() prefixes every path with it.
            System.setProperty("notificare.apiUrl", stub.getUrl());
        } catch (Exception e) {
            // Any failure while building or starting the stub stops the class before any test
            // runs.
            throw new IllegalStateException("could not start the API stand-in", e);
        }
    }

    /**
     * Runs the main looper until the condition holds, while the library's requests complete.
     */
    public static void await(String what, BooleanSupplier condition) {
        // The budget is ten seconds of wall-clock time, counted from the first call.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs what request() posted to the main looper from its worker thread, so a
            // condition that depends on a callback can only become true after this.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that becomes true on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The short pause gives the library's request thread time to finish an HTTP call
                // between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Makes Google Play services' GCM service resolve, so the library's REGISTER reaches it.
     */
    public static void installGcm() {
        // Without a service that resolves for REGISTER, enableNotifications finds
        // queryIntentServices empty and broadcasts ServicesError instead of starting the service.
        ComponentName gcm = new ComponentName("com.google.android.gms", "com.google.android.gms.gcm.GcmService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(gcm);
        // The filter has to match the REGISTER action, because queryIntentServices matches on it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(gcm, new IntentFilter("com.google.android.c2dm.intent.REGISTER"));
    }

    /**
     * The ids of the regions that BeaconService was told to monitor.
     */
    public static final List<String> monitoredRegions = new ArrayList<>();

    /**
     * Binds AltBeacon's BeaconService to a messenger that takes its commands: the stand-in for the
     * device's Bluetooth scanning, whose monitor and ranging results the tests deliver themselves.
     */
    public static void installBeaconService() {
        Application app = RuntimeEnvironment.getApplication();
        // The list is static, so regions recorded by an earlier test are dropped here.
        monitoredRegions.clear();
        // Messages sent through the Messenger arrive here on the main looper. Only
        // MSG_START_MONITORING is recorded, and it is recorded by the region's unique id; every
        // other command is ignored.
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == BeaconService.MSG_START_MONITORING) {
                    monitoredRegions.add(((StartRMData) message.obj).getRegionData().getUniqueId());
                }
            }
        };
        // Any bindService for BeaconService now connects to this Messenger's binder, so the beacon
        // client's commands land in the handler above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BeaconService.class),
                new ComponentName(app, BeaconService.class), new Messenger(service).getBinder());
    }

    /**
     * Plays GCM: takes the library's REGISTER and answers it with the registration id.
     */
    public static Intent answerRegistration(String registrationId) {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda hand the matched intent back out.
        Intent[] register = new Intent[1];
        await("REGISTER", () -> {
            // Drains the queue of started services. Entries other than REGISTER are consumed and
            // lost, and a later call won't see them.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) {
                    register[0] = started;
                    return true;
                }
            }
            return false;
        });
        // The registration id goes in the registration_id extra, as GCM delivers it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", registrationId));
        // Completes only once the saved device id equals this id. registerDevice stores the id
        // from the API's answer after POST /device succeeds.
        await("device registration", () -> registrationId.equals(Notificare.shared().getDeviceId()));
        // Returned so the caller can check what the library sent, such as the sender extra.
        return register[0];
    }

    /**
     * Plays GCM delivering a push for the notification.
     */
    public static void push(String notificationId, String alert) {
        // The notification id travels in the id extra and the text in alert.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("alert", alert).putExtra("id", notificationId));
    }

    /**
     * Looks up by tag and id. Notificare.notify posts under the notification id as tag with
     * STATUS_BAR_ID 1, so this returns null until the push has been shown.
     */
    public static Notification statusBarNotification(String notificationId) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(notificationId, 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both fakes are installed before waiting, so they are in place before the library reaches
        // for GCM or the beacon service.
        installGcm();
        installBeaconService();
        // start() sets the application info only after GET /application/info comes back, and
        // getName below needs it.
        await("application info", () -> Notificare.shared().getApplicationInfo() != null);
        System.out.println("application: " + Notificare.shared().getApplicationInfo().getName());

        Intent register = answerRegistration("example-registration-id");
        System.out.println("GCM REGISTER sent for sender " + register.getStringExtra("sender"));
        // The stub keeps registered devices keyed by device id.
        System.out.println("device in the API: " + stub.devices.get(Notificare.shared().getDeviceId()));

        // Creates a notification with one callback action through the stub's console. The answer's
        // notification object carries the _id that the push has to use.
        JSONObject notification = stub.console("/notification", new JSONObject()
                .put("message", "Hello from the example")
                .put("type", "re.notifica.notification.Alert")
                .put("actions", new JSONArray().put(new JSONObject().put("type", NotificareAction.ACTION_TYPE_CALLBACK).put("label", "Thanks"))))
                .getJSONObject("notification");
        String notificationId = notification.getString("_id");
        push(notificationId, "Hello from the example");
        await("status bar notification", () -> statusBarNotification(notificationId) != null);
        Notification shown = statusBarNotification(notificationId);
        // shown.actions holds one entry per action button on the status-bar entry.
        System.out.println("status bar: " + shown.extras.getString(Notification.EXTRA_TEXT) + " with " + shown.actions.length + " action button(s)");
        for (NotificareInboxItem item : Notificare.shared().getInboxItems()) {
            System.out.println("inbox: " + item.getNotification().getNotificationId() + " " + item.getNotification().getMessage());
        }

        // Firing the content intent makes the shadow record the activity start instead of
        // launching it.
        shown.contentIntent.send();
        Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the started intent once it appears.
        await("notification activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        System.out.println("activity started: " + started[0].getComponent().getClassName());
        // Robolectric doesn't create the activity from the recorded start, so it is built from
        // that intent. setup() takes it through create, start and resume.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, started[0]).setup().get();
        // Waits for the stub to have logged an Open event, which happens after the activity is up.
        await("open event", () -> !stub.events("re.notifica.event.notification.Open").isEmpty());
        System.out.println("screen shows: " + ((TextView) activity.findViewById(R.id.notificare_alert_message)).getText());
        for (JSONObject event : stub.events) {
            System.out.println("event: " + event.getString("type") + " " + event.optString("notification"));
        }
    }
}
