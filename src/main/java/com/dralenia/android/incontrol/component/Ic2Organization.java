/*
 * Holds an organization's id, name, status and primary flag, and carries them through a Parcel:
 * four values written and read back in the same order. Its natural order is by name, and null
 * names come first.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;

public class Ic2Organization implements Parcelable, Comparable<Ic2Organization> {
    private String id;
    private String name;
    private String status;

    private boolean isPrimary;

    public Ic2Organization(String id, String name, String status, boolean isPrimary) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.isPrimary = isPrimary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(status);
        // The flag is written as one byte, 1 or 0. Reading treats any nonzero byte as true.
        dest.writeByte((byte) (isPrimary ? 1 : 0));
    }

    public static final Creator<Ic2Organization> CREATOR = new Creator<Ic2Organization>() {
        @Override
        public Ic2Organization createFromParcel(Parcel in) {
            return new Ic2Organization(in);
        }

        @Override
        public Ic2Organization[] newArray(int size) {
            return new Ic2Organization[size];
        }
    };

    /**
     * Reads id, name, status and then the flag, matching the order in writeToParcel.
     */
    protected Ic2Organization(Parcel in) {
        id = in.readString();
        name = in.readString();
        status = in.readString();
        isPrimary = in.readByte() != 0;
    }

    @Override
    public int compareTo(Ic2Organization o) {
        // A null name sorts before any real name, and two null names compare as equal.
        if (name == null) {
            return (o.name == null) ? 0 : -1;
        }
        if (o.name == null) {
            return 1;
        }
        // Case matters here, unlike in Ic2Group's comparators: "Zeta" sorts before "alpha" because
        // uppercase letters have lower character codes.
        return name.compareTo(o.name);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public boolean isPrimary() {
        return isPrimary;
    }
}
