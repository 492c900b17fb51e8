/*
 * Holds a user's id, name, optional access token and the list of segment ids the user belongs to.
 * An instance is built from JSON or from a Parcel and can be written back to either. The segment
 * list can be changed through addSegment and removeSegment. getSegments returns that same list, so
 * changes made through it show up in toJSONObject and writeToParcel.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificareUser implements Parcelable {

    private static String USER_ID_KEY = "user_id";
    private static String USER_NAME_KEY = "user_name";
    private static String ACCESS_TOKEN_KEY = "access_token";
    private static String SEGMENTS_KEY = "segments";

    private String userId;
    private String userName;
    private String accessToken;
    private ArrayList<String> segments;

    public NotificareUser(JSONObject json) throws JSONException {
        // Only userID is checked for null, but userName must also be present or getString throws
        // JSONException; accessToken and segments are optional.
        if (json.isNull("userID")) {
            throw new JSONException("invalid user json value");
        }

        this.userId = json.getString("userID");
        this.userName = json.getString("userName");
        // A missing accessToken becomes null rather than an empty string.
        this.accessToken = json.optString("accessToken", null);

        this.segments = new ArrayList<String>();
        // Without a segments array the user keeps an empty list on this path; optString turns any
        // non-string element into its text form.
        JSONArray userSegmentsJSON = json.optJSONArray("segments");
        if (userSegmentsJSON != null) {
            for (int i = 0; i < userSegmentsJSON.length(); i++) {
                this.segments.add(userSegmentsJSON.optString(i));
            }
        }
    }

    public NotificareUser(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareUser.class.getClassLoader());
        this.userId = bundle.getString(USER_ID_KEY);
        this.userName = bundle.getString(USER_NAME_KEY);
        this.accessToken = bundle.getString(ACCESS_TOKEN_KEY);
        this.segments = bundle.getStringArrayList(SEGMENTS_KEY);
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public ArrayList<String> getSegments() {
        return segments;
    }

    /**
     * Keeps the list free of duplicates: adding "s1" to ["s1","s2"] leaves it unchanged, while
     * adding "s3" appends it at the end.
     */
    public void addSegment(String segmentId) {
        int position = this.segments.indexOf(segmentId);
        if (position == -1) {
            this.segments.add(segmentId);
        }
    }

    /**
     * Removes the first matching entry and does nothing if the id is absent.
     */
    public void removeSegment(String segmentId) {
        this.segments.remove(segmentId);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("userID", getUserId());
        ret.put("userName", getUserName());
        ret.put("accessToken", getAccessToken());
        ret.put("segments", new JSONArray(getSegments()));
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(USER_ID_KEY, getUserId());
        bundle.putString(USER_NAME_KEY, getUserName());
        bundle.putString(ACCESS_TOKEN_KEY, getAccessToken());
        bundle.putStringArrayList(SEGMENTS_KEY, getSegments());
        parcel.writeBundle(bundle);
    }

    public static Parcelable.Creator<NotificareUser> CREATOR = new Parcelable.Creator<NotificareUser>() {

        public NotificareUser[] newArray(int size) {
            return new NotificareUser[size];
        }

        public NotificareUser createFromParcel(Parcel parcel) {
            return new NotificareUser(parcel);
        }

    };

}
