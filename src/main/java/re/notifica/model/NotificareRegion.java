/*
 * Holds one geographic region read from a JSON object: its id, name, point geometry, distance, a
 * major number and a timezone. It also carries the region across processes in a Parcel. The JSON
 * constructor checks the required fields and applies defaults, and toJSONObject writes the same
 * JSON keys back. writeToParcel and the Parcel constructor round-trip the fields under separate
 * snake_case Bundle keys. NotificarePoint builds and serializes the geometry in both directions.
 * Equality and hashing depend only on the region id.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareRegion implements Parcelable {

    private static String REGION_ID_KEY = "region_id";
    private static String NAME_KEY = "name";
    private static String GEOMETRY_KEY = "geometry";
    private static String DISTANCE_KEY = "distance";
    private static String MAJOR_KEY = "major";
    private static String TIMEZONE_KEY = "timezone";

    private String regionId;
    private String name;
    private NotificarePoint geometry;
    private Double distance;
    /**
     * Stays at the int default 0 when the JSON carries no positive major value.
     */
    private int major;
    private String timezone;

    /**
     * _id and name must be non-null; geometry and distance must also be present, because
     * getJSONObject and getDouble throw JSONException when they are missing.
     */
    public NotificareRegion(JSONObject json) throws JSONException {

        if (json.isNull("_id") || json.isNull("name")) {
            throw new JSONException("invalid region json values");
        }

        this.regionId = json.getString("_id");
        this.name = json.getString("name");
        JSONObject geometryJSON = json.getJSONObject(GEOMETRY_KEY);
        this.geometry = new NotificarePoint(geometryJSON);
        this.distance = json.getDouble("distance");
        // optInt gives 0 for a missing or non-numeric value, and only positive values are stored,
        // so 0 or -3 leave major at 0 while 12 stores 12.
        int majorJSON = json.optInt("major");
        if (majorJSON > 0) this.major = majorJSON;
        // A region whose JSON has no timezone key is treated as UTC.
        this.timezone = json.optString("timezone", "UTC");

    }

    public NotificareRegion(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareRegion.class.getClassLoader());
        this.regionId = bundle.getString(REGION_ID_KEY);
        this.name = bundle.getString(NAME_KEY);
        // The geometry travels as a nested Parcelable, so NotificarePoint supplies its own parcel
        // format; the class loader passed to readBundle lets the Bundle recreate it.
        this.geometry = bundle.getParcelable(GEOMETRY_KEY);
        this.distance = bundle.getDouble(DISTANCE_KEY);
        this.major = bundle.getInt(MAJOR_KEY);
        this.timezone = bundle.getString(TIMEZONE_KEY);
    }

    public String getRegionId() {
        return regionId;
    }

    public String getName() {
        return name;
    }

    public NotificarePoint getGeometry() {
        return geometry;
    }

    public Double getDistance() {
        return distance;
    }

    public int getMajor() {
        return major;
    }

    public String getTimezone() {
        return timezone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("_id", getRegionId());
        ret.put("name", getName());
        // The geometry is nested as its own JSON object built by NotificarePoint rather than
        // flattened into the region's fields.
        ret.put("geometry", getGeometry().toJSONObject());
        ret.put("distance", getDistance());
        ret.put("major", getMajor());
        ret.put("timezone", getTimezone());
        return ret;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(REGION_ID_KEY, getRegionId());
        bundle.putString(NAME_KEY, getName());
        bundle.putParcelable(GEOMETRY_KEY, getGeometry());
        bundle.putDouble(DISTANCE_KEY, getDistance());
        bundle.putInt(MAJOR_KEY, getMajor());
        bundle.putString(TIMEZONE_KEY, getTimezone());
        parcel.writeBundle(bundle);
    }

    public static Parcelable.Creator<NotificareRegion> CREATOR = new Parcelable.Creator<NotificareRegion>() {

        public NotificareRegion[] newArray(int size) {
            return new NotificareRegion[size];
        }

        public NotificareRegion createFromParcel(Parcel parcel) {
            return new NotificareRegion(parcel);
        }

    };

    /**
     * Regions are equal when their _id values match; hashCode uses the same id, so the two agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NotificareRegion) {
            NotificareRegion other = (NotificareRegion) o;
            return regionId.equals(other.regionId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return regionId.hashCode();
    }

}
