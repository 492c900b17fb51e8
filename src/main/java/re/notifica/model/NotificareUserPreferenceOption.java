/*
 * Holds one choice within a user preference: its label, the id of the user segment it stands for,
 * and whether it is currently selected. The selected flag is the only field that changes after
 * construction, through setSelected. It travels with the label and segment id through JSON and
 * through a Bundle inside a Parcel.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareUserPreferenceOption implements Parcelable {

    private static String LABEL_KEY = "label";
    private static String USER_SEGMENT_ID_KEY = "user_segment_id";
    private static String SELECTED_KEY = "selected";

    private String label;
    private String userSegmentId;
    private Boolean selected;

    public NotificareUserPreferenceOption(JSONObject json) throws JSONException {

        // label and userSegment must be non-null; the segment id is read from the JSON key
        // userSegment and written back under the same key by toJSONObject.
        if (json.isNull("label") || json.isNull("userSegment")) {
            throw new JSONException("invalid user preference option json value");
        }

        this.label = json.getString("label");
        this.userSegmentId = json.getString("userSegment");
        // A missing selected value counts as false.
        this.selected = json.optBoolean("selected", false);

    }

    public NotificareUserPreferenceOption(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareUserPreferenceOption.class.getClassLoader());
        this.label = bundle.getString(LABEL_KEY);
        this.userSegmentId = bundle.getString(USER_SEGMENT_ID_KEY);
        // getBoolean returns false when the key is absent, which matches the default on the JSON
        // path.
        this.selected = bundle.getBoolean(SELECTED_KEY);
    }

    public String getLabel() {
        return label;
    }

    public String getUserSegmentId() {
        return userSegmentId;
    }

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("label", getLabel());
        ret.put("userSegment", getUserSegmentId());
        ret.put("selected", isSelected());
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(LABEL_KEY, getLabel());
        bundle.putString(USER_SEGMENT_ID_KEY, getUserSegmentId());
        bundle.putBoolean(SELECTED_KEY, isSelected());
        parcel.writeBundle(bundle);
    }

    public static Parcelable.Creator<NotificareUserPreferenceOption> CREATOR = new Parcelable.Creator<NotificareUserPreferenceOption>() {

        public NotificareUserPreferenceOption[] newArray(int size) {
            return new NotificareUserPreferenceOption[size];
        }

        public NotificareUserPreferenceOption createFromParcel(Parcel parcel) {
            return new NotificareUserPreferenceOption(parcel);
        }

    };

}
