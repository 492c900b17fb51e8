package re.notifica.example;

import android.app.Application;
import android.os.Bundle;

import re.notifica.Notificare;
import re.notifica.R;

/**
 * The app side of the example: launches the library with settings aimed at the API whose base URL
 * the notificare.apiUrl system property gives (the stand-in, in the example and the tests).
 */
public class ExampleApplication extends Application {

    public static final String APP_KEY = "example-key";
    public static final String APP_SECRET = "example-secret";
    public static final String GCM_SENDER_ID = "1234567890";

    @Override
    public void onCreate() {
        super.onCreate();
        Bundle settings = new Bundle();
        // The property has to be set before onCreate runs. Under the tests a @BeforeClass method
        // sets it, before Robolectric creates the application.
        settings.putString("apiUrl", System.getProperty("notificare.apiUrl"));
        settings.putString("appKey", APP_KEY);
        settings.putString("appSecret", APP_SECRET);
        settings.putString("gcmSenderId", GCM_SENDER_ID);
        // launch reads this key with getInt, so it must be put as an int.
        settings.putInt("userPreferencesResource", R.xml.example_preferences);
        Notificare.shared().launch(this, settings);
    }
}
