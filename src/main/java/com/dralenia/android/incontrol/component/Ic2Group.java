/*
 * Holds one group's counts of online and offline devices and clients, its type, location details
 * and two flags, and moves it between Android components through a Parcel. writeToParcel and the
 * Parcel constructor must keep the same field order, because the Parcel stores values with no
 * names. The two nested comparators order groups by name without regard to case, ascending or
 * descending, and Ic2GroupList.sort picks between them. equals compares every field while hashCode
 * uses only id, so equal groups always share a hash.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class Ic2Group implements Parcelable {
    static class NameComparator implements Comparator<Ic2Group> {
        @Override
        public int compare(Ic2Group first, Ic2Group second) {
            // Case is ignored, so "alpha" sorts before "Beta". Both names must be non-null.
            return first.getName().compareToIgnoreCase(second.getName());
        }
    }

    static class NameComparatorReversed implements Comparator<Ic2Group> {
        @Override
        public int compare(Ic2Group first, Ic2Group second) {
            // The arguments are swapped, which gives the reverse of NameComparator: "Beta" comes
            // before "alpha".
            return second.getName().compareToIgnoreCase(first.getName());
        }
    }

    private int id;
    private String name;
    private int deviceOnlineCount;
    private int deviceOfflineCount;
    private int clientCount;

    private String groupType;

    private String timezone; // timezone id
    private String country;
    private String address;
    private double longitude;
    private double latitude;

    /**
     * This is final and has no setter, so it is fixed once the group is built, unlike isFavorite.
     */
    private final boolean isSuspendConfigUpdate;
    private boolean isFavorite;

    /**
     * isFavorite comes before isSuspendConfigUpdate here, the same order the parcel uses for the
     * two flags.
     */
    public Ic2Group(int id, String name, int deviceOnlineCount, int deviceOfflineCount,
            int clientCount, String groupType, String timezone, String country, String address,
            double longitude, double latitude, boolean isFavorite, boolean isSuspendConfigUpdate) {
        this.id = id;
        this.name = name;
        this.deviceOnlineCount = deviceOnlineCount;
        this.deviceOfflineCount = deviceOfflineCount;
        this.clientCount = clientCount;

        this.groupType = groupType;

        this.timezone = timezone;
        this.country = country;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;

        this.isFavorite = isFavorite;
        this.isSuspendConfigUpdate = isSuspendConfigUpdate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order is the parcel format. The Parcel constructor reads the values back in
        // exactly this sequence, so adding or moving a field means changing both in step.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeInt(deviceOnlineCount);
        parcel.writeInt(deviceOfflineCount);
        parcel.writeInt(clientCount);
        parcel.writeString(groupType);

        parcel.writeString(timezone);
        parcel.writeString(country);
        parcel.writeString(address);
        parcel.writeDouble(longitude);
        parcel.writeDouble(latitude);

        // Each flag is written as one byte, 1 for true and 0 for false. On reading, any nonzero
        // byte counts as true.
        parcel.writeByte((byte) (isFavorite ? 1 : 0));
        parcel.writeByte((byte) (isSuspendConfigUpdate ? 1 : 0));
    }

    public static final Creator<Ic2Group> CREATOR = new Creator<Ic2Group>() {
        @Override
        public Ic2Group createFromParcel(Parcel parcel) {
            return new Ic2Group(parcel);
        }

        @Override
        public Ic2Group[] newArray(int i) {
            return new Ic2Group[i];
        }
    };

    /**
     * CREATOR calls this to rebuild a group from a parcel written by writeToParcel.
     */
    protected Ic2Group(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        deviceOnlineCount = parcel.readInt();
        deviceOfflineCount = parcel.readInt();
        clientCount = parcel.readInt();
        groupType = parcel.readString();

        timezone = parcel.readString();
        country = parcel.readString();
        address = parcel.readString();
        longitude = parcel.readDouble();
        latitude = parcel.readDouble();

        isFavorite = parcel.readByte() != 0;
        isSuspendConfigUpdate = parcel.readByte() != 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Ic2Group)) {
            return false;
        }
        Ic2Group another = (Ic2Group) obj;
        // name and timezone call equals on the other group's value, so those fields must be
        // non-null there. The other strings go through Util.stringEquals. Coordinates match only
        // when exactly equal.
        return another.id == id
               && another.name.equals(name)
               && another.deviceOnlineCount == deviceOnlineCount
               && another.deviceOfflineCount == deviceOfflineCount
               && another.clientCount == clientCount
               && Util.stringEquals(another.groupType, groupType)
               && another.timezone.equals(timezone)
               && Util.stringEquals(another.country, country)
               && Util.stringEquals(another.address, address)
               && another.longitude == longitude
               && another.latitude == latitude
               && another.isFavorite == isFavorite
               && another.isSuspendConfigUpdate == isSuspendConfigUpdate;
    }

    @Override
    public int hashCode() {
        // Equal groups share an id, so a hash on id alone agrees with equals.
        return id;
    }

    public boolean matches(String searchKeyword) {
        // Currently only Group's name is used for keyword matching.
        String keyword = searchKeyword.toLowerCase();
        // Example: the keyword "NET" matches the name "Main Network". An empty keyword matches
        // every group. The keyword and the name must both be non-null.
        return name.toLowerCase().contains(keyword);
    }

    public int getId() {
        return id;
    }

    /**
     * The id drives hashCode and the lookups by id in Ic2GroupList, so changing it while the group
     * is in a list or hash set moves where it is found.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getDeviceOnlineCount() {
        return deviceOnlineCount;
    }

    public int getDeviceOfflineCount() {
        return deviceOfflineCount;
    }

    public int getClientCount() {
        return clientCount;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getCountry() {
        return country;
    }

    public String getAddress() {
        return address;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isSuspendConfigUpdate() {
        return isSuspendConfigUpdate;
    }
}
