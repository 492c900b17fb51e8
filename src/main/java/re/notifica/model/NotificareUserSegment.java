/*
 * Holds one user segment with its id, name and description, read from JSON or a Parcel and written
 * back to either. Segments are equal and hash alike by id only, so they can serve in sets and as
 * map keys even when their names differ.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareUserSegment implements Parcelable {

    private static String ID_KEY = "id";
    private static String NAME_KEY = "name";
    private static String DESCRIPTION_KEY = "description";

    private String id;
    private String name;
    private String description;

    public NotificareUserSegment(JSONObject json) throws JSONException {

        // Only _id and name are required; a missing description is tolerated.
        if (json.isNull("_id") || json.isNull("name")) {
            throw new JSONException("invalid user segment json value");
        }

        this.id = json.getString("_id");
        this.name = json.getString("name");
        // A missing or null description becomes an empty string, so segments built from JSON
        // always have a non-null description and toJSONObject writes it as a string.
        this.description = json.isNull("description") ? "" : json.getString("description");
    }

    public NotificareUserSegment(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareUserSegment.class.getClassLoader());
        this.id = bundle.getString(ID_KEY);
        this.name = bundle.getString(NAME_KEY);
        // The description comes back exactly as it was written, so an empty string from the JSON
        // path stays empty after a parcel round trip.
        this.description = bundle.getString(DESCRIPTION_KEY);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("_id", getId());
        ret.put("name", getName());
        ret.put("description", getDescription());
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(ID_KEY, getId());
        bundle.putString(NAME_KEY, getName());
        bundle.putString(DESCRIPTION_KEY, getDescription());
        parcel.writeBundle(bundle);
    }

    public static Parcelable.Creator<NotificareUserSegment> CREATOR = new Parcelable.Creator<NotificareUserSegment>() {

        public NotificareUserSegment[] newArray(int size) {
            return new NotificareUserSegment[size];
        }

        public NotificareUserSegment createFromParcel(Parcel parcel) {
            return new NotificareUserSegment(parcel);
        }

    };

    /**
     * Identity is checked first; otherwise only ids are compared, so a segment with the same id
     * but a new name equals the old one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NotificareUserSegment) {
            NotificareUserSegment other = (NotificareUserSegment) o;
            return id.equals(other.id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
