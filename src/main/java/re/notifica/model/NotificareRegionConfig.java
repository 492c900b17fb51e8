/*
 * Holds a region configuration made of a single optional proximity UUID, read from JSON, written
 * back to JSON, and carried through a Parcel inside a Bundle.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareRegionConfig implements Parcelable {

    private static String PROXIMITY_UUID_KEY = "proximity_uuid";

    private String proximityUUID;

    public NotificareRegionConfig(JSONObject json) throws JSONException {
        // A missing key and an explicit JSON null both leave the UUID null instead of throwing, so
        // this constructor accepts an object without the key.
        if (json.isNull("proximityUUID")) {
            this.proximityUUID = null;
        } else {
            this.proximityUUID = json.getString("proximityUUID");
        }
    }

    public NotificareRegionConfig(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareRegionConfig.class.getClassLoader());
        this.proximityUUID = bundle.getString(PROXIMITY_UUID_KEY);
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        // With a null UUID, org.json's put removes the key, so the output is an empty object
        // rather than one holding a null value.
        ret.put("proximityUUID", getProximityUUID());
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        // A null UUID is stored as a null Bundle entry and read back as null by the Parcel
        // constructor.
        bundle.putString(PROXIMITY_UUID_KEY, getProximityUUID());
        parcel.writeBundle(bundle);
    }

    public static Parcelable.Creator<NotificareRegionConfig> CREATOR = new Parcelable.Creator<NotificareRegionConfig>() {

        public NotificareRegionConfig[] newArray(int size) {
            return new NotificareRegionConfig[size];
        }

        public NotificareRegionConfig createFromParcel(Parcel parcel) {
            return new NotificareRegionConfig(parcel);
        }

    };

}
