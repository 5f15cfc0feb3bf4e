/*
 * Holds one LAN interface's id, IP, netmask and name, together with a prefix length that is worked
 * out from the netmask when the interface is built. The fields are final, so an instance never
 * changes after construction. The class can be parcelled: writeToParcel and the Parcel constructor
 * handle the same five values in the same order.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;

public class Ic2LanInterface implements Parcelable {
    private final int id;
    private final String ip;
    private final String netmask;
    private final int prefixLength;
    private final String name;

    public Ic2LanInterface(int id, String ip, String netmask, String name) {
        this.id = id;
        this.ip = ip;
        this.netmask = netmask;
        // The prefix length is computed once, here. The Parcel constructor reads the stored value
        // back instead of converting the netmask again.
        this.prefixLength = Util.netmaskToPrefixLength(netmask);
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the reads in the Parcel constructor.
        parcel.writeInt(id);
        parcel.writeString(ip);
        parcel.writeString(netmask);
        // The prefix length is written even though it comes from the netmask, so reading restores
        // it without calling Util again.
        parcel.writeInt(prefixLength);

        parcel.writeString(name);
    }

    public static final Parcelable.Creator<Ic2LanInterface> CREATOR = new Parcelable.Creator<Ic2LanInterface>() {
        @Override
        public Ic2LanInterface createFromParcel(Parcel parcel) {
            return new Ic2LanInterface(parcel);
        }

        @Override
        public Ic2LanInterface[] newArray(int size) {
            return new Ic2LanInterface[size];
        }
    };

    protected Ic2LanInterface(Parcel parcel) {
        id = parcel.readInt();
        ip = parcel.readString();
        netmask = parcel.readString();
        prefixLength = parcel.readInt();

        name = parcel.readString();
    }

    public int getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Only the prefix length is exposed. No getter returns the netmask string.
     */
    public int getPrefixLength() {
        return prefixLength;
    }

    public String getName() {
        return name;
    }
}
