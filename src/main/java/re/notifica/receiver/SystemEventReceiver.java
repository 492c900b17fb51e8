/*
 * Reacts to two system broadcasts. A time zone change pushes the new offset to Notificare, and a
 * connectivity change starts Notificare once the active network is connected and no application
 * info is loaded yet. Any other action does nothing.
 */
package re.notifica.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.util.Log;

public class SystemEventReceiver extends BroadcastReceiver {

    private static final String TAG = SystemEventReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            Log.i(TAG, "Received a timezone change");

            // The update result is only logged. A failure is not retried until the next time zone
            // broadcast.
            Notificare.shared().updateTimeZoneOffset(new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.d(TAG, "Successfully updated time zone");
                }

                @Override
                public void onError(NotificareError e) {
                    Log.e(TAG, "Error updating time zone", e);
                }
            });

        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.i(TAG, "Received a connectivity change");

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                Log.w(TAG, "No ConnectivityManager available");
            } else {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null) {
                    Log.w(TAG, "No NetworkInfo available");
                } else {
                    // Start runs only while application info is still null, so a start that has
                    // already loaded it is not repeated on later connectivity changes.
                    if (info.isConnected() && Notificare.shared().getApplicationInfo() == null) {
                        Notificare.shared().start();
                    }
                }
            }

        }
    }
}
