/*
 * Holds one user preference: an id, label, type, display position and a list of options, each tied
 * to one user segment and carrying its own selected flag. Next to the list, a map from segment id
 * to option lets the contains, select and deselect methods find options by segment without
 * scanning. The map and the list hold the same option objects, so selecting through the map
 * changes what getPreferenceOptions, toJSONObject and writeToParcel report. Only the list is
 * parcelled, and the Parcel constructor rebuilds the map from it. Equality and hashing use the id.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificareUserPreference implements Parcelable {

    private static String ID_KEY = "id";
    private static String LABEL_KEY = "label";
    private static String PREFERENCE_TYPE_KEY = "preference_type";
    private static String PREFERENCE_OPTIONS_KEY = "preference_options";
    private static String INDEX_POSITION_KEY = "index_position";

    /**
     * Known values for preferenceType; the constructors store whatever string the input carries
     * without checking it against these.
     */
    public static String PREFERENCE_TYPE_SINGLE = "single";
    public static String PREFERENCE_TYPE_CHOICE = "choice";
    public static String PREFERENCE_TYPE_SELECT = "select";

    private String id;
    private String label;
    private String preferenceType;
    private ArrayList<NotificareUserPreferenceOption> preferenceOptions;
    private int indexPosition;

    /**
     * Derived index over preferenceOptions, keyed by each option's segment id; it has to be
     * rebuilt whenever the list is replaced, as the Parcel constructor does.
     */
    private Map<String, NotificareUserPreferenceOption> preferenceOptionsBySegmentId;

    public NotificareUserPreference(JSONObject json) throws JSONException {

        // _id, label and preferenceType must be non-null, and preferenceOptions and indexPosition
        // must be present, or a JSONException is thrown; an option that fails its own checks
        // aborts the whole preference.
        if (json.isNull("_id") || json.isNull("label") || json.isNull("preferenceType")) {
            throw new JSONException("invalid user preference json value");
        }

        this.id = json.getString("_id");
        this.label = json.getString("label");
        this.preferenceType = json.getString("preferenceType");

        this.preferenceOptions = new ArrayList<NotificareUserPreferenceOption>();
        this.preferenceOptionsBySegmentId = new HashMap<String, NotificareUserPreferenceOption>();

        JSONArray preferenceOptionsJSON = json.getJSONArray("preferenceOptions");
        for (int i = 0; i < preferenceOptionsJSON.length(); i++) {
            NotificareUserPreferenceOption option = new NotificareUserPreferenceOption(preferenceOptionsJSON.getJSONObject(i));
            this.preferenceOptions.add(option);
            // If two options share a segment id, both stay in the list but the map keeps only the
            // later one, so select and deselect reach only that option; for example, options A and
            // B both on segment s1 leave the map pointing at B.
            this.preferenceOptionsBySegmentId.put(option.getUserSegmentId(), option);
        }

        this.indexPosition = json.getInt("indexPosition");

    }

    public NotificareUserPreference(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareUserPreference.class.getClassLoader());
        this.id = bundle.getString(ID_KEY);
        this.label = bundle.getString(LABEL_KEY);
        this.preferenceType = bundle.getString(PREFERENCE_TYPE_KEY);
        this.preferenceOptions = bundle.getParcelableArrayList(PREFERENCE_OPTIONS_KEY);
        // Rebuild the segment lookup, which is not stored in the parcel
        this.preferenceOptionsBySegmentId = new HashMap<String, NotificareUserPreferenceOption>();
        // A parcel without the options key yields a null list; this check skips the rebuild in
        // that case and leaves the map empty.
        if (this.preferenceOptions != null) {
            for (NotificareUserPreferenceOption option : this.preferenceOptions) {
                this.preferenceOptionsBySegmentId.put(option.getUserSegmentId(), option);
            }
        }
        this.indexPosition = bundle.getInt(INDEX_POSITION_KEY);
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPreferenceType() {
        return preferenceType;
    }

    public ArrayList<NotificareUserPreferenceOption> getPreferenceOptions() {
        return preferenceOptions;
    }

    public int getIndexPosition() {
        return indexPosition;
    }

    /**
     * Delegates to the id overload, so a segment matches when any option uses its id.
     */
    public Boolean containsUserSegment(NotificareUserSegment userSegment) {
        return containsUserSegment(userSegment.getId());
    }

    public Boolean containsUserSegment(String userSegmentId) {
        return preferenceOptionsBySegmentId.containsKey(userSegmentId);
    }

    /**
     * Changes only the option for a known segment id and ignores an unknown one; other options
     * keep their flags, so several can be selected at the same time.
     */
    public void selectSegment(String segmentId) {
        if (preferenceOptionsBySegmentId.containsKey(segmentId)) {
            preferenceOptionsBySegmentId.get(segmentId).setSelected(true);
        }
    }

    public void deselectSegment(String segmentId) {
        if (preferenceOptionsBySegmentId.containsKey(segmentId)) {
            preferenceOptionsBySegmentId.get(segmentId).setSelected(false);
        }
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("_id", getId());
        ret.put("label", getLabel());
        ret.put("preferenceType", getPreferenceType());
        JSONArray preferenceOptionsJSON = new JSONArray();
        // Options are written in list order, which is the order they arrived in from JSON or the
        // parcel.
        for (NotificareUserPreferenceOption option : getPreferenceOptions()) {
            preferenceOptionsJSON.put(option.toJSONObject());
        }
        ret.put("preferenceOptions", preferenceOptionsJSON);
        ret.put("indexPosition", getIndexPosition());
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
        bundle.putString(LABEL_KEY, getLabel());
        bundle.putString(PREFERENCE_TYPE_KEY, getPreferenceType());
        bundle.putParcelableArrayList(PREFERENCE_OPTIONS_KEY, getPreferenceOptions());
        bundle.putInt(INDEX_POSITION_KEY, getIndexPosition());
        parcel.writeBundle(bundle);
    }

    public static Parcelable.Creator<NotificareUserPreference> CREATOR = new Parcelable.Creator<NotificareUserPreference>() {

        public NotificareUserPreference[] newArray(int size) {
            return new NotificareUserPreference[size];
        }

        public NotificareUserPreference createFromParcel(Parcel parcel) {
            return new NotificareUserPreference(parcel);
        }

    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NotificareUserPreference) {
            NotificareUserPreference other = (NotificareUserPreference) o;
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
