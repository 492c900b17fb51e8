/*
 * Mirrors the library's location-update flag and device tags into shared preferences, then sends
 * each change the user makes back to the library. On create the stored values are cleared and
 * rewritten from library state before the preference XML loads, so checkboxes start out matching
 * it. The change listener is registered only between resume and pause. The key
 * "pref_key_location_updates" toggles location updates; any other key with the "pref_key_" prefix
 * adds or removes the tag named by the rest of the key, and the outcomes are only logged.
 */
package re.notifica.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.ArrayList;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.util.Log;

public class UserPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = UserPreferencesActivity.class.getSimpleName();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // let's update the preferences to reflect our data
		SharedPreferences.Editor prefs = getPreferenceManager().getSharedPreferences().edit();
		// Clearing first means a tag no longer on the device has no stored value left over.
		prefs.clear();
		
		prefs.putBoolean("pref_key_location_updates", Notificare.shared().isLocationUpdatesEnabled());
		
		for (String tag : Notificare.shared().getDeviceTags()) {
			// Example: the tag "news" is stored as "pref_key_news" = true.
			prefs.putBoolean("pref_key_" + tag, true);
		}
		
		// Committed synchronously before the XML loads and before onResume registers the listener,
		// so these writes trigger no tag or location calls.
		prefs.commit();
        
        // A resource of 0 means none is configured; otherwise the app's preferences are added
        // above the library's own.
        if (Notificare.shared().getUserPreferencesResource() != 0) {
        	addPreferencesFromResource(Notificare.shared().getUserPreferencesResource());
        }
        addPreferencesFromResource(R.xml.notificare_preferences);
        
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		Notificare.shared().getEventLogger().logStartSession();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Notificare.shared().getEventLogger().logEndSession();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		Log.d(TAG, "preferences changed for " + key);
		
		// Checked before the prefix test, since this key also starts with "pref_key_" and would
		// otherwise be treated as the tag "location_updates".
		if (key.equals("pref_key_location_updates")) {
			
			if (sharedPreferences.getBoolean(key, false)) {
				Notificare.shared().enableLocationUpdates();
			} else {
				Notificare.shared().disableLocationUpdates();
			}
			
		} else if (key.startsWith("pref_key_")) {
			
			// Example: "pref_key_news" gives the tag "news".
			final String tag = key.substring("pref_key_".length());
			
			// A key with no stored value reads as false, which removes the tag.
			if (sharedPreferences.getBoolean(key, false)) {
				
				ArrayList<String> tags = new ArrayList<String>(1);
				tags.add(tag);
				
				Notificare.shared().addDeviceTags(tags, new NotificareCallback<Boolean>() {
					
					public void onSuccess(Boolean result) {
						Log.d(TAG, "tag " + tag + " added");
					}
					
					public void onError(NotificareError error) {
						Log.e(TAG, "error adding tag: " + error.getMessage(), error);
					}
				});
				
			} else {
				
				// Errors are only logged; the checkbox keeps its new value even if the call fails.
				Notificare.shared().removeDeviceTag(tag, new NotificareCallback<Boolean>() {
					
					public void onSuccess(Boolean result) {
						Log.d(TAG, "tag " + tag + " removed");
					}
					
					public void onError(NotificareError error) {
						Log.e(TAG, "error removing tag: " + error.getMessage(), error);
					}
				});
			}
		}
		
	}

}
