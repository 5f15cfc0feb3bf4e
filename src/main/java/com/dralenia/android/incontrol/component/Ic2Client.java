/*
 * A network client record built from API data and updated in place as more rows for the same
 * client arrive. Constructors and the two update methods merge names, addresses, speeds and Wi-Fi
 * details, and each row's device description is filed into one of three device lists that
 * rebuildDeviceNameList flattens for keyword search. Negative speeds and a NEGATIVE_INFINITY
 * signal stand for unknown values, and later updates only fill or overwrite fields under stated
 * conditions. The record is Parcelable; the parcel constructor must read fields in exactly the
 * order writeToParcel writes them. Static compare helpers back the nested comparators that
 * Ic2ClientList uses to sort.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * IC2 API data class
 */
public class Ic2Client implements Parcelable {

    /**
     * Identity key that Ic2ClientList matches on, and the text returned by toString.
     */
    private final String id;
    private final String mac;

    /**
     * Parsed from the first accepted address only. It stays null when no address parsed, and such
     * clients sort as 4294967295 in IP order.
     */
    private InetAddress inetAddress;
    private String name;
    private String connectionType;
    private String status;
    /**
     * The first entry is the primary address that getIp returns and equals compares; later entries
     * are only added by updateIP.
     */
    private final ArrayList<String> ipArrayList = new ArrayList<>();
    /**
     * A negative value means unknown. getNetworkKbps then reports 0, and the detailed update only
     * replaces the speeds while both are still negative.
     */
    private int upKbps;
    private int downKbps;
    private String ssid;
    /**
     * NEGATIVE_INFINITY marks a client with no Wi-Fi reading; hasWiFi and the detailed update both
     * test against it.
     */
    private double signal;
    /**
     * Flattened search view of the three lists below, in the order balance, AP, others. It stays
     * null until a device is added or the object is read from a parcel.
     */
    private ArrayList<String> deviceNames = null;
    private ArrayList<String> deviceBalanceNameList;
    private ArrayList<String> deviceAPNameList;
    private ArrayList<String> deviceOthersNameList;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Ic2Client))
            return false;

        Ic2Client target = (Ic2Client) obj;
        // Only the primary address takes part, and status and the device lists are ignored, so two
        // clients that differ only in those fields are equal.
        String ip1 = target.ipArrayList.isEmpty() ? null : target.ipArrayList.get(0);
        String ip2 = ipArrayList.isEmpty() ? null : ipArrayList.get(0);
        return (target.id.equals(this.id))
                && (TextUtils.equals(target.mac, this.mac))
                && (TextUtils.equals(target.name, this.name))
                && (TextUtils.equals(target.connectionType, this.connectionType))
                && (TextUtils.equals(ip1, ip2))
                && (target.upKbps == this.upKbps)
                && (target.downKbps == this.downKbps)
                && (TextUtils.equals(target.ssid, this.ssid))
                && (target.signal == this.signal);
    }

    /**
     * Compares client name, if both unnamed, compares their ip address
     *
     * @return 0 if equals
     */
    static int compareName(Ic2Client c0, Ic2Client c1) {
        String n0 = c0.getName();
        String n1 = c1.getName();
        // The IP tie-break is used only when both names are null. Otherwise even a null name
        // against a real one goes to the string helper. With both addresses null, the MAC decides.
        if (n0 == null && n1 == null) {
            InetAddress ip0 = c0.getInetAddress();
            InetAddress ip1 = c1.getInetAddress();
            if (ip0 == null && ip1 == null) {
                return Util.stringCompareIgnoreCase(c0.getMac(), c1.getMac());
            } else {
                return compareIp(ip0, ip1);
            }
        }
        return Util.stringCompareIgnoreCase(n0, n1);
    }

    /**
     * @return an long number, 255.255.255.255 will return 4294967295
     */
    static long getLong(InetAddress addr) {
        if (addr != null) {
            byte[] bytes = addr.getAddress();
            if (addr.getAddress().length == 4) { // IPv4
                return ((bytes[0] & 0xFFL) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
            }
        }

        return 4294967295L;
    }

    /**
     * @return 0 if equals
     */
    static int compareIp(InetAddress a, InetAddress b) {
        return Long.compare(getLong(a), getLong(b));
    }

    public boolean matches(String keyword) {
        // keyword must be non-null. MAC, name and SSID are matched case-insensitively as
        // substrings, while the IP and device-name checks are handed the keyword unchanged.
        String needle = keyword.toLowerCase();
        return (mac != null && mac.toLowerCase().contains(needle))
                || (name != null && name.toLowerCase().contains(needle))
                || Util.stringArraySetContainsCaseSensitive(ipArrayList, keyword)
                || Util.stringArrayContains(deviceNames, keyword)
                || (ssid != null && ssid.toLowerCase().contains(needle));
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * Reads fields in the same order as writeToParcel. inetAddress is not parcelled and is
     * re-derived from the first address. An empty device list read back is stored as null, which
     * matches the unset state that addDevice tests for, and deviceNames is then rebuilt from the
     * three lists.
     */
    protected Ic2Client(Parcel in) {
        id = in.readString();
        mac = in.readString();
        name = in.readString();
        connectionType = in.readString();
        status = in.readString();
        in.readStringList(ipArrayList);
        if (!ipArrayList.isEmpty())
            inetAddress = Util.getInetAddressByName(ipArrayList.get(0));

        upKbps = in.readInt();
        downKbps = in.readInt();
        ssid = in.readString();
        signal = in.readDouble();
        deviceBalanceNameList = new ArrayList<>();
        in.readStringList(deviceBalanceNameList);
        if (deviceBalanceNameList.isEmpty()) deviceBalanceNameList = null;
        deviceAPNameList = new ArrayList<>();
        in.readStringList(deviceAPNameList);
        if (deviceAPNameList.isEmpty()) deviceAPNameList = null;
        deviceOthersNameList = new ArrayList<>();
        in.readStringList(deviceOthersNameList);
        if (deviceOthersNameList.isEmpty()) deviceOthersNameList = null;
        rebuildDeviceNameList();
    }

    @Deprecated
    public Ic2Client(String id, String mac, String name,
                     String connectionType, String status,
                     String ipString, int upKbps, int downKbps,
                     String deviceType, boolean hasWireless, int signalStrength, String deviceTag, String deviceName) {
        // Keeps empty strings for mac and name as given, unlike the newer constructor. It adds no
        // device and leaves the Wi-Fi fields at the no-Wi-Fi sentinel.
        this.id = id;
        this.mac = mac;
        this.name = name;
        this.connectionType = connectionType;
        this.status = status;
        inetAddress = Util.getInetAddressByName(ipString);
        if (inetAddress != null)
            ipArrayList.add(ipString);

        this.upKbps = upKbps;
        this.downKbps = downKbps;

        ssid = null;
        signal = Double.NEGATIVE_INFINITY;
    }

    public Ic2Client(String id, String mac, String name,
                     String deviceType, String deviceDescription,
                     String connectionType,
                     String status,
                     String ipString, int upKbps, int downKbps,
                     String ssid, double signal) {
        this.id = id;
        // Empty strings are turned into null so that compareName's both-unnamed branch and the
        // null checks in matches treat them as missing.
        this.mac = TextUtils.isEmpty(mac) ? null : mac;
        this.name = TextUtils.isEmpty(name) ? null : name;
        this.connectionType = connectionType;
        this.status = status;
        // The address is kept only if Util.getInetAddressByName returns non-null for it, which
        // keeps ipArrayList and inetAddress consistent.
        inetAddress = Util.getInetAddressByName(ipString);
        if (inetAddress != null)
            ipArrayList.add(ipString);

        this.upKbps = upKbps;
        this.downKbps = downKbps;

        this.ssid = ssid;
        this.signal = signal;

        addDevice(deviceType, deviceDescription);
    }

    private void addDevice(String deviceType, String deviceDescription) {
        // A row with an empty description adds nothing and leaves deviceNames untouched. For
        // example, an AP or AP2G type files the description under the AP list, and an unrecognised
        // type falls to the others list.
        if (deviceDescription != null && !deviceDescription.isEmpty()) {
            switch (Ic2Device.Type.parse(deviceType)) {
                case AP:
                case AP2G:
                    if (deviceAPNameList == null)
                        deviceAPNameList = new ArrayList<>();
                    deviceAPNameList.add(deviceDescription);
                    break;
                case BALANCE:
                    if (deviceBalanceNameList == null)
                        deviceBalanceNameList = new ArrayList<>();
                    deviceBalanceNameList.add(deviceDescription);
                    break;
                default:
                    if (deviceOthersNameList == null)
                        deviceOthersNameList = new ArrayList<>();
                    deviceOthersNameList.add(deviceDescription);
            }
            // Rebuilt on every addition so that matches and getDevices see the new description at
            // once. Duplicate descriptions are kept, not merged.
            rebuildDeviceNameList();
        }
    }

    /**
     * Combine all device names for searching
     */
    private void rebuildDeviceNameList() {
        // A fresh list is built each time, so the order is always balance, AP, others, regardless
        // of the order in which devices arrived.
        deviceNames = new ArrayList<>();
        if (deviceBalanceNameList != null) {
            deviceNames.addAll(deviceBalanceNameList);
        }
        if (deviceAPNameList != null) {
            deviceNames.addAll(deviceAPNameList);
        }
        if (deviceOthersNameList != null) {
            deviceNames.addAll(deviceOthersNameList);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format, and the parcel constructor reads it back field for
        // field. Adding or reordering a field means changing both places together.
        dest.writeString(id);
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(connectionType);
        dest.writeString(status);
        dest.writeStringList(ipArrayList);
        dest.writeInt(upKbps);
        dest.writeInt(downKbps);
        dest.writeString(ssid);
        dest.writeDouble(signal);
        dest.writeStringList(deviceBalanceNameList);
        dest.writeStringList(deviceAPNameList);
        dest.writeStringList(deviceOthersNameList);
    }

    public static final Parcelable.Creator<Ic2Client> CREATOR = new Parcelable.Creator<Ic2Client>() {
        @Override
        public Ic2Client createFromParcel(Parcel in) {
            return new Ic2Client(in);
        }

        @Override
        public Ic2Client[] newArray(int size) {
            return new Ic2Client[size];
        }
    };

    private void updateIP(String ipAddr) {
        // Only the first address has to parse to an InetAddress, and it alone sets inetAddress.
        // Later ones just need to be non-empty and not already present; they are stored as text
        // and never become the primary address.
        if (ipArrayList.isEmpty()) {
            inetAddress = Util.getInetAddressByName(ipAddr);
            if (inetAddress != null)
                ipArrayList.add(ipAddr);
        } else if (ipAddr != null && !ipAddr.isEmpty() && !ipArrayList.contains(ipAddr))
            ipArrayList.add(ipAddr);
    }

    /**
     * Updating client object with new data
     */
    public void update(String deviceType, String deviceDescription, String name, String ipAddr, int upKbps, int downKbps) {
        addDevice(deviceType, deviceDescription);

        updateIP(ipAddr);

        if (!TextUtils.isEmpty(name))
            this.name = name;

        // The speeds are replaced as a pair if either value is known. For example, up -1 and down
        // 200 stores both, and getNetworkKbps then reports 0 because one value is negative.
        if (upKbps >= 0 || downKbps >= 0) {
            this.upKbps = upKbps;
            this.downKbps = downKbps;
        }
    }

    public void update(String deviceType, String deviceDescription,
                       String name, String connectionType, String status,
                       String ipAddr, int upKbps, int downKbps,
                       String ssid, double signal) {
        addDevice(deviceType, deviceDescription);

        // The name only fills a gap and never overrides an existing one, whereas connectionType
        // and status below are always overwritten, even with null.
        if (TextUtils.isEmpty(this.name))
            this.name = name;
        this.connectionType = connectionType;
        this.status = status;

        updateIP(ipAddr);

        // The speeds are taken only while both current values are unknown, so the first known pair
        // sticks across later rows.
        if (this.upKbps < 0 && this.downKbps < 0) {
            this.upKbps = upKbps;
            this.downKbps = downKbps;
        }

        // An empty SSID or sentinel signal in the new data does not clear Wi-Fi details already
        // recorded.
        if (!TextUtils.isEmpty(ssid))
            this.ssid = ssid;
        if (signal > Double.NEGATIVE_INFINITY)
            this.signal = signal;
    }

    public String getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName(String noNameDisplayText) {
        return (name != null && name.length() > 0)
                ? name
                : noNameDisplayText;
    }

    public String getConnectionType() {
        return connectionType;
    }

    @Deprecated
    public String getStatus() {
        return status;
    }

    public String getIp() {
        return ipArrayList.isEmpty() ? null : ipArrayList.get(0);
    }

    public String getAllIps() {
        return TextUtils.join("\n", ipArrayList);
    }

    public int getUpKbps() {
        return upKbps;
    }

    public int getDownKbps() {
        return downKbps;
    }

    public int getNetworkKbps() {
        // Example: up 30 and down 70 give 100. If either value is negative the result is 0, so a
        // half-known client counts as idle in the usage sort and filter.
        return upKbps >= 0 && downKbps >= 0 ? upKbps + downKbps : 0;
    }

    public boolean hasWiFi() {
        return !TextUtils.isEmpty(ssid) && signal > Double.NEGATIVE_INFINITY;
    }

    public String getSSID() {
        return ssid;
    }

    public double getSignal() {
        return signal;
    }

    public String getDevices() {
        return deviceNames == null ? null : TextUtils.join("\n", deviceNames);
    }

    static class NameComparator implements Comparator<Ic2Client> {
        @Override
        public int compare(Ic2Client c0, Ic2Client c1) {
            return compareName(c0, c1);
        }
    }

    static class NameComparatorReversed implements Comparator<Ic2Client> {
        @Override
        public int compare(Ic2Client c0, Ic2Client c1) {
            // Negating reverses the whole order, including the IP and MAC tie-breaks.
            return -compareName(c0, c1);
        }
    }

    static class IpComparator implements Comparator<Ic2Client> {
        @Override
        public int compare(Ic2Client c0, Ic2Client c1) {
            return compareIp(c0.getInetAddress(), c1.getInetAddress());
        }
    }

    static class IpComparatorReversed implements Comparator<Ic2Client> {
        @Override
        public int compare(Ic2Client c0, Ic2Client c1) {
            // Swapping the arguments reverses the order without negating the comparison result.
            return compareIp(c1.getInetAddress(), c0.getInetAddress());
        }
    }

    /**
     * Descending order from highest usage to lowest usage
     */
    static class NetworkUsageComparatorDesc implements Comparator<Ic2Client> {
        @Override
        public int compare(Ic2Client c0, Ic2Client c1) {
            // The subtraction puts the higher total first. Equal totals, such as two idle clients
            // at 0, fall back to name order so the sort is stable across refreshes.
            int result = c1.getNetworkKbps() - c0.getNetworkKbps();
            if (result == 0)
                return compareName(c0, c1);
            else
                return result;
        }
    }

    /**
     * Ascending order from lowest usage to highest usage
     */
    static class NetworkUsageComparatorAsc implements Comparator<Ic2Client> {
        @Override
        public int compare(Ic2Client c0, Ic2Client c1) {
            // Same as the descending comparator with the operands swapped. Ties still use
            // ascending name order, not reversed.
            int result = c0.getNetworkKbps() - c1.getNetworkKbps();
            if (result == 0)
                return compareName(c0, c1);
            else
                return result;
        }
    }
}
