/*
 * Holds a device's registration details and moves them between JSON and an Android Parcel that
 * carries a Bundle. Both constructors fill the same ten fields, and toJSONObject and writeToParcel
 * read them back through the getters. Latitude and longitude use NaN to mean "not set". The
 * readers produce NaN when a coordinate is absent, and both writers then leave that coordinate
 * out, so an absent coordinate stays absent across a round trip in either form.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareDevice implements Parcelable {

    /**
     * Bundle keys used only for the Parcel form; the JSON form uses its own camel-case names such
     * as deviceID.
     */
    private static String DEVICE_ID_KEY = "device_id";
    private static String USER_ID_KEY = "user_id";
    private static String USER_NAME_KEY = "user_name";
    private static String OS_VERSION_KEY = "os_version";
    private static String APP_VERSION_KEY = "app_version";
    private static String SDK_VERSION_KEY = "sdk_version";
    private static String DEVICE_STRING_KEY = "device_string";
    private static String TIME_ZONE_OFFSET_KEY = "time_zone_offset";
    private static String LATITUDE_KEY = "latitude";
    private static String LONGITUDE_KEY = "longitude";

    private String deviceId;
    private String userId;
    private String userName;
    private String osVersion;
    private String appVersion;
    private String sdkVersion;
    private String deviceString;
    private double timeZoneOffset;
    private double latitude;
    private double longitude;

    /**
     * Five string fields are required: if deviceID, osVersion, appVersion, sdkVersion or
     * deviceString is null or missing, the whole object is rejected with a JSONException. userID
     * and userName may be absent and then stay null.
     */
    public NotificareDevice(JSONObject dictionary) throws JSONException {
        if (dictionary.isNull("deviceID") || dictionary.isNull("osVersion") ||
                dictionary.isNull("appVersion") || dictionary.isNull("sdkVersion") ||
                dictionary.isNull("deviceString")) {
            throw new JSONException("invalid device json value");
        }

        this.deviceId = dictionary.getString("deviceID");
        this.userId = dictionary.optString("userID", null);
        this.userName = dictionary.optString("userName", null);
        this.osVersion = dictionary.getString("osVersion");
        this.appVersion = dictionary.getString("appVersion");
        this.sdkVersion = dictionary.getString("sdkVersion");
        this.deviceString = dictionary.getString("deviceString");
        // A missing offset becomes 0, while a missing latitude or longitude becomes NaN from the
        // one-argument optDouble.
        this.timeZoneOffset = dictionary.optDouble("timeZoneOffset", 0);
        this.latitude = dictionary.optDouble("latitude");
        this.longitude = dictionary.optDouble("longitude");
    }

    public NotificareDevice(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareDevice.class.getClassLoader());

        this.deviceId = bundle.getString(DEVICE_ID_KEY);
        this.userId = bundle.getString(USER_ID_KEY);
        this.userName = bundle.getString(USER_NAME_KEY);
        this.osVersion = bundle.getString(OS_VERSION_KEY);
        this.appVersion = bundle.getString(APP_VERSION_KEY);
        this.sdkVersion = bundle.getString(SDK_VERSION_KEY);
        this.deviceString = bundle.getString(DEVICE_STRING_KEY);
        // An absent offset reads as 0, matching the JSON default; absent coordinates read as NaN
        // because writeToParcel skips NaN coordinates.
        this.timeZoneOffset = bundle.getDouble(TIME_ZONE_OFFSET_KEY);
        this.latitude = bundle.getDouble(LATITUDE_KEY, Double.NaN);
        this.longitude = bundle.getDouble(LONGITUDE_KEY, Double.NaN);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getDeviceString() {
        return deviceString;
    }

    public void setDeviceString(String deviceString) {
        this.deviceString = deviceString;
    }

    public double getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(double timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Writes the same camel-case keys the JSON constructor reads, so the result can be parsed back
     * into the same field values. Putting a null userID or userName removes that key instead of
     * storing JSON null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceID", this.getDeviceId());
        jsonObject.put("userID", this.getUserId());
        jsonObject.put("userName", this.getUserName());
        jsonObject.put("osVersion", getOsVersion());
        jsonObject.put("appVersion", getAppVersion());
        jsonObject.put("sdkVersion", getSdkVersion());
        jsonObject.put("deviceString", getDeviceString());
        jsonObject.put("timeZoneOffset", getTimeZoneOffset());

        // Double.compare treats NaN as equal to itself, so this is 0 only for an unset coordinate;
        // a plain != comparison would never detect NaN.
        if (Double.compare(Double.NaN, this.getLatitude()) != 0) {
            jsonObject.put("latitude", this.getLatitude());
        }

        if (Double.compare(Double.NaN, this.getLongitude()) != 0) {
            jsonObject.put("longitude", this.getLongitude());
        }

        return jsonObject;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();

        bundle.putString(DEVICE_ID_KEY, this.getDeviceId());
        bundle.putString(USER_ID_KEY, this.getUserId());
        bundle.putString(USER_NAME_KEY, this.getUserName());
        bundle.putString(OS_VERSION_KEY, this.getOsVersion());
        bundle.putString(APP_VERSION_KEY, this.getAppVersion());
        bundle.putString(SDK_VERSION_KEY, this.getSdkVersion());
        bundle.putString(DEVICE_STRING_KEY, this.getDeviceString());
        bundle.putDouble(TIME_ZONE_OFFSET_KEY, this.getTimeZoneOffset());

        // The literal key matches LATITUDE_KEY, and skipping NaN here is why the Parcel
        // constructor must default missing coordinates to NaN.
        if (Double.compare(Double.NaN, this.getLatitude()) != 0) {
            bundle.putDouble("latitude", this.getLatitude());
        }

        if (Double.compare(Double.NaN, this.getLongitude()) != 0) {
            bundle.putDouble("longitude", this.getLongitude());
        }

        dest.writeBundle(bundle);
    }

    /**
     * Rebuilds devices from parcels through the Parcel constructor, which reads the Bundle written
     * by writeToParcel.
     */
    public static Parcelable.Creator<NotificareDevice> CREATOR = new Parcelable.Creator<NotificareDevice>() {
        public NotificareDevice[] newArray(int size) {
            return new NotificareDevice[size];
        }

        public NotificareDevice createFromParcel(Parcel source) {
            return new NotificareDevice(source);
        }
    };

    @Override
    public String toString() {
        // Shows only the device ID, not any of the other fields.
        return this.getDeviceId();
    }

}
