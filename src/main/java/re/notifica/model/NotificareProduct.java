/*
 * Holds one purchasable product read from a JSON object: its identifier, name, type, date and
 * whether it is listed in the Google Play store. It also carries the product across processes in a
 * Parcel. The JSON constructor, writeToParcel and the Parcel constructor share one thread-local
 * formatter, so a date written to a parcel as text is parsed back with the same pattern. Billing
 * details are neither read from JSON nor parcelled; they are attached afterwards through
 * setSkuDetails. Equality and hashing use the identifier alone.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.billing.SkuDetails;
import re.notifica.util.Log;

public class NotificareProduct implements Parcelable {

    private static String TAG = NotificareProduct.class.getSimpleName();
    /**
     * The pattern has a literal 'Z' and no zone field, so the formatter is set to UTC. SimpleDateFormat
     * is not thread-safe, so each thread gets its own.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter;
        }
    };

    private static String IDENTIFIER_KEY = "identifier";
    private static String NAME_KEY = "name";
    private static String TYPE_KEY = "type";
    private static String DATE_KEY = "date";
    private static String GOOGLE_PLAY_KEY = "google_play";

    /**
     * Exact, case-sensitive store name that marks a product as available on Google Play, matched
     * against each entry of the stores array in the JSON constructor.
     */
    private static String GOOGLE_PLAY_STORE_IDENTIFIER = "GooglePlay";

    public static String TYPE_CONSUMABLE = "consumable";
    public static String TYPE_ONETIME = "onetime";
    public static String TYPE_SUBSCRIPTION = "subscription";

    private String identifier;
    private String name;
    private String type;
    private Date date;
    private Boolean googlePlay;

    /**
     * Stays null until setSkuDetails is called, because neither the JSON nor the parcel path fills
     * it, and writeToParcel does not store it.
     */
    private SkuDetails skuDetails;

    /**
     * Identifier, name and type must be present and non-null, and a stores array must exist, or a
     * JSONException is thrown.
     */
    public NotificareProduct(JSONObject json) throws JSONException {

        if (json.isNull("identifier") || json.isNull("name") || json.isNull("type")) {
            throw new JSONException("invalid product json values");
        }

        this.identifier = json.getString("identifier");
        this.name = json.getString("name");
        this.type = json.getString("type");

        // optString yields an empty string for a missing date, and that fails to parse, so a
        // missing or malformed date becomes the time of construction instead of an error.
        try {
            this.date = dateFormatter.get().parse(json.optString("date"));
        } catch (ParseException e) {
            this.date = new Date();
        }

        // Starts false and becomes true if any entry in stores equals the Google Play store name;
        // for example ["AppStore","GooglePlay"] gives true, while an empty array leaves it false.
        this.googlePlay = false;
        JSONArray storesJSON = json.getJSONArray("stores");
        for (int i = 0; i < storesJSON.length(); i++) {
            if (storesJSON.getString(i).equals(GOOGLE_PLAY_STORE_IDENTIFIER)) googlePlay = true;
        }

    }

    public NotificareProduct(Parcel parcel) {
        // The Bundle keys are snake_case and differ from the JSON keys, so this constructor reads
        // only what writeToParcel wrote.
        Bundle bundle = parcel.readBundle(NotificareProduct.class.getClassLoader());
        this.identifier = bundle.getString(IDENTIFIER_KEY);
        this.name = bundle.getString(NAME_KEY);
        this.type = bundle.getString(TYPE_KEY);
        try {
            // The date travels as text in the formatter's UTC pattern; a failed parse is logged
            // and replaced by the current time, as on the JSON path.
            this.date = dateFormatter.get().parse(bundle.getString(DATE_KEY));
        } catch (ParseException e) {
            Log.e(TAG, "error parsing date", e);
            this.date = new Date();
        }
        this.googlePlay = bundle.getBoolean(GOOGLE_PLAY_KEY);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public Boolean isGooglePlay() {
        return googlePlay;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("identifier", getIdentifier());
        ret.put("name", getName());
        ret.put("type", getType());
        ret.put("date", getDate());
        ret.put("googlePlay", isGooglePlay());
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(IDENTIFIER_KEY, getIdentifier());
        bundle.putString(NAME_KEY, getName());
        bundle.putString(TYPE_KEY, getType());
        // Formatting with milliseconds in UTC lets the Parcel constructor parse back the same
        // instant down to the millisecond.
        bundle.putString(DATE_KEY, dateFormatter.get().format(getDate()));
        bundle.putBoolean(GOOGLE_PLAY_KEY, isGooglePlay());
        parcel.writeBundle(bundle);
    }

    public static Parcelable.Creator<NotificareProduct> CREATOR = new Parcelable.Creator<NotificareProduct>() {

        public NotificareProduct[] newArray(int size) {
            return new NotificareProduct[size];
        }

        public NotificareProduct createFromParcel(Parcel parcel) {
            return new NotificareProduct(parcel);
        }

    };

    /**
     * Two products are equal when their identifiers match, whatever their other fields hold;
     * hashCode uses the same field, so the two stay consistent for sets and map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NotificareProduct) {
            NotificareProduct other = (NotificareProduct) o;
            return identifier.equals(other.identifier);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

}
