package re.notifica.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import re.notifica.R;
import re.notifica.ui.NotificationFragment;

/**
 * Content of a plain alert: its message. Also the fallback for types without a class.
 */
public class Alert extends NotificationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.notificare_alert, container, false);
        ((TextView) view.findViewById(R.id.notificare_alert_message)).setText(getNotification().getMessage());
        return view;
    }
}
