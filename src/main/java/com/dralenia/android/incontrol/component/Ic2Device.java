/*
 * Represents one device record built from raw fields and passable between Android components as a
 * Parcelable. The public constructor derives two things on the way in: a cached category from
 * keywords in the product name, and a split of the incoming tag list into plain user tags and at
 * most one Bookmark. Feature and Type turn server strings (pipe-joined or single) into enum
 * values, and Bookmark maps "#"-prefixed tags to constants and back. writeToParcel and the Parcel
 * constructor must keep the same field order. The nested comparators are the ones Ic2DeviceList
 * chooses from when sorting.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class Ic2Device implements Parcelable {

    /**
     * Category codes returned by getDeviceCategory; findDeviceType picks one from the product
     * name, and TYPE_UNKNOWN means no keyword matched.
     */
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_BALANCE = 1;
    public final static int TYPE_BALANCE_MAX = 2;
    public final static int TYPE_PEPWAVE = 3;
    public final static int TYPE_AP = 4;
    public final static int TYPE_FUSIONHUB = 5;
    public final static int TYPE_PEPXIM = 6;
    public final static int TYPE_SWITCH = 7;

    private final int id;
    private final String sn;
    private final String name;
    private final String status;
    private final int clientCount;
    private final String fwVer;
    private final Date lastOnline;
    private final Date offlineAt;
    private final Date firstAppear;
    private final String productName;
    private final Date expiryDate;
    private final String groupType;
    private final String deviceType;
    private final Date lastSyncDate;
    private final Date uptimeAppear;
    private final int cacheDeviceCategory;
    private final boolean hasWlanSupport;
    /**
     * Besides bookmark, this is the only device field that can change after construction, through
     * setWlanSuspended; equals does not compare it.
     */
    private boolean isWlanApSuspended;
    private final boolean hasWlanApSchedule;
    /**
     * User tags with the bookmark tags removed; this is null rather than empty when nothing
     * remains, and getDisplayTags shows "-" in that case.
     */
    private final ArrayList<String> userTags;
    private Bookmark bookmark;

    /**
     * Tests keywords in a fixed order with case-sensitive contains, so the first match wins: a
     * name containing both "MAX" and "Pepwave" gives TYPE_BALANCE_MAX because "MAX" is tested
     * first, and any name with "AP" and no earlier keyword gives TYPE_AP. productName must not be
     * null, since contains is called on it directly.
     */
    private static int findDeviceType(String productName) {

        if (productName.contains("Pepxim")) {
            return TYPE_PEPXIM;
        }

        if (productName.contains("FusionHub")) {
            return TYPE_FUSIONHUB;
        }

        if (productName.contains("Switch")) {
            return TYPE_SWITCH;
        }

        if (productName.contains("MAX")) {
            return TYPE_BALANCE_MAX;
        }

        if (productName.contains("AP")) {
            return TYPE_AP;
        }

        if (productName.contains("Pepwave")) {
            return TYPE_PEPWAVE;
        }

        if (productName.contains("Balance") ||
                productName.contains("MediaFast") ||
                productName.contains("EPX")) {
            return TYPE_BALANCE;
        }

        return TYPE_UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Maps the server's deviceType string to a constant. OTHER carries null, so parse falls back
     * to it for unknown strings. TextUtils.equals treats two nulls as equal, so a null input also
     * gives OTHER.
     */
    public enum Type {
        BALANCE("balancemax"),
        AP("ap"),
        AP2G("ap2g"),
        OTHER(null);

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public static Type parse(String value) {
            for (Type type : Type.values()) {
                if (TextUtils.equals(value, type.value)) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    /**
     * Each constant carries the wire name that toString returns; parse and unparse convert between
     * a list of constants and those names joined with "|".
     */
    public enum Feature {
        BANDWIDTH_REPORT("bandwidth_report"),
        CLIENT_REPORT("client_report"),
        CONSOLE_TUNNEL("console_tunnel"),
        DPI("dpi"),
        FIRMWARE_MANAGEMENT("fw_mgnt"),
        CARD_READING("nfc"),
        CARD_READING_GROUP("nfc_support"),
        PEPVPN("pepvpn"),
        IC2_PORTAL("portal_ic2"),
        READ_ONLY_USER("ro_user_support"),
        SIM_USAGE("sim_usage"),
        WEB_ADMIN_TUNNEL("web_admin_tunnel"),
        WEB_TUNNEL("web_tunneling"),
        WEB_CLI("webcli"),
        WEB_CLI_READ_ONLY("webcli_ro"),
        WIFI("wifi"),
        WITH_CLIENTS("with_clients"),
        WLAN_PROBE("wlan_probe"),
        TOOLS("tools");

        private final String name;

        Feature(String name) {
            this.name = name;
        }

        /**
         * Searches all constants by wire name and returns null for an unknown name, so that parse
         * can drop it.
         */
        private static Feature parseFeature(String s) {
            for (Feature f : Feature.values()) {
                if (f.toString().equals(s)) {
                    return f;
                }
            }

            return null;
        }

        @NonNull
        @Override
        public String toString() {
            return name;
        }

        public static ArrayList<Feature> parse(@Nullable String str) {
            ArrayList<Feature> features = new ArrayList<>();
            if (str != null) {
                // split takes a regular expression, so the pipe is escaped; "dpi|foo|wifi" yields
                // [DPI, WIFI] because "foo" matches no constant.
                String[] strs = str.split("\\|");
                for (String s : strs) {
                    Feature f = parseFeature(s);
                    if (f != null) {
                        features.add(f);
                    }
                }
            }
            return features;
        }

        /**
         * A null or empty list gives an empty string, which parse turns back into an empty list
         * because "" matches no wire name.
         */
        public static String unparse(ArrayList<Feature> features) {
            ArrayList<String> strs = new ArrayList<>();
            if (features != null) {
                for (Feature f : features) {
                    strs.add(f.toString());
                }
            }
            return TextUtils.join("|", strs);
        }
    }

    public enum Bookmark {
        NONE(""),
        STAR("#star"),
        SQUARE("#square"),
        CIRCLE("#circle"),
        HEART("#heart");

        /**
         * This map is filled during the enum's static initialization, which runs after all
         * constants exist, so values() is complete here; NONE is keyed by the empty string.
         */
        private final static HashMap<String, Bookmark> tagHashMap = new HashMap<String, Bookmark>() {{
            for (Bookmark bookmark : Bookmark.values()) {
                put(bookmark.toString(), bookmark);
            }
        }};

        private final String tag;

        /**
         * A null tag, an unknown tag and the empty string all give NONE, so callers never receive
         * null.
         */
        public static Bookmark parse(String tag) {
            Bookmark bookmark = tag != null ? tagHashMap.get(tag) : null;
            return bookmark != null ? bookmark : Bookmark.NONE;
        }

        /**
         * Returns the first recognised bookmark in list order: ["office", "#heart", "#star"] gives
         * HEART, and any later bookmark tags are ignored.
         */
        public static Bookmark parse(ArrayList<String> tags) {
            if (tags != null) {
                for (String tag : tags) {
                    Bookmark bookmark = parse(tag);
                    if (bookmark != Bookmark.NONE) {
                        return bookmark;
                    }
                }
            }
            return Bookmark.NONE;
        }

        /**
         * Skips index 0, so it relies on NONE being declared first; with the five constants here
         * it returns the four "#" tags in declaration order.
         */
        public static String[] tags() {
            String[] tags = new String[values().length - 1];
            for (int i = 1; i < values().length; i++) {
                tags[i - 1] = values()[i].toString();
            }
            return tags;
        }

        /**
         * Keeps every tag that parses to NONE and returns null instead of an empty list, so
         * ["#star"] gives null. tags is iterated directly, so it must not be null.
         */
        public static ArrayList<String> removeBookmarkTags(ArrayList<String> tags) {
            ArrayList<String> nonBookmarkTags = new ArrayList<>();
            for (String tag : tags) {
                if (Bookmark.parse(tag) == Bookmark.NONE) {
                    nonBookmarkTags.add(tag);
                }
            }
            return nonBookmarkTags.isEmpty() ? null : nonBookmarkTags;
        }

        Bookmark(String tag) {
            this.tag = tag;
        }

        @NonNull
        @Override
        public String toString() {
            return tag;
        }
    }

    /**
     * Orders by name ignoring case; both names must be non-null.
     */
    static class NameComparator implements Comparator<Ic2Device> {
        @Override
        public int compare(Ic2Device left, Ic2Device right) {
            return left.getName().compareToIgnoreCase(right.getName());
        }
    }

    /**
     * Works like NameComparator with the arguments swapped, which gives reverse alphabetical
     * order.
     */
    static class NameComparatorReversed implements Comparator<Ic2Device> {
        @Override
        public int compare(Ic2Device left, Ic2Device right) {
            return right.getName().compareToIgnoreCase(left.getName());
        }
    }

    /**
     * getUptime is a millisecond timestamp, so the difference is a long; reducing it to -1, 0 or 1
     * avoids the sign loss that casting a large difference to int could cause. Offline devices
     * report 0, so they sort first here.
     */
    static class UptimeComparatorAsc implements Comparator<Ic2Device> {
        @Override
        public int compare(Ic2Device left, Ic2Device right) {
            // Note: Uptime only works for online devices
            long delta = left.getUptime() - right.getUptime();
            return (delta == 0) ? 0 : (delta > 0 ? 1 : -1);
        }
    }

    /**
     * Inverse of UptimeComparatorAsc: later timestamps come first and offline devices, which
     * report 0, come last.
     */
    static class UptimeComparatorDesc implements Comparator<Ic2Device> {
        @Override
        public int compare(Ic2Device left, Ic2Device right) {
            // Note: Uptime only works for online devices
            long delta = left.getUptime() - right.getUptime();
            return (delta == 0) ? 0 : (delta > 0 ? -1 : 1);
        }
    }

    /**
     * Compares every stored field except the derived category and the three WLAN flags. sn, name
     * and productName are dereferenced on the target, so they must be non-null there; the other
     * strings, dates and tags go through Util helpers.
     */
    public boolean equals(Object o) {

        if (!(o instanceof Ic2Device)) {
            return false;
        }
        Ic2Device target = (Ic2Device) o;

        return target.id == this.id
                && target.sn.equals(this.sn)
                && target.name.equals(this.name)
                && Util.stringEquals(target.status, this.status)
                && target.clientCount == this.clientCount
                && Util.stringEquals(target.fwVer, this.fwVer)
                && Util.dateEquals(target.lastOnline, this.lastOnline)
                && Util.dateEquals(target.offlineAt, this.offlineAt)
                && Util.dateEquals(target.firstAppear, this.firstAppear)
                && target.productName.equals(this.productName)
                && Util.dateEquals(target.expiryDate, this.expiryDate)
                && Util.stringEquals(target.groupType, this.groupType)
                && Util.stringEquals(target.deviceType, this.deviceType)
                && Util.dateEquals(target.lastSyncDate, this.lastSyncDate)
                && Util.dateEquals(target.uptimeAppear, this.uptimeAppear)
                && Util.stringArrayEquals(target.userTags, this.userTags)
                && target.bookmark == this.bookmark;
    }

    /**
     * name and productName are matched case-insensitively against the lowercased keyword, while
     * the tag check receives the keyword as given.
     */
    public boolean matches(String keyword) {
        String lowerKeyword = keyword.toLowerCase();
        return (this.name.toLowerCase().contains(lowerKeyword) ||
                this.productName.toLowerCase().contains(lowerKeyword) ||
                Util.stringArrayContains(this.userTags, keyword)
        );
    }

    public Ic2Device(
            int id,
            String sn,
            String name,
            String status,
            int clientCount,
            String fwVer,
            Date lastOnline,
            Date offlineAt,
            Date firstAppear,
            String productName,
            Date expiryDate,
            String groupType,
            String deviceType,
            Date lastSyncDate,
            Date uptimeAppear,
            boolean hasWlanSupport,
            boolean isWlanApSuspended,
            boolean hasWlanApSchedule,
            ArrayList<String> tags) {
        this.id = id;
        this.sn = sn;
        this.name = name;
        this.status = status;
        this.clientCount = clientCount;
        this.fwVer = fwVer;
        this.lastOnline = lastOnline;
        this.offlineAt = offlineAt;
        this.firstAppear = firstAppear;
        this.productName = productName;
        this.expiryDate = expiryDate;
        this.groupType = groupType;
        this.deviceType = deviceType;
        this.lastSyncDate = lastSyncDate;
        this.uptimeAppear = uptimeAppear;
        // The category is computed once here and afterwards only copied, including through a
        // Parcel.
        this.cacheDeviceCategory = findDeviceType(productName);
        this.hasWlanSupport = hasWlanSupport;
        this.isWlanApSuspended = isWlanApSuspended;
        this.hasWlanApSchedule = hasWlanApSchedule;
        // Both lines read the same raw tag list: bookmark tags are kept out of userTags and the
        // first one becomes the bookmark. For example, ["#star", "lab"] gives userTags ["lab"] and
        // bookmark STAR.
        this.userTags = Bookmark.removeBookmarkTags(tags);
        this.bookmark = Bookmark.parse(tags);
    }

    /**
     * The field order here must match the Parcel constructor exactly, because a Parcel is read
     * back by position; dates go out as longs through Util.toLong and booleans as single bytes.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.sn);
        out.writeString(this.name);
        out.writeString(this.status);
        out.writeInt(this.clientCount);
        out.writeString(this.fwVer);
        out.writeLong(Util.toLong(this.lastOnline));
        out.writeLong(Util.toLong(this.offlineAt));
        out.writeLong(Util.toLong(this.firstAppear));
        out.writeString(this.productName);
        out.writeLong(Util.toLong(this.expiryDate));
        out.writeString(this.groupType);
        out.writeString(this.deviceType);
        out.writeLong(Util.toLong(this.lastSyncDate));
        out.writeLong(Util.toLong(this.uptimeAppear));
        out.writeInt(this.cacheDeviceCategory);
        out.writeByte((byte)(this.hasWlanSupport ? 1 : 0));
        out.writeByte((byte)(this.isWlanApSuspended ? 1 : 0));
        out.writeByte((byte)(this.hasWlanApSchedule ? 1 : 0));
        // A null userTags list is written as a null marker and read back as null by
        // createStringArrayList.
        out.writeStringList(this.userTags);
        // The bookmark goes out as its tag string; NONE writes the empty string, which
        // Bookmark.parse maps back to NONE.
        out.writeString(bookmark.toString());
    }

    public static final Parcelable.Creator<Ic2Device> CREATOR
            = new Parcelable.Creator<Ic2Device>() {
        public Ic2Device createFromParcel(Parcel in) {
            return new Ic2Device(in);
        }

        public Ic2Device[] newArray(int size) {
            return new Ic2Device[size];
        }
    };

    /**
     * Reads fields in writeToParcel's order. Unlike the public constructor, it neither recomputes
     * the category nor filters the tags, and takes both as written.
     */
    protected Ic2Device(Parcel in) {
        this.id = in.readInt();
        this.sn = in.readString();
        this.name = in.readString();
        this.status = in.readString();
        this.clientCount = in.readInt();
        this.fwVer = in.readString();
        this.lastOnline = Util.toDate(in.readLong());
        this.offlineAt = Util.toDate(in.readLong());
        this.firstAppear = Util.toDate(in.readLong());
        this.productName = in.readString();
        this.expiryDate = Util.toDate(in.readLong());
        this.groupType = in.readString();
        this.deviceType = in.readString();
        this.lastSyncDate = Util.toDate(in.readLong());
        this.uptimeAppear = Util.toDate(in.readLong());
        this.cacheDeviceCategory = in.readInt();
        // Only a byte of exactly 1 reads as true, matching the 1 or 0 bytes that writeToParcel
        // writes.
        this.hasWlanSupport = in.readByte() == 1;
        this.isWlanApSuspended = in.readByte() == 1;
        this.hasWlanApSchedule = in.readByte() == 1;
        this.userTags = in.createStringArrayList();
        this.bookmark = Bookmark.parse(in.readString());
    }

    public int getId() {
        return id;
    }

    public String getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public int getClientCount() {
        return clientCount;
    }

    public String getFwVer() {
        return fwVer;
    }

    public Date getLastOnline() {
        return lastOnline;
    }

    public Date getOfflineAt() {
        return offlineAt;
    }

    public Date getFirstAppear() {
        return firstAppear;
    }

    public String getProductName() {
        return productName;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Matches the same "balancemax" string that Type.BALANCE carries.
     */
    public boolean isDeviceTypeBalanceMAX() {
        return "balancemax".equals(deviceType);
    }

    public boolean isDeviceTypeAP() {
        return "ap".equals(deviceType);
    }

    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    public Date getUptimeAppear() {
        return uptimeAppear;
    }

    /**
     * Returns the moment the device came up in epoch milliseconds, not a duration, and returns 0
     * when uptimeAppear is null.
     */
    public long getUptime() {
        return uptimeAppear != null ? uptimeAppear.getTime() : 0;
    }

    public int getDeviceCategory() {
        return cacheDeviceCategory;
    }

    /**
     * isUp and isOnline both mean only that uptimeAppear is set.
     */
    public boolean isUp() {
        return uptimeAppear != null;
    }

    public boolean isOnline() {
        return uptimeAppear != null;
    }

    public boolean isWlanSupportedDeviceType() {
        return isDeviceTypeBalanceMAX() || isDeviceTypeAP();
    }

    /**
     * True only when deviceType is "balancemax" or "ap" and the device also reported WLAN support.
     */
    public boolean isWlanSupported() {
        return isWlanSupportedDeviceType() && hasWlanSupport;
    }

    boolean isWlanSuspended() {
        return isWlanApSuspended;
    }

    public void setWlanSuspended(boolean isSuspended) {
        this.isWlanApSuspended = isSuspended;
    }

    boolean isWlanScheduleEnabled() {
        return hasWlanApSchedule;
    }

    public ArrayList<String> getTags() {
        return userTags;
    }

    /**
     * Joins the user tags with ", ", so ["lab", "rack2"] gives "lab, rack2"; a null list gives
     * "-".
     */
    public String getDisplayTags() {
        return userTags != null ? TextUtils.join(", ", userTags) : "-";
    }

    public Bookmark getBookmark() {
        return bookmark;
    }

    /**
     * Changes only the bookmark and leaves userTags as they are, so the bookmark and the plain
     * tags stay separate.
     */
    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }
}
