/*
 * Pairs a notification with a Boolean status and a timestamp as one inbox entry that can travel in
 * an Android Parcel. The constructors never leave the timestamp null. Equality and hashing follow
 * the wrapped notification only, so two entries for the same notification match whatever their
 * status or time.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class NotificareInboxItem implements Parcelable {

    private final static String TAG = NotificareInboxItem.class.getSimpleName();

    private static String NOTIFICATION_KEY = "notification";
    private static String STATUS_KEY = "status";
    private static String TIMESTAMP_KEY = "timestamp";

    private NotificareNotification notification;
    private Boolean status;
    private Date timestamp;

    public NotificareInboxItem(NotificareNotification notification, Boolean status) {
        this(notification, status, null);
    }

    /**
     * A null timestamp is replaced by the current time, which the two-argument constructor always
     * relies on.
     */
    public NotificareInboxItem(NotificareNotification notification, Boolean status, Date timestamp) {
        this.notification = notification;
        this.status = status;

        if (timestamp != null) {
            this.timestamp = timestamp;
        } else {
            this.timestamp = new Date();
        }
    }

    /**
     * The notification is restored through its own Parcelable support, and the timestamp is
     * rebuilt from the epoch milliseconds written by writeToParcel.
     */
    public NotificareInboxItem(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareInboxItem.class.getClassLoader());
        this.notification = bundle.getParcelable(NOTIFICATION_KEY);
        this.status = bundle.getBoolean(STATUS_KEY);
        this.timestamp = new Date(bundle.getLong(TIMESTAMP_KEY));
    }

    public NotificareNotification getNotification() {
        return notification;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(NOTIFICATION_KEY, this.getNotification());
        bundle.putBoolean(STATUS_KEY, this.getStatus());
        // Stored as milliseconds since the epoch so the Date can be rebuilt without any string
        // formatting.
        bundle.putLong(TIMESTAMP_KEY, timestamp.getTime());
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<NotificareInboxItem> CREATOR = new Parcelable.Creator<NotificareInboxItem>() {
        public NotificareInboxItem[] newArray(int size) {
            return new NotificareInboxItem[size];
        }

        public NotificareInboxItem createFromParcel(Parcel source) {
            return new NotificareInboxItem(source);
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NotificareInboxItem) {
            NotificareInboxItem other = (NotificareInboxItem) o;
            return this.notification.equals(other.notification);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (notification == null) ? 0 : notification.hashCode();
    }
}
