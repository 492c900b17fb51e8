/*
 * Models one beacon of a region as the API sends it, plus an optional altbeacon Beacon from its
 * latest sighting, attached later through setBeaconData. It converts to and from JSON for the API
 * fields only. It round-trips every field, the sighting included, through a Bundle inside a
 * Parcel. Because equals and hashCode compare only beaconId, two instances with different names or
 * sightings count as the same beacon in sets and maps.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.Beacon;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon of a region: its ids, major and minor, whether it triggers, and the data of its last
 * sighting. Equality and hash use only the beacon id.
 */
public class NotificareBeacon implements Parcelable {

    private static String BEACON_ID_KEY = "beacon_id";
    private static String NAME_KEY = "name";
    private static String REGION_ID_KEY = "region_id";
    private static String MAJOR_KEY = "major";
    private static String MINOR_KEY = "minor";
    private static String TRIGGERS_KEY = "triggers";
    private static String BEACON_DATA_KEY = "beacon_data";

    private String beaconId;
    private String name;
    private String regionId;
    private int major;
    private int minor;
    private boolean triggers;
    private Beacon beaconData;

    /**
     * Id, region, major and minor are required; a beacon triggers only when the JSON says so.
     */
    public NotificareBeacon(JSONObject json) throws JSONException {
        // isNull covers both an absent key and a JSON null. Major and minor are checked by getInt,
        // which throws when they are absent or can't be converted to an int.
        if (json.isNull("_id") || json.isNull("region")) {
            throw new JSONException("invalid beacon json value");
        }

        this.beaconId = json.getString("_id");
        this.name = json.optString("name");
        this.regionId = json.getString("region");
        this.major = json.getInt("major");
        this.minor = json.getInt("minor");
        // beaconData is not read from JSON and stays null until setBeaconData is called.
        this.triggers = json.optBoolean("triggers", false);
    }

    public NotificareBeacon(Parcel parcel) {
        // The class loader is passed so that the nested Beacon parcelable in the bundle can be
        // rebuilt.
        Bundle bundle = parcel.readBundle(NotificareBeacon.class.getClassLoader());
        this.beaconId = bundle.getString(BEACON_ID_KEY);
        this.name = bundle.getString(NAME_KEY);
        this.regionId = bundle.getString(REGION_ID_KEY);
        this.major = bundle.getInt(MAJOR_KEY);
        this.minor = bundle.getInt(MINOR_KEY);
        this.triggers = bundle.getBoolean(TRIGGERS_KEY);
        this.beaconData = bundle.getParcelable(BEACON_DATA_KEY);
    }

    public String getBeaconId() {
        return beaconId;
    }

    public String getName() {
        return name;
    }

    public String getRegionId() {
        return regionId;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public boolean getTriggers() {
        return triggers;
    }

    public Beacon getBeaconData() {
        return beaconData;
    }

    /**
     * NotificareBeaconSession.addBeacon reads the distance from this value. While it is null, a
     * sighting gets distance -1 and proximity unknown.
     */
    public void setBeaconData(Beacon beaconData) {
        this.beaconData = beaconData;
    }

    /**
     * The sighting data is not part of the JSON form.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        // Writes the same keys the JSON constructor reads, so the result parses back into a beacon
        // equal to this one.
        ret.put("_id", getBeaconId());
        ret.put("name", getName());
        ret.put("region", getRegionId());
        ret.put("major", getMajor());
        ret.put("minor", getMinor());
        ret.put("triggers", getTriggers());
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(BEACON_ID_KEY, getBeaconId());
        bundle.putString(NAME_KEY, getName());
        bundle.putString(REGION_ID_KEY, getRegionId());
        bundle.putInt(MAJOR_KEY, getMajor());
        bundle.putInt(MINOR_KEY, getMinor());
        bundle.putBoolean(TRIGGERS_KEY, getTriggers());
        bundle.putParcelable(BEACON_DATA_KEY, getBeaconData());
        parcel.writeBundle(bundle);
    }

    public static Parcelable.Creator<NotificareBeacon> CREATOR = new Parcelable.Creator<NotificareBeacon>() {

        public NotificareBeacon[] newArray(int size) {
            return new NotificareBeacon[size];
        }

        public NotificareBeacon createFromParcel(Parcel parcel) {
            return new NotificareBeacon(parcel);
        }

    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NotificareBeacon) {
            NotificareBeacon other = (NotificareBeacon) o;
            // beaconId is never null for a beacon built from JSON, since the constructor rejects a
            // missing or null _id.
            return beaconId.equals(other.beaconId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal beacons land in the same hash
        // bucket.
        return beaconId.hashCode();
    }

}
