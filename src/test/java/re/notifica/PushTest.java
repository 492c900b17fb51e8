/*
 * Tests the push flow end to end against the stubbed API. It covers GCM registration and
 * unregistration broadcasts, a push becoming a status-bar notification and an inbox item, taps and
 * action buttons on that notification, action URIs, missing Play Services, connectivity restarts
 * and time-zone updates. The helpers build on one another: createNotification makes a notification
 * on the stub's console, and pushed registers a device, creates and pushes a notification, then
 * waits until the status bar shows it. installLauncher and nextStartedActivity let tests see which
 * activities the library starts. Tests share the stub's devices, events and replies, the
 * application and Notificare.shared(), and they use distinct device ids.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static re.notifica.example.ExampleMain.await;
import static re.notifica.example.ExampleMain.push;
import static re.notifica.example.ExampleMain.statusBarNotification;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import re.notifica.example.ExampleMain;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.ui.NotificationActivity;

public class PushTest extends AppTestCase {

    /**
     * The Robolectric application that tests broadcast through; its shadow records the activities
     * and services the library starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private String createNotification(String message) throws Exception {
        // Posts a message with one callback action labelled "Like" to the stub's console and
        // returns the _id from the "notification" object in the answer; tests push that id and
        // match status-bar entries and inbox items against it.
        return stub.console("/notification", new JSONObject().put("message", message)
                .put("actions", new JSONArray().put(new JSONObject().put("type", NotificareAction.ACTION_TYPE_CALLBACK).put("label", "Like"))))
                .getJSONObject("notification").getString("_id");
    }

    /**
     * Registers the device and delivers a push for a new notification, until it shows.
     */
    private String pushed(String deviceId, String message) throws Exception {
        register(deviceId);
        String id = createNotification(message);
        // The push carries only the id and the message; the failed-fetch test shows the library
        // looks the rest up by id, which is how the "Like" action reaches the shown notification.
        push(id, message);
        // Returning only once the entry is in the status bar lets callers use
        // statusBarNotification(id) without a null check.
        await("status bar", () -> statusBarNotification(id) != null);
        return id;
    }

    /**
     * Adds a fake activity answering MAIN with the LAUNCHER category to the shadow package
     * manager, so the library's launcher lookup resolves to it; tests compare started intents
     * against the returned component.
     */
    private ComponentName installLauncher() {
        ComponentName launcher = new ComponentName(app, "re.notifica.example.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    private Intent nextStartedActivity() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores it in the
        // one-element array, since a lambda can capture only effectively final locals and the
        // intent can't be fetched a second time.
        await("an activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void readyRegistersWithGcmAndTheDeviceReachesTheApi() throws Exception {
        // The returned intent is the registration request the library sent; its sender extra and
        // its package show it went to Play Services.
        Intent register = ExampleMain.answerRegistration("device-1");
        assertEquals("1234567890", register.getStringExtra("sender"));
        assertEquals("com.google.android.gms", register.getPackage());
        // The device reaches stub.devices only after the library posts it to the API, which is not
        // immediate, hence the wait.
        await("device", () -> stub.devices.containsKey("device-1"));
        assertEquals("1.0", stub.devices.get("device-1").getString("sdkVersion"));
    }

    @Test
    public void unregistrationRemovesTheDevice() {
        register("device-2");
        // Simulates GCM's REGISTRATION broadcast with an "unregistered" extra naming this package;
        // the library must forget its device id and the device must be gone from the API.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "re.notifica"));
        await("unregistration", () -> Notificare.shared().getDeviceId() == null);
        assertTrue(stub.devices.isEmpty());
    }

    @Test
    public void pushShowsTheNotificationWithItsActionsAndFillsTheInbox() throws Exception {
        String id = pushed("device-3", "Sale today");
        Notification shown = statusBarNotification(id);
        assertEquals("Sale today", shown.extras.getString(Notification.EXTRA_TEXT));
        // Exactly one action, because createNotification adds only the "Like" callback.
        assertEquals(1, shown.actions.length);
        assertEquals("Like", shown.actions[0].title);
        assertEquals(id, Notificare.shared().getInboxItems().get(0).getNotification().getNotificationId());
        // The Receive event sent to the API names the device that registered in pushed.
        assertEquals("device-3", stub.events("re.notifica.event.notification.Receive").get(0).getString("deviceID"));
    }

    @Test
    public void tappingOpensTheNotificationActivityAndCancelsTheNotification() throws Exception {
        String id = pushed("device-4", "Open me");
        ComponentName launcher = installLauncher();
        // Sending the content intent stands in for a tap on the notification.
        statusBarNotification(id).contentIntent.send();
        // Started on top of the launcher (Robolectric hands the newest start out first).
        Intent opened = nextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        // The second start taken from the queue is the launcher, which lies beneath the
        // notification screen.
        assertEquals(launcher, nextStartedActivity().getComponent());
        // The started screen gets the full notification as a parcelable extra, not just its id.
        NotificareNotification notification = opened.getParcelableExtra("re.notifica.intent.extra.Notification");
        assertEquals("Open me", notification.getMessage());
        await("influenced open", () -> stub.events("re.notifica.event.notification.Influenced").size() == 1);
        // Once tapped, the notification is gone from the status bar.
        assertNull(statusBarNotification(id));
    }

    @Test
    public void anActionButtonRepliesInPlace() throws Exception {
        String id = pushed("device-5", "Like this?");
        // Sends the PendingIntent of the single "Like" button, as a press in the shade would.
        statusBarNotification(id).actions[0].actionIntent.send();
        await("reply", () -> stub.replies.size() == 1);
        assertEquals("Like", stub.replies.get(0).getString("label"));
        // The reply quotes both the action's label and the id of the notification it answers.
        assertEquals(id, stub.replies.get(0).getString("notification"));
        await("open events", () -> stub.events("re.notifica.event.notification.Open").size() == 1
                && stub.events("re.notifica.event.notification.Influenced").size() == 1);
        // Null means no screen was started: the reply happens from the status bar alone.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFailedFetchShowsThePushAloneAndLeavesTheInboxEmpty() throws Exception {
        register("device-6");
        // "unknown" was never created on the stub, so the library's lookup fails and only the
        // pushed text is left to show.
        push("unknown", "Only the alert");
        await("status bar", () -> statusBarNotification("unknown") != null);
        assertEquals("Only the alert", statusBarNotification("unknown").extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Notificare.shared().getInboxItems().isEmpty());
        // Even with no inbox item, the Receive event is still logged once.
        assertEquals(1, stub.events("re.notifica.event.notification.Receive").size());

        statusBarNotification("unknown").contentIntent.send();
        NotificareNotification notification = nextStartedActivity().getParcelableExtra("re.notifica.intent.extra.Notification");
        // Without a fetched notification, the screen gets one built from the push, carrying the
        // pushed id.
        assertEquals("unknown", notification.getNotificationId());
    }

    @Test
    public void anActionUriOpensTheLauncherWithIt() {
        ComponentName launcher = installLauncher();
        app.sendBroadcast(Notificare.shared().receiverIntent(Notificare.INTENT_ACTION_ACTION_RECEIVED).setData(Uri.parse("example://offers/42")));
        Intent started = nextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertEquals(Uri.parse("example://offers/42"), started.getData());
    }

    @Test
    public void withoutPlayServicesTheReceiverGetsServiceMissing() {
        ShadowLog.clear();
        shadowOf(app).clearStartedServices();
        // Logs and started services are cleared first, so only what follows is checked; removing
        // the GCM service makes Play Services look absent.
        shadowOf(app.getPackageManager()).removeService(new ComponentName("com.google.android.gms", "com.google.android.gms.gcm.GcmService"));
        Notificare.shared().enableNotifications();
        await("services error", () -> ShadowLog.getLogsForTag("DefaultIntentReceiver").stream()
                .anyMatch(log -> log.msg.startsWith("Services error occurred while in background")));
        // Drains every service started since the clear; each must have a null action.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNull(started.getAction());
        }
    }

    @Test
    public void connectivityStartsTheLibraryOnlyWhileItHasNoApplicationInfo() {
        Object info = Notificare.shared().getApplicationInfo();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper lets the connectivity receiver run before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Requests go out one at a time, so once a later one is answered any start has been too.
        Notificare.shared().getEventLogger().logStartSession();
        await("a later request", () -> !stub.events("re.notifica.event.application.Open").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame passes only if the connectivity broadcast did not replace the application
        // info object that was already there.
        assertSame(info, Notificare.shared().getApplicationInfo());

        // Launched while the API can't be reached, then the network comes back.
        Bundle settings = new Bundle();
        settings.putString("apiUrl", "http://127.0.0.1:1");
        settings.putString("appKey", "example-key");
        settings.putString("appSecret", "example-secret");
        Notificare.shared().launch(app, settings);
        // The failed start shows up only as this log line from the library, so the test waits on
        // the log.
        await("failed start", () -> ShadowLog.getLogsForTag("Notificare").stream().anyMatch(log -> log.msg.equals("could not fetch application info")));
        assertNull(Notificare.shared().getApplicationInfo());
        // The settings bundle passed to launch is changed in place to point at the stub; the retry
        // on the next broadcast relies on that change reaching the library.
        settings.putString("apiUrl", stub.getUrl());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("application info", () -> Notificare.shared().getApplicationInfo() != null);
    }

    @Test
    public void aTimeZoneChangeSendsTheNewOffset() throws Exception {
        register("device-7");
        // The default zone is saved and restored in finally, so later tests in the same JVM keep
        // their zone even if the wait fails.
        TimeZone before = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            // GMT+05:30 is 5 h 30 min, sent as the decimal hours 5.5.
            await("offset", () -> stub.devices.get("device-7").optDouble("timeZoneOffset") == 5.5);
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
