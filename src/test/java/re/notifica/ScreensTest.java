/*
 * Drives NotificationActivity and UserPreferencesActivity under Robolectric against the stubbed
 * API. It covers alert dialogs, dialog and menu actions, keyboard and camera replies, a pass
 * handed to a viewer, and preferences bound to device tags. open is the common entry for the
 * notification screen: it creates the notification on the stub, builds the intent that a
 * status-bar open sends, runs the activity through setup and idles the main looper so posted work
 * has run before views and dialogs are checked. Replies, uploads, events and device tags are read
 * back from the stub, and the MediaScanner provider stands in for the media store that the camera
 * reply needs.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static re.notifica.example.ExampleMain.await;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.ui.NotificationActivity;
import re.notifica.ui.UserPreferencesActivity;

public class ScreensTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one callback action; its camera and keyboard flags decide which reply controls the
     * screen shows, as the keyboard and camera tests use.
     */
    private static JSONObject callback(String label, boolean camera, boolean keyboard) throws Exception {
        return new JSONObject().put("type", NotificareAction.ACTION_TYPE_CALLBACK).put("label", label).put("camera", camera).put("keyboard", keyboard);
    }

    /**
     * Opens the notification screen for a notification made on the API, as an open from the
     * status bar does, with the action when one is given.
     */
    private NotificationActivity open(JSONObject body, JSONObject action) throws Exception {
        // Parses the notification from the stub's answer, so it carries the _id the API assigned
        // and that replies quote.
        NotificareNotification notification = new NotificareNotification(stub.console("/notification", body).getJSONObject("notification"));
        Intent intent = new Intent(app, NotificationActivity.class).putExtra("re.notifica.intent.extra.Notification", notification);
        if (action != null) {
            // With an action extra, the screen opens straight into that action's reply, as the
            // keyboard and camera tests rely on.
            intent.putExtra("re.notifica.intent.extra.Action", new NotificareAction(action));
        }
        // setup drives the activity through create, start and resume.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        // Runs main-looper work posted during setup, such as showing the dialog, before the caller
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        // Casts the view to TextView, so the id must belong to one.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anAlertOpensWithItsDialogAndMessage() throws Exception {
        NotificationActivity activity = open(new JSONObject().put("message", "Doors open at 9"), null);
        assertEquals("Doors open at 9", text(activity, R.id.notificare_alert_message));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is in both the layout and the dialog, each checked through its own view.
        assertEquals("Doors open at 9", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The Open event reaches the stub asynchronously, hence the wait.
        await("open event", () -> stub.events("re.notifica.event.notification.Open").size() == 1);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button closes the dialog and finishes the screen after the looper idles.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDialogActionRepliesAndClosesTheScreen() throws Exception {
        NotificationActivity activity = open(new JSONObject().put("message", "Coming?")
                .put("actions", new JSONArray().put(callback("Yes", false, false)).put(callback("No", false, false))), null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Three entries for two actions; position 1 holds the second action, "No", as the reply's
        // label confirms.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog.getListView()).performItemClick(1);
        await("reply", () -> stub.replies.size() == 1);
        assertEquals("No", stub.replies.get(0).getString("label"));
        // The screen finishes only after the reply has gone out, so the test waits again rather
        // than asserting at once.
        await("finished", activity::isFinishing);
    }

    @Test
    public void aTypeWithoutAClassShowsAsAlertWithItsActionsInTheMenu() throws Exception {
        // A Map type with no screen of its own falls back to the alert layout, and its actions
        // move to the options menu.
        NotificationActivity activity = open(new JSONObject().put("message", "See the map").put("type", "re.notifica.notification.Map")
                .put("actions", new JSONArray().put(callback("Going", false, false))), null);
        assertEquals("See the map", text(activity, R.id.notificare_alert_message));
        Menu menu = new RoboMenu(activity);
        // RoboMenu and onCreatePanelMenu stand in for the system building the options menu.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Going", menu.getItem(0).getTitle().toString());

        // Selecting the first menu item sends a reply carrying its label.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
        await("reply", () -> stub.replies.size() == 1);
        assertEquals("Going", stub.replies.get(0).getString("label"));
    }

    @Test
    public void aKeyboardReplySendsTheTypedMessage() throws Exception {
        // With keyboard set and camera unset, the action opens the text reply directly because it
        // is also passed in as the started action.
        JSONObject action = callback("Answer", false, true);
        NotificationActivity activity = open(new JSONObject().put("message", "Any questions?").put("actions", new JSONArray().put(action)), action);
        ((EditText) activity.findViewById(R.id.notificare_callback_message)).setText("Where is it?");
        activity.findViewById(R.id.notificare_send_button).performClick();
        await("reply", () -> stub.replies.size() == 1);
        // The typed text travels under data.message in the reply.
        assertEquals("Where is it?", stub.replies.get(0).getJSONObject("data").getString("message"));
        await("finished", activity::isFinishing);
    }

    /**
     * The device's media store, as far as a camera intent with a file uri needs it: the file's
     * scan answers a content uri.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Ignores method, arg and extras and always returns the same content uri under
         * Intent.EXTRA_STREAM, which is all the file scan needs to answer here.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return result;
        }

        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        public String getType(Uri uri) {
            // Reports every uri as JPEG, matching the picture the camera test writes.
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aCameraReplyUploadsThePictureAndReplies() throws Exception {
        // Registers MediaScanner under MediaStore's authority, so calls to the media store reach
        // it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        JSONObject action = callback("Photo", true, true);
        NotificationActivity activity = open(new JSONObject().put("message", "Show us").put("actions", new JSONArray().put(action)), action);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is started for a result with request code 200, which the test then answers.
        assertEquals(200, camera.requestCode);

        // The camera app writes its picture to the uri it was given.
        Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // getImageUri is a file uri, so its path is where the picture must be written.
        try (FileOutputStream out = new FileOutputStream(activity.getImageUri().getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers RESULT_OK with null data, so the screen must find the picture through the uri it
        // handed the camera.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ((EditText) activity.findViewById(R.id.notificare_callback_message)).setText("Here");
        activity.findViewById(R.id.notificare_send_button).performClick();

        await("reply", () -> stub.replies.size() == 1);
        // Only one upload is expected, so the first key is its filename.
        String filename = stub.uploads.keySet().iterator().next();
        byte[] upload = stub.uploads.get(filename);
        // A decoded width of 32 shows the upload is the 32×24 picture written above.
        assertEquals(32, BitmapFactory.decodeByteArray(upload, 0, upload.length).getWidth());
        JSONObject data = stub.replies.get(0).getJSONObject("data");
        assertEquals("Here", data.getString("message"));
        // The reply's media field ends with the uploaded filename, tying the reply to that upload.
        assertTrue(data.getString("media").endsWith(filename));
    }

    @Test
    public void aPassOpensInAViewer() throws Exception {
        ComponentName viewer = new ComponentName("com.example.wallet", "com.example.wallet.PassActivity");
        // A fake wallet activity with a VIEW filter for https data of type
        // application/vnd.apple.pkpass, so the pass intent resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataType("application/vnd.apple.pkpass");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        NotificationActivity activity = open(new JSONObject().put("message", "Your ticket").put("type", "re.notifica.notification.Passbook")
                .put("content", new JSONArray().put(new JSONObject().put("type", "re.notifica.content.PKPass").put("data", "https://example.com/ticket.pkpass"))), null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/ticket.pkpass"), started.getData());
        // The started intent keeps both the pass URL and the pkpass MIME type, which the viewer's
        // filter needs to match.
        assertEquals("application/vnd.apple.pkpass", started.getType());
        // Handing the pass off also finishes the notification screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preferencesShowTheDeviceTagsAndTogglingChangesThem() throws Exception {
        // The device already has a tag on the API when it registers again.
        stub.devices.put("device-prefs", new JSONObject().put("tags", new JSONArray().put("news")));
        register("device-prefs");
        // Waits until the library holds the tag locally, so the preferences read it once they
        // open.
        await("tags", () -> Notificare.shared().getDeviceTags().contains("news"));

        UserPreferencesActivity activity = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get();
        CheckBoxPreference news = (CheckBoxPreference) activity.findPreference("pref_key_news");
        CheckBoxPreference offers = (CheckBoxPreference) activity.findPreference("pref_key_offers");
        // Each tag is shown as the checkbox keyed "pref_key_" plus the tag, so news is checked and
        // offers is not.
        assertTrue(news.isChecked());
        assertFalse(offers.isChecked());

        // Committing shared preferences directly fires the library's listener, which rewrites the
        // device's tags on the API.
        activity.getPreferenceScreen().getSharedPreferences().edit().putBoolean("pref_key_offers", true).putBoolean("pref_key_news", false).commit();
        // The contains checks only tell when the update has landed; the next line asserts the
        // exact array.
        await("tags changed", () -> stub.devices.get("device-prefs").toString().contains("offers") && !stub.devices.get("device-prefs").toString().contains("news"));
        assertEquals("[\"offers\"]", stub.devices.get("device-prefs").getJSONArray("tags").toString());

        activity.getPreferenceScreen().getSharedPreferences().edit().putBoolean("pref_key_location_updates", true).commit();
        // No wait is needed: the location flag is true as soon as the commit returns.
        assertTrue(Notificare.shared().isLocationUpdatesEnabled());
    }
}
