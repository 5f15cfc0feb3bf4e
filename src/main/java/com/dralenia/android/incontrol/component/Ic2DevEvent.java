/*
 * Device event that adds a trimmed detail text to the base Ic2Event data and includes it in
 * keyword search. Parcelling writes the base fields first and then the detail, and the parcel
 * constructor reads them back in that same order. getEventType exposes the inherited key.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * IC2 API data class
 */
public class Ic2DevEvent extends Ic2Event implements Parcelable {

    private final String detail;

    public Ic2DevEvent(Date date, String dateString,
                       String sn, String deviceName, int deviceId, String key,
                       String detail) {
        super(date, dateString, sn, deviceName, deviceId, key);
        // detail must be non-null because trim is called on it; the stored text has no surrounding
        // whitespace.
        this.detail = detail.trim();
    }

    protected Ic2DevEvent(Parcel in) {
        super(in);
        detail = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(detail);
    }

    /**
     * Typed as a Creator of the base Ic2Event but always builds Ic2DevEvent instances and arrays.
     */
    public static final Parcelable.Creator<Ic2Event> CREATOR = new Parcelable.Creator<Ic2Event>() {
        @Override
        public Ic2Event createFromParcel(Parcel in) {
            return new Ic2DevEvent(in);
        }

        @Override
        public Ic2Event[] newArray(int size) {
            return new Ic2DevEvent[size];
        }
    };

    public String getEventType() {
        return key;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public boolean hasKeyword(String keyword) {
        // Both sides are lowercased, so the match is a case-insensitive substring test on the
        // detail or the key.
        keyword = keyword.toLowerCase();
        return detail.toLowerCase().contains(keyword)
                || key.toLowerCase().contains(keyword);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
