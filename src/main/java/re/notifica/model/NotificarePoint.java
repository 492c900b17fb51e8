/*
 * Holds a geographic point with a type and coordinates, read from and written to JSON and carried
 * in an Android Parcel through a Bundle. In JSON the coordinates are an array in longitude,
 * latitude order, while the fields and the Bundle keep them by name.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificarePoint implements Parcelable {

    private static String TYPE_KEY = "type";
    private static String LATITUDE_KEY = "latitude";
    private static String LONGITUDE_KEY = "longitude";

    private String type;
    private Double latitude;
    private Double longitude;

    /**
     * A null or missing type rejects the point; a missing coordinates array also throws, from
     * getJSONArray.
     */
    public NotificarePoint(JSONObject dictionary) throws JSONException {
        if (dictionary.isNull("type")) {
            throw new JSONException("invalid point json type");
        }
        this.type = dictionary.getString("type");

        JSONArray coordinatesList = dictionary.getJSONArray("coordinates");
        // Index 0 is longitude and index 1 is latitude, so [8.5, 47.3] gives longitude 8.5 and
        // latitude 47.3.
        this.longitude = coordinatesList.getDouble(0);
        this.latitude = coordinatesList.getDouble(1);
    }

    public NotificarePoint(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificarePoint.class.getClassLoader());

        this.type = bundle.getString(TYPE_KEY);
        // Coordinates are stored by name in the Bundle, so their order matters only in the JSON
        // form.
        this.latitude = bundle.getDouble(LATITUDE_KEY);
        this.longitude = bundle.getDouble(LONGITUDE_KEY);
    }

    public String getType() {
        return type;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", this.getType());

        // Rebuilds the array in the same longitude-then-latitude order the constructor reads.
        List<Double> coordinatesList = new ArrayList<Double>();
        coordinatesList.add(this.longitude);
        coordinatesList.add(this.latitude);

        jsonObject.put("coordinates", new JSONArray(coordinatesList));

        return jsonObject;
    }

    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(TYPE_KEY, this.getType());
        bundle.putDouble(LATITUDE_KEY, this.latitude);
        bundle.putDouble(LONGITUDE_KEY, this.longitude);
        dest.writeBundle(bundle);
    }

    public int describeContents() {
        return 0;
    }

    public static Parcelable.Creator<NotificarePoint> CREATOR = new Parcelable.Creator<NotificarePoint>() {
        public NotificarePoint[] newArray(int size) {
            return new NotificarePoint[size];
        }

        public NotificarePoint createFromParcel(Parcel source) {
            return new NotificarePoint(source);
        }
    };

}
