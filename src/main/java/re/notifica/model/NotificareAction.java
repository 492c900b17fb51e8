/*
 * Holds one notification action parsed from API JSON and writes it back out as JSON or through an
 * Android Parcel. The JSON constructor validates and reads the fields. The Parcel constructor and
 * writeToParcel round-trip the fields through a Bundle keyed by the private key constants, and
 * CREATOR lets Android rebuild instances from a parcel.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action of a notification. The type is the name of the class that handles it.
 */
public class NotificareAction implements Parcelable {

    /**
     * Matches the name of the re.notifica.action.Callback class, which handles actions of this
     * type.
     */
    public static String ACTION_TYPE_CALLBACK = "re.notifica.action.Callback";

    private static String TYPE_KEY = "type";
    private static String LABEL_KEY = "label";
    private static String TARGET_KEY = "target";
    private static String CAMERA_KEY = "camera";
    private static String KEYBOARD_KEY = "keyboard";

    private String type;
    private String label;
    private String target;
    private Boolean camera;
    private Boolean keyboard;

    /**
     * Type and label are required; a missing target stays null, and camera and keyboard are false
     * unless set.
     */
    public NotificareAction(JSONObject json) throws JSONException {
        // isNull is true both for an absent key and for an explicit JSON null, so either one
        // rejects the action.
        if (json.isNull("type") || json.isNull("label")) {
            throw new JSONException("invalid action json value");
        }

        this.type = json.getString("type");
        this.label = json.getString("label");
        this.target = json.optString("target", null);
        // Both constructors leave camera and keyboard non-null, which writeToParcel relies on when
        // it unboxes them into putBoolean.
        this.camera = json.optBoolean("camera", false);
        this.keyboard = json.optBoolean("keyboard", false);
    }

    public NotificareAction(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareAction.class.getClassLoader());
        this.type = bundle.getString(TYPE_KEY);
        this.label = bundle.getString(LABEL_KEY);
        this.target = bundle.getString(TARGET_KEY);
        // getBoolean returns false for an absent key, which matches the JSON default.
        this.camera = bundle.getBoolean(CAMERA_KEY);
        this.keyboard = bundle.getBoolean(KEYBOARD_KEY);
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getTarget() {
        return target;
    }

    public Boolean getCamera() {
        return camera;
    }

    public Boolean getKeyboard() {
        return keyboard;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("type", getType());
        ret.put("label", getLabel());
        // A null target is left out, because org.json removes a key put with a null value. The
        // result parses back through the JSON constructor to the same values.
        ret.put("target", getTarget());
        ret.put("camera", getCamera());
        ret.put("keyboard", getKeyboard());
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(TYPE_KEY, getType());
        bundle.putString(LABEL_KEY, getLabel());
        bundle.putString(TARGET_KEY, getTarget());
        bundle.putBoolean(CAMERA_KEY, getCamera());
        bundle.putBoolean(KEYBOARD_KEY, getKeyboard());
        parcel.writeBundle(bundle);
    }

    public static Parcelable.Creator<NotificareAction> CREATOR = new Parcelable.Creator<NotificareAction>() {

        public NotificareAction[] newArray(int size) {
            return new NotificareAction[size];
        }

        public NotificareAction createFromParcel(Parcel parcel) {
            return new NotificareAction(parcel);
        }

    };

}
