/*
 * Represents a push notification and converts it between JSON and an Android Parcel that carries a
 * Bundle. The JSON constructor builds every list and map even when the input lacks them, and hands
 * each content and action entry to NotificareContent and NotificareAction. In both forms the time
 * travels as a UTC string through the shared per-thread formatter. Identity is the notification ID
 * alone, which NotificareInboxItem relies on for its own equality.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.Log;

public class NotificareNotification implements Parcelable {

	private static String TAG = NotificareNotification.class.getSimpleName();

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

    /**
     * Bundle keys for the Parcel form; the JSON form uses different names, notably _id for the ID.
     */
    private static String NOTIFICATION_ID_KEY = "notificationId";
    private static String TIME_KEY = "time";
    private static String TYPE_KEY = "type";
    private static String TAGS_KEY = "tags";
    private static String SEGMENTS_KEY = "segments";
    private static String MESSAGE_KEY = "message";
    private static String SOUND_KEY = "sound";
    private static String EXTRA_KEY = "extra";
    private static String ACTION_CATEGORY_KEY = "actionCategory";
    private static String CONTENT_KEY = "content";
    private static String ACTIONS_KEY = "actions";

    private String notificationId;
    private Date time;
    private String type;
    private ArrayList<String> tags;
    private ArrayList<String> segments;
    private String message;
    private String sound;
    private HashMap<String, String> extra;
    private String actionCategory;
    private ArrayList<NotificareContent> content;
    private ArrayList<NotificareAction> actions;

    /**
     * Type names compared against the type field; TYPE_ALERT is the default when the JSON gives no
     * type.
     */
    public static String TYPE_ALERT  = "re.notifica.notification.Alert";
    public static String TYPE_WEBVIEW  = "re.notifica.notification.WebView";
    public static String TYPE_URL  = "re.notifica.notification.URL";
    public static String TYPE_IMAGE  = "re.notifica.notification.Image";
    public static String TYPE_VIDEO  = "re.notifica.notification.Video";
    public static String TYPE_MAP  = "re.notifica.notification.Map";
    public static String TYPE_RATE  = "re.notifica.notification.Rate";
    public static String TYPE_FORM  = "re.notifica.notification.Form";
    public static String TYPE_PASSBOOK  = "re.notifica.notification.Passbook";

    /**
     * Only _id is required: without it the object is rejected, while every other field falls back
     * to a default.
     */
    public NotificareNotification(JSONObject dictionary) throws JSONException {
        if (dictionary.isNull("_id")) {
            throw new JSONException("invalid notification json value");
        }

        this.notificationId = dictionary.getString("_id");

        try {
            // A missing or malformed time fails to parse; it is logged and replaced by the current
            // moment rather than rejecting the notification.
            this.time = dateFormatter.get().parse(dictionary.optString("time"));
        } catch (ParseException e) {
            Log.e(TAG, "error parsing date from JSON", e);
            this.time = new Date();
        }

        this.type = dictionary.optString("type", TYPE_ALERT);

        // Lists and the extras map are always created, so they are empty, never null, when the
        // JSON lacks them.
        this.tags = new ArrayList<String>();
        JSONArray tagsItems = dictionary.optJSONArray("tags");
        if (tagsItems != null) {
            for (int i = 0; i < tagsItems.length(); i += 1) {
                this.tags.add(tagsItems.getString(i));
            }
        }

        this.segments = new ArrayList<String>();
        JSONArray segmentsItems = dictionary.optJSONArray("segments");
        if (segmentsItems != null) {
            for (int i = 0; i < segmentsItems.length(); i += 1) {
                this.segments.add(segmentsItems.getString(i));
            }
        }

        // message, sound and actionCategory become empty strings when absent, because optString
        // without a default returns an empty string.
        this.message = dictionary.optString("message");
        this.sound = dictionary.optString("sound");

        this.extra = new HashMap<String, String>();
        JSONObject extraItems = dictionary.optJSONObject("extra");
        if (extraItems != null) {
            Iterator<String> keys = extraItems.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                this.extra.put(key, extraItems.getString(key));
            }
        }

        this.actionCategory = dictionary.optString("actionCategory");

        this.content = new ArrayList<NotificareContent>();
        JSONArray contentItems = dictionary.optJSONArray("content");
        if (contentItems != null) {
            for (int i = 0; i < contentItems.length(); i += 1) {
                // Each entry must be a JSON object; a malformed content or action entry throws and
                // aborts the whole constructor.
                this.content.add(new NotificareContent(contentItems.getJSONObject(i)));
            }
        }

        this.actions = new ArrayList<NotificareAction>();
        JSONArray actionsItems = dictionary.optJSONArray("actions");
        if (actionsItems != null) {
            for (int i = 0; i < actionsItems.length(); i += 1) {
                this.actions.add(new NotificareAction(actionsItems.getJSONObject(i)));
            }
        }
    }

    /**
     * Reads the Bundle written by writeToParcel; the time is parsed back with the same UTC
     * pattern, so a Parcel round trip keeps it to the millisecond.
     */
    public NotificareNotification(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareNotification.class.getClassLoader());

        this.notificationId = bundle.getString(NOTIFICATION_ID_KEY);

        try {
            this.time = dateFormatter.get().parse(bundle.getString(TIME_KEY));
        } catch (ParseException e) {
            Log.e(TAG, "error parsing date", e);
            time = new Date();
        }

        this.type = bundle.getString(TYPE_KEY);

        this.tags = bundle.getStringArrayList(TAGS_KEY);
        this.segments = bundle.getStringArrayList(SEGMENTS_KEY);

        this.message = bundle.getString(MESSAGE_KEY);
        this.sound = bundle.getString(SOUND_KEY);

        // Extras were flattened into a nested Bundle of strings and are copied back into a fresh
        // HashMap.
        this.extra = new HashMap<String, String>();
        Bundle extraBundle = bundle.getBundle(EXTRA_KEY);
        Iterator<String> iterator = extraBundle.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            this.extra.put(key, extraBundle.getString(key));
        }

        this.actionCategory = bundle.getString(ACTION_CATEGORY_KEY);

        // Content and actions are restored through their own Parcelable creators, using the class
        // loader given when the Bundle was read.
        this.content = bundle.getParcelableArrayList(CONTENT_KEY);
        this.actions = bundle.getParcelableArrayList(ACTIONS_KEY);
    }

    public String getNotificationId() {
        return notificationId;
    }

    public Date getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public ArrayList<String> getSegments() {
        return segments;
    }

    public String getMessage() {
        return message;
    }

    public String getSound() {
        return sound;
    }

    public HashMap<String, String> getExtra() {
        return extra;
    }

    public String getActionCategory() {
        return actionCategory;
    }

    public ArrayList<NotificareContent> getContent() {
        return content;
    }

    /**
     * Filters the content by exact, case-sensitive type match and returns a new list, empty when
     * nothing matches; the stored list is not changed.
     */
    public ArrayList<NotificareContent> getContent(String type) {
        ArrayList<NotificareContent> result = new ArrayList<NotificareContent>();
        for (NotificareContent notificareContent : content) {
            if (notificareContent.getType().equals(type)) {
                result.add(notificareContent);
            }
        }
        return result;
    }

    public ArrayList<NotificareAction> getActions() {
        return actions;
    }

    /**
     * The ID goes out under both _id, the key the JSON constructor requires, and notificationId.
     * Tags, segments and extras are copied into new JSON containers, and each content item and
     * action serialises itself.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("_id", getNotificationId());
        jsonObject.put("notificationId", getNotificationId());
        // Formatted with the same UTC pattern the constructor parses, so the time survives a JSON
        // round trip.
        jsonObject.put("time", dateFormatter.get().format(getTime()));
        jsonObject.put("type", getType());
        jsonObject.put("tags", new JSONArray(getTags()));
        jsonObject.put("segments", new JSONArray(getSegments()));
        jsonObject.put("message", getMessage());
        jsonObject.put("sound", getSound());
        jsonObject.put("extra", new JSONObject(getExtra()));
        jsonObject.put("actionCategory", getActionCategory());

        JSONArray jsonArrayContent = new JSONArray();
        for (NotificareContent content : getContent()) {
            jsonArrayContent.put(content.toJSONObject());
        }
        jsonObject.put("content", jsonArrayContent);

        JSONArray jsonArrayActions = new JSONArray();
        for (NotificareAction action : getActions()) {
            jsonArrayActions.put(action.toJSONObject());
        }
        jsonObject.put("actions", jsonArrayActions);

        return jsonObject;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors the Parcel constructor: every key written here is read there under the same
     * constant.
     */
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();

        bundle.putString(NOTIFICATION_ID_KEY, this.getNotificationId());
        bundle.putString(TIME_KEY, dateFormatter.get().format(this.getTime()));
        bundle.putString(TYPE_KEY, this.getType());
        bundle.putStringArrayList(TAGS_KEY, this.tags);
        bundle.putStringArrayList(SEGMENTS_KEY, this.segments);
        bundle.putString(MESSAGE_KEY, this.getMessage());
        bundle.putString(SOUND_KEY, this.getSound());

        // Extras go into a nested Bundle with one string entry per key, which the Parcel
        // constructor walks back into a map.
        Bundle extraBundle = new Bundle();
        Iterator<String> iterator = this.getExtra().keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            extraBundle.putString(key, this.getExtra().get(key));
        }
        bundle.putBundle(EXTRA_KEY, extraBundle);

        bundle.putString(ACTION_CATEGORY_KEY, this.getActionCategory());

        bundle.putParcelableArrayList(CONTENT_KEY, this.getContent());
        bundle.putParcelableArrayList(ACTIONS_KEY, this.getActions());

        dest.writeBundle(bundle);
    }

    /**
     * Used by Android to rebuild notifications, including those nested inside NotificareInboxItem
     * bundles.
     */
    public static final Parcelable.Creator<NotificareNotification> CREATOR = new Parcelable.Creator<NotificareNotification>() {
        public NotificareNotification[] newArray(int size) {
            return new NotificareNotification[size];
        }

        public NotificareNotification createFromParcel(Parcel source) {
            return new NotificareNotification(source);
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NotificareNotification) {
            NotificareNotification other = (NotificareNotification) o;
            return this.getNotificationId().equals(other.getNotificationId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getNotificationId().hashCode();
    }

}
