package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static re.notifica.example.ExampleMain.await;

import android.preference.CheckBoxPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import re.notifica.ui.UserPreferencesActivity;

public class ScreensTest extends AppTestCase {

    @Test
    public void preferencesShowTheDeviceTagsAndTogglingChangesThem() throws Exception {
        // The device already has a tag on the API when it registers again.
        stub.devices.put("device-prefs", new JSONObject().put("tags", new JSONArray().put("news")));
        register("device-prefs");
        await("tags", () -> Notificare.shared().getDeviceTags().contains("news"));

        UserPreferencesActivity activity = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get();
        CheckBoxPreference news = (CheckBoxPreference) activity.findPreference("pref_key_news");
        CheckBoxPreference offers = (CheckBoxPreference) activity.findPreference("pref_key_offers");
        assertTrue(news.isChecked());
        assertFalse(offers.isChecked());

        activity.getPreferenceScreen().getSharedPreferences().edit().putBoolean("pref_key_offers", true).putBoolean("pref_key_news", false).commit();
        await("tags changed", () -> stub.devices.get("device-prefs").toString().contains("offers") && !stub.devices.get("device-prefs").toString().contains("news"));
        assertEquals("[\"offers\"]", stub.devices.get("device-prefs").getJSONArray("tags").toString());
    }
}
