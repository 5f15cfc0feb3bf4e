package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Reader event whose inherited key holds the access result text. status is derived from that text.
 */
public class Ic2ReaderEvent extends Ic2Event implements Parcelable {
    public enum Status {
        GRANTED, DENIED, UNKNOWN
    }

    private final String cartId;
    private final String user;

    private final Status status;

    public Ic2ReaderEvent(Date date, String text, String deviceSerial, String deviceName, int level, String key,
            String cartId, String user) {
        super(date, text, deviceSerial, deviceName, level, key);
        this.cartId = cartId;
        this.user = user;
        this.status = parseStatus(key);
    }

    /**
     * Case-insensitive. null or any other text gives UNKNOWN.
     */
    private static Status parseStatus(String str) {
        if (str != null) {
            if (str.equalsIgnoreCase("granted")) {
                return Status.GRANTED;
            }
            if (str.equalsIgnoreCase("denied")) {
                return Status.DENIED;
            }
        }
        return Status.UNKNOWN;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields come first, then cartId and user, matching the Parcel constructor. status
        // is not written.
        super.writeToParcel(dest, flags);
        dest.writeString(cartId);
        dest.writeString(user);
    }

    public String getStatusString() {
        return key;
    }

    public Status getStatus() {
        return status;
    }

    public String getCartId() {
        return cartId;
    }

    public String getUser() {
        return user;
    }

    protected Ic2ReaderEvent(Parcel in) {
        super(in);
        cartId = in.readString();
        user = in.readString();
        // Recomputed from key after super(in) has restored it.
        status = parseStatus(getStatusString());
    }

    public static final Parcelable.Creator<Ic2Event> CREATOR = new Parcelable.Creator<Ic2Event>() {
        public Ic2Event createFromParcel(Parcel in) {
            return new Ic2ReaderEvent(in);
        }

        public Ic2Event[] newArray(int size) {
            return new Ic2ReaderEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean hasKeyword(String text) {
        // Matches cart id, user or status text, ignoring case. text and key must be non-null.
        String keyword = text.toLowerCase();
        return (cartId != null && cartId.toLowerCase().contains(keyword))
               || (user != null && user.toLowerCase().contains(keyword))
               || key.toLowerCase().contains(keyword);
    }
}
