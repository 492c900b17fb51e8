package re.notifica.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.ui.NotificationAction;
import re.notifica.ui.NotificationActivity;

/**
 * The callback action: replies to the notification with the action's label. With the keyboard
 * the activity's reply form asks for a message first; with the camera a picture is taken into the
 * activity's image uri (request code 100, or 200 with the keyboard too), and the activity uploads
 * it and replies.
 */
public class Callback extends NotificationAction {

    public static final int REQUEST_CODE_CAMERA = 100;
    public static final int REQUEST_CODE_CAMERA_KEYBOARD = 200;
    public static final int REQUEST_CODE_KEYBOARD = 300;

    public Callback(Activity activity, NotificareNotification notification, NotificareAction action) {
        super(activity, notification, action);
    }

    @Override
    public boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
        if (action.getCamera()) {
            // The request code tells the activity's result handling whether to ask for a message
            // too: 200 with the keyboard on, 100 for a picture only.
            int requestCode = action.getKeyboard() ? REQUEST_CODE_CAMERA_KEYBOARD : REQUEST_CODE_CAMERA;
            // The time in the name gives each capture its own file.
            File image = new File(activity.getExternalCacheDir(), "notificare_" + System.currentTimeMillis() + ".jpg");
            Uri imageUri = Uri.fromFile(image);
            ((NotificationActivity) activity).setImageUri(imageUri);
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageUri), requestCode);
            // Success here only means the camera was started; the reply is sent later by the
            // activity, keyed by this request code.
            callback.onSuccess(new NotificarePendingResult(requestCode, notification, action));
        } else if (action.getKeyboard()) {
            ((NotificationActivity) activity).openKeyboard();
            callback.onSuccess(new NotificarePendingResult(REQUEST_CODE_KEYBOARD, notification, action));
        } else {
            Notificare.shared().createReply(notification.getNotificationId(), action.getLabel(), new HashMap<String, Object>(), new NotificareCallback<Boolean>() {
                public void onSuccess(Boolean result) {
                    // Request code 0 marks a reply already sent, with nothing pending.
                    callback.onSuccess(new NotificarePendingResult(0, notification, action));
                }

                public void onError(NotificareError error) {
                    callback.onError(error);
                }
            });
        }
        return true;
    }
}
