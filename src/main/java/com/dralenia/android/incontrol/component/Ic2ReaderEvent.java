/*
 * A card reader event built on Ic2Event that adds a card id and a user. The parent's key field
 * holds the status text, which is turned into a Status value both when the event is built and when
 * it is read from a parcel. The parcel holds the parent's fields followed by the two strings.
 * keyword search looks at the card id, the user and the status text.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Ic2ReaderEvent extends Ic2Event implements Parcelable {
    public enum Status {
        GRANTED, DENIED, UNKNOWN
    }

    private final String cardId;
    private final String user;

    private final Status status;

    public Ic2ReaderEvent(Date date, String dateString, String deviceSerial, String deviceName, int deviceId, String key,
            String cardId, String user) {
        super(date, dateString, deviceSerial, deviceName, deviceId, key);
        this.cardId = cardId;
        this.user = user;
        // The status comes from the key passed to the parent, so it is set at construction and not
        // passed in.
        this.status = parseStatus(key);
    }

    private static Status parseStatus(String str) {
        // Case is ignored: "Granted" gives GRANTED. null and any other text give UNKNOWN.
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
        // Parent fields come first, then cardId and user, matching the Parcel constructor. status
        // is not written.
        super.writeToParcel(dest, flags);
        dest.writeString(cardId);
        dest.writeString(user);
    }

    public String getStatusString() {
        // Returns the raw text that status was parsed from.
        return key;
    }

    public Status getStatus() {
        return status;
    }

    public String getCardId() {
        return cardId;
    }

    public String getUser() {
        return user;
    }

    protected Ic2ReaderEvent(Parcel in) {
        // Reads the parent's fields first, then cardId and user, the order writeToParcel uses.
        super(in);
        cardId = in.readString();
        user = in.readString();
        // The status is rebuilt from key with the same parsing used at construction.
        status = parseStatus(getStatusString());
    }

    /**
     * The creator is typed for Ic2Event, so what it returns must be cast to reach the
     * reader-specific getters.
     */
    public static final Parcelable.Creator<Ic2Event> CREATOR = new Parcelable.Creator<Ic2Event>() {
        public Ic2Event createFromParcel(Parcel in) {
            return new Ic2ReaderEvent(in);
        }

        public Ic2Event[] newArray(int size) {
            // Returns an Ic2ReaderEvent array typed as Ic2Event[].
            return new Ic2ReaderEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean hasKeyword(String text) {
        // Matches card id, user or status text, ignoring case. text and key must be non-null.
        String keyword = text.toLowerCase();
        // Example: the text "ali" matches the user "Alice", and "DEN" matches the status text
        // "denied".
        return (cardId != null && cardId.toLowerCase().contains(keyword))
               || (user != null && user.toLowerCase().contains(keyword))
               || key.toLowerCase().contains(keyword);
    }
}
