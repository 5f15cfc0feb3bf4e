/*
 * Serves as the base for timestamped events tied to one device, carrying the date, its display
 * string, the device's serial, name and id, and an event-type key. writeToParcel and the Parcel
 * constructor share one field order. A subclass that adds fields must write them after
 * super.writeToParcel and read them after the Parcel super constructor so that positions stay
 * aligned. isFilteredIn combines the subclass's keyword check with a set of hidden keys.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;

public abstract class Ic2Event implements Parcelable {

    protected final Date date;
    protected final String dateString;
    protected final String sn;
    protected final String deviceName;
    protected final int deviceId;
    protected final String key;

    // Note: subclass must also define a exported public static final Parcelable.Creator
    protected Ic2Event(Date date, String dateString, String sn, String deviceName,
                       int deviceId, String key) {
        this.date = date;
        this.dateString = dateString;
        this.sn = sn;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.key = key;
    }

    public abstract boolean hasKeyword(String keyword);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // date must be non-null here; it goes out as epoch milliseconds.
        out.writeLong(this.date.getTime());
        out.writeString(this.dateString);
        out.writeString(this.sn);
        out.writeString(this.deviceName);
        out.writeInt(this.deviceId);
        out.writeString(this.key);
    }

    protected Ic2Event(Parcel in) {
        this.date = new Date(in.readLong());
        // dateString and key are required on read, so a null written for either fails here with a
        // NullPointerException; sn and deviceName may be null.
        this.dateString = Objects.requireNonNull(in.readString());
        this.sn = in.readString();
        this.deviceName = in.readString();
        this.deviceId = in.readInt();
        this.key = Objects.requireNonNull(in.readString());
    }

    public Date getDate() {
        return date;
    }

    public String getDateString() {
        return dateString;
    }

    public String getKey() {
        return key;
    }

    public String getSN() {
        return sn;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * A null keyword or a null hiddenKeys skips that test. For example, a null keyword with
     * hiddenKeys {"x"} keeps every event except those whose key is "x".
     */
    public boolean isFilteredIn(String keyword, HashSet<String> hiddenKeys) {

        return  (keyword == null || hasKeyword(keyword)) &&
                (hiddenKeys == null || !hiddenKeys.contains(key));
    }

}
