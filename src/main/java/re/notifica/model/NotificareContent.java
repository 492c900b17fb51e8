/*
 * Wraps one content entry, a type plus optional data, and moves it between JSON and an Android
 * Parcel. Parsing JSON keeps whatever value "data" holds. Writing a parcel stores string data
 * under one key and any other non-null value as JSON text under another. Reading a parcel parses
 * that text back into a value. toJSONObject rebuilds the JSON form from the same two fields.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One content entry of a notification: a type and its data, a string (a URL, for example) or a
 * JSON value.
 */
public class NotificareContent implements Parcelable {

    private static String TYPE_KEY = "type";
    private static String DATA_KEY = "data";
    private static String DATA_JSON_KEY = "data_json";

    private String type;
    private Object data;

    public NotificareContent(JSONObject json) throws JSONException {
        // isNull is true both when "type" is absent and when it is JSON null, so either case is
        // rejected before getString runs.
        if (json.isNull("type")) {
            throw new JSONException("invalid content json value");
        }

        this.type = json.getString("type");
        // opt returns null when "data" is absent; otherwise the value may be a String, number,
        // boolean, JSONObject, JSONArray or JSONObject.NULL.
        this.data = json.opt("data");
    }

    /**
     * String data travels as it is; any other JSON value travels as its JSON text and is parsed
     * back.
     */
    public NotificareContent(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareContent.class.getClassLoader());
        this.type = bundle.getString(TYPE_KEY);
        // Null when the entry had no string data; the JSON branch below may then replace it.
        this.data = bundle.getString(DATA_KEY);
        if (bundle.containsKey(DATA_JSON_KEY)) {
            try {
                // nextValue turns the text back into the matching type, for example "5" into an
                // Integer and "{}" into a JSONObject.
                this.data = new JSONTokener(bundle.getString(DATA_JSON_KEY)).nextValue();
            } catch (JSONException e) {
                this.data = null;
            }
        }
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("type", getType());
        // org.json's put removes the key for a null value, so content without data yields an
        // object holding only "type".
        ret.put("data", getData());
        return ret;
    }

    @Override
    public int describeContents() {
        // The bundle holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(TYPE_KEY, getType());
        if (data instanceof String) {
            bundle.putString(DATA_KEY, (String) data);
        } else if (data != null) {
            // toString gives JSON text here, which the Parcel constructor parses back.
            bundle.putString(DATA_JSON_KEY, data.toString());
        }
        parcel.writeBundle(bundle);
    }

    /**
     * Android finds this static CREATOR by reflection to rebuild instances from a parcel.
     */
    public static Parcelable.Creator<NotificareContent> CREATOR = new Parcelable.Creator<NotificareContent>() {

        public NotificareContent[] newArray(int size) {
            return new NotificareContent[size];
        }

        public NotificareContent createFromParcel(Parcel parcel) {
            return new NotificareContent(parcel);
        }

    };

}
