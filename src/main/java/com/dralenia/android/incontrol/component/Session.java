/*
 * Keeps the app's session state in one lazily created shared instance: profile id, user info,
 * device token, organization list with a selected index, group and device lists with selected ids,
 * and data for the selected group and device such as events, interfaces, clients and feature
 * lists. Selection cascades: changing the organization resets the group, changing the group resets
 * the device and group data, and changing the device resets the device data. The instance can be
 * put into a Bundle as a Parcelable and read back. The fields are written and read in one fixed
 * order. switchProfile wipes the state through clear() when the profile changes.
 */
package com.dralenia.android.incontrol.component;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Collections;

public class Session implements Parcelable {
    /**
     * The shared instance. restoreInstanceState replaces it, and it is null if the Bundle had no
     * entry under the key, in which case the next getInstance() builds a new empty one.
     */
    private static Session ourInstance;
    /**
     * Used by Parcel and Bundle to rebuild a Session through the protected Parcel constructor.
     */
    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };


    // the keys used to restore its state
    private static final String PARCEL_KEY_SESSION = "Session";
    /**
     * Not touched by clear(), so the token survives a profile switch.
     */
    private String deviceToken;

    /**
     * Creates the instance on the first call, or again after a restore left it null.
     */
    public static Session getInstance() {
        if (ourInstance == null) {
            ourInstance = new Session();
        }
        return ourInstance;
    }

    /**
     * Writes whatever ourInstance holds, which is null if getInstance() was never called.
     */
    public static void saveInstanceState(Bundle outState) {
        outState.putParcelable(PARCEL_KEY_SESSION, ourInstance);
    }

    /**
     * Replaces the shared instance outright, so callers still holding the previous object no
     * longer see the state that getInstance() returns.
     */
    public static void restoreInstanceState(Bundle savedInstanceState) {
        ourInstance = savedInstanceState.getParcelable(PARCEL_KEY_SESSION);
    }

    private Session() {
        clear();
    }

    /**
     * The list objects are created first because readTypedList fills an existing list rather than
     * creating one. Every read below must match the order and type of the writes in writeToParcel,
     * or later fields are read from the wrong bytes. Favorites, the selected group and device ids,
     * and the remote assistance flag are not read back.
     */
    protected Session(Parcel in) {
        ic2CurrentDeviceClientList = new Ic2ClientList();
        ic2CurrentDeviceEventList = new Ic2EventList();
        ic2CurrentDeviceReaderEventList = new Ic2EventList();
        ic2CurrentGroupEventList = new Ic2EventList();
        ic2CurrentGroupReaderEventList = new Ic2EventList();
        ic2GroupList = new Ic2GroupList();
        ic2DeviceList = new Ic2DeviceList();

        deviceToken = in.readString();
        profileId = in.readInt();
        userInfo = in.readParcelable(UserInfo.class.getClassLoader());

        // Even when a null list was written, restore yields this list, which readTypedList clears,
        // so getOrganizationNames() returns an empty list rather than null.
        ic2OrganizationArrayList = new ArrayList<>();
        in.readTypedList(ic2OrganizationArrayList, Ic2Organization.CREATOR);

        in.readTypedList(ic2GroupList, Ic2Group.CREATOR);
        in.readTypedList(ic2DeviceList, Ic2Device.CREATOR);
        in.readTypedList(ic2CurrentGroupEventList, Ic2DevEvent.CREATOR);
        in.readTypedList(ic2CurrentGroupReaderEventList, Ic2DevEvent.CREATOR);

        // Interfaces travel as an array of map values and are rebuilt into a map keyed by getId().
        // If two entries share an id, put() keeps the later one.
        Ic2WanInterface[] ic2WanInterfaces = in.createTypedArray(Ic2WanInterface.CREATOR);
        ic2CurrentDeviceWanInterfaceArrayMap = new ArrayMap<>();
        if (ic2WanInterfaces != null) {
            for (Ic2WanInterface ic2WanInterface : ic2WanInterfaces) {
                ic2CurrentDeviceWanInterfaceArrayMap.put(ic2WanInterface.getId(), ic2WanInterface);
            }
        }

        Ic2LanInterface[] ic2LanInterfaces = in.createTypedArray(Ic2LanInterface.CREATOR);
        ic2CurrentDeviceLanInterfaceArrayMap = new ArrayMap<>();
        if (ic2LanInterfaces != null) {
            for (Ic2LanInterface ic2LanInterface : ic2LanInterfaces) {
                ic2CurrentDeviceLanInterfaceArrayMap.put(ic2LanInterface.getId(), ic2LanInterface);
            }
        }

        in.readTypedList(ic2CurrentDeviceClientList, Ic2Client.CREATOR);
        in.readTypedList(ic2CurrentDeviceEventList, Ic2DevEvent.CREATOR);
        in.readTypedList(ic2CurrentDeviceReaderEventList, Ic2DevEvent.CREATOR);

        // A null string stands for "features not loaded". hasIc2CurrentGroupFeatures() and
        // hasIc2CurrentDeviceFeatures() tell that state apart from an empty list.
        String temp = in.readString();
        ic2CurrentGroupFeatureList = (temp != null) ? Ic2Device.Feature.parse(temp) : null;

        temp = in.readString();
        ic2CurrentDeviceFeatureList = (temp != null) ? Ic2Device.Feature.parse(temp) : null;

        // Push settings are not part of the parcel, so they return to the same defaults clear()
        // sets.
        isIc2PushSettingsEnabled = false;
        ic2PushSettingsOrganizationMap = new Ic2PushSettingsOrganizationMap();
        // No organization is selected after a restore, as after clear().
        currentOrganizationIndex = -1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract with the Parcel constructor. Adding or moving a field here
        // needs the same change there.
        dest.writeString(deviceToken);
        dest.writeInt(profileId);
        dest.writeParcelable(userInfo, flags);

        dest.writeTypedList(ic2OrganizationArrayList);

        dest.writeTypedList(ic2GroupList);
        dest.writeTypedList(ic2DeviceList);
        dest.writeTypedList(ic2CurrentGroupEventList);
        dest.writeTypedList(ic2CurrentGroupReaderEventList);

        // Only the map values are written. The keys are rebuilt from each interface's getId() on
        // read.
        dest.writeTypedArray(ic2CurrentDeviceWanInterfaceArrayMap.values().toArray(new Ic2WanInterface[ic2CurrentDeviceWanInterfaceArrayMap.size()]), 0);
        dest.writeTypedArray(ic2CurrentDeviceLanInterfaceArrayMap.values().toArray(new Ic2LanInterface[ic2CurrentDeviceLanInterfaceArrayMap.size()]), 0);
        dest.writeTypedList(ic2CurrentDeviceClientList);
        dest.writeTypedList(ic2CurrentDeviceEventList);
        dest.writeTypedList(ic2CurrentDeviceReaderEventList);

        String temp = (ic2CurrentGroupFeatureList != null) ? Ic2Device.Feature.unparse(ic2CurrentGroupFeatureList) : null;
        dest.writeString(temp);
        temp = (ic2CurrentDeviceFeatureList != null) ? Ic2Device.Feature.unparse(ic2CurrentDeviceFeatureList) : null;
        dest.writeString(temp);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Resets every piece of session state except deviceToken. The organization list becomes null
     * while the group and device lists become empty, so the getters that search them still work
     * and return null. Called by the private constructor and by switchProfile.
     */
    public void clear() {
        profileId = 0;
        userInfo = null;
        favoriteGroupList = null;
        currentOrganizationIndex = -1;

        currentGroupId = -1;
        currentDeviceId = -1;

        ic2CurrentGroupEventList = new Ic2EventList();
        ic2CurrentGroupReaderEventList = new Ic2EventList();

        isCurrentDeviceRemoteAssistanceEnabled = null;
        ic2CurrentDeviceWanInterfaceArrayMap = new ArrayMap<>();
        ic2CurrentDeviceLanInterfaceArrayMap = new ArrayMap<>();
        ic2CurrentDeviceClientList = new Ic2ClientList();
        ic2CurrentDeviceEventList = new Ic2EventList();
        ic2CurrentDeviceReaderEventList = new Ic2EventList();

        ic2CurrentGroupFeatureList = null;
        ic2CurrentDeviceFeatureList = null;

        ic2OrganizationArrayList = null;

        ic2GroupList = new Ic2GroupList();
        ic2DeviceList = new Ic2DeviceList();

        isIc2PushSettingsEnabled = false;
        ic2PushSettingsOrganizationMap = new Ic2PushSettingsOrganizationMap();
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    // Push settings
    private boolean isIc2PushSettingsEnabled;
    private Ic2PushSettingsOrganizationMap ic2PushSettingsOrganizationMap;

    /**
     * Stays false until set, and returns to false after clear() or a restore.
     */
    public boolean isIc2PushSettingsEnabled() {
        return isIc2PushSettingsEnabled;
    }

    public void setIc2PushSettingsEnabled(boolean ic2PushSettingsEnabled) {
        isIc2PushSettingsEnabled = ic2PushSettingsEnabled;
    }

    public Ic2PushSettingsOrganizationMap getIc2PushSettingsOrganizationMap() {
        return ic2PushSettingsOrganizationMap;
    }

    public void setIc2PushSettingsOrganizationMap(Ic2PushSettingsOrganizationMap ic2PushSettingsOrganizationMap) {
        this.ic2PushSettingsOrganizationMap = ic2PushSettingsOrganizationMap;
    }

    // Current profile
    private int profileId;

    public int getProfileId() {
        return profileId;
    }

    /**
     * Nothing happens when the id is unchanged. Otherwise clear() runs first, and it sets
     * profileId to 0. The new id is therefore assigned afterward, or it would be lost.
     */
    public void switchProfile(int profileId) {
        if (profileId != this.profileId) {
            clear();
            this.profileId = profileId;
        }
    }

    // The user info
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * clear() and switchProfile to a new id set this back to null.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    // Favorite groups
    private Ic2FavoriteGroupList favoriteGroupList;

    /**
     * Not parceled. It is null after clear() and after a restore.
     */
    public void setFavoriteGroups(Ic2FavoriteGroupList l) {
        favoriteGroupList = l;
    }

    public Ic2FavoriteGroupList getFavoriteGroups() {
        return favoriteGroupList;
    }

    // Current organization
    private int currentOrganizationIndex;
    private ArrayList<Ic2Organization> ic2OrganizationArrayList;

    public ArrayList<Ic2Organization> getOrganizationNames() {
        return ic2OrganizationArrayList;
    }

    /**
     * Sorts the caller's list in place, so the list must not be null, and it becomes the session's
     * list without a copy. With usePrimary, the first primary entry after sorting wins; otherwise
     * it falls back to index 0. For example, sorted [A, B(primary), C] gives 1, and [A, B] with no
     * primary gives 0. An empty list gives -1. Unlike setCurrentOrganizationIndex, this does not
     * reset the group selection.
     */
    public void setIc2OrganizationArrayList(ArrayList<Ic2Organization> list, boolean usePrimary) {
        ic2OrganizationArrayList = list;
        Collections.sort(ic2OrganizationArrayList);
        int index = -1;
        if (usePrimary) {
            for (int i = 0; i < ic2OrganizationArrayList.size(); ++i) {
                Ic2Organization org = ic2OrganizationArrayList.get(i);
                if (org.isPrimary()) {
                    Log.w("InControl", "choosing " + org.getName());
                    index = i;
                    break;
                } else if (index < 0) {
                    index = i;
                }
            }
        } else if (ic2OrganizationArrayList.size() > 0) {
            index = 0;
        }
        currentOrganizationIndex = index;
    }

    /**
     * The index is not bounds-checked here. It relies on the setters having kept it in range of
     * the list.
     */
    public Ic2Organization getCurrentOrganization() {
        Ic2Organization temp = null;
        if (currentOrganizationIndex >= 0 && ic2OrganizationArrayList != null) {
            temp = ic2OrganizationArrayList.get(currentOrganizationIndex);
        }
        return temp;
    }

    public String getCurrentOrganizationId() {
        String id = null;
        Ic2Organization org = getCurrentOrganization();
        if (org != null) {
            id = org.getId();
        }
        return id;
    }

    public int getCurrentOrganizationIndex() {
        return currentOrganizationIndex;
    }

    /**
     * An out-of-range index, or a change of index, drops the group selection and group list, which
     * cascades to the device. Re-selecting the same valid index keeps them. Example: with 3
     * organizations, index 5 is invalid, so the selection is cleared and -1 is stored.
     */
    public void setCurrentOrganizationIndex(int index) {
        boolean isValid = ((ic2OrganizationArrayList != null) && (index >= 0) && (index < ic2OrganizationArrayList.size()));
        if (!isValid || (currentOrganizationIndex != index)) {
            setCurrentGroupId(-1);
            setIc2GroupList(new Ic2GroupList());
        }
        currentOrganizationIndex = isValid ? index : -1;
    }

    /**
     * Linear search by id. Returns -1 when the list or id is null, or when no entry matches.
     */
    public int getOrganizationIndex(String id) {
        int index = -1;
        if ((ic2OrganizationArrayList != null) && (id != null)) {
            for (int i = 0; i < ic2OrganizationArrayList.size(); ++i) {
                Ic2Organization temp = ic2OrganizationArrayList.get(i);
                if (temp.getId().equals(id)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    // Current group
    private int currentGroupId;
    private Ic2GroupList ic2GroupList;

    public int getCurrentGroupId() {
        return currentGroupId;
    }

    /**
     * On a change, the device is deselected while the old device list is still in place, and only
     * then is the device list replaced by an empty one. Group events and group features are reset
     * too. The id itself is not checked against the group list. Setting the same id keeps all
     * loaded data.
     */
    public void setCurrentGroupId(int id) {
        if (currentGroupId != id) {
            setCurrentDeviceId(-1);

            setIc2DeviceList(new Ic2DeviceList());

            ic2CurrentDeviceEventList = new Ic2EventList();
            ic2CurrentDeviceReaderEventList = new Ic2EventList();

            ic2CurrentGroupFeatureList = null;

            ic2CurrentGroupEventList = new Ic2EventList();
            ic2CurrentGroupReaderEventList = new Ic2EventList();
        }
        currentGroupId = id;
    }

    /**
     * Returns null when no group in the list has currentGroupId, for example -1 after a reset.
     */
    public Ic2Group getCurrentGroup() {
        return ic2GroupList.findById(currentGroupId);
    }

    public String getCurrentGroupName() {
        String name = null;
        Ic2Group group = getCurrentGroup();
        if (group != null) {
            name = group.getName();
        }
        return name;
    }

    public String getCurrentGroupTimeZone() {
        String timeZone = null;
        Ic2Group group = getCurrentGroup();
        if (group != null) {
            timeZone = group.getTimezone();
        }
        return timeZone;
    }

    public Ic2GroupList getIc2GroupList() {
        return ic2GroupList;
    }

    public Ic2Group getIc2Group(int id) {
        return ic2GroupList.findById(id);
    }

    /**
     * Changes the cached group object in place. Unknown ids are ignored.
     */
    public void setGroupBookmark(int id, boolean bookmarked) {
        Ic2Group group = ic2GroupList.findById(id);
        if (group != null) {
            group.setFavorite(bookmarked);
        }
    }

    public void setIc2GroupList(Ic2GroupList list) {
        ic2GroupList = list;
    }

    /**
     * null means not loaded. An empty list means loaded with no features.
     */
    private ArrayList<Ic2Device.Feature> ic2CurrentGroupFeatureList;

    public boolean hasIc2CurrentGroupFeatures() {
        return ic2CurrentGroupFeatureList != null;
    }

    public void setIc2CurrentGroupFeatureList(ArrayList<Ic2Device.Feature> list) {
        ic2CurrentGroupFeatureList = list;
    }

    /**
     * Returns false both when the features are not loaded and when CARD_READING_GROUP is absent.
     */
    public boolean isCurrentGroupCardReadingSupported() {
        boolean isSupported = false;
        if (ic2CurrentGroupFeatureList != null) {
            isSupported = ic2CurrentGroupFeatureList.contains(Ic2Device.Feature.CARD_READING_GROUP);
        }
        return isSupported;
    }

    private Ic2EventList ic2CurrentGroupEventList;

    public Ic2EventList getIc2CurrentGroupEventList() {
        return ic2CurrentGroupEventList;
    }

    private Ic2EventList ic2CurrentDeviceEventList;

    public Ic2EventList getIc2CurrentDeviceEventList() {
        return ic2CurrentDeviceEventList;
    }

    private Ic2EventList ic2CurrentGroupReaderEventList;

    public Ic2EventList getIc2CurrentGroupReaderEventList() {
        return ic2CurrentGroupReaderEventList;
    }

    private Ic2EventList ic2CurrentDeviceReaderEventList;

    public Ic2EventList getIc2CurrentDeviceReaderEventList() {
        return ic2CurrentDeviceReaderEventList;
    }

    // Current device
    private int currentDeviceId;
    private Ic2DeviceList ic2DeviceList;

    public int getCurrentDeviceId() {
        return currentDeviceId;
    }

    /**
     * Validity is checked against the current device list, so a device can only be selected after
     * that list is set. On an invalid or changed id, all device data is reset. The feature list
     * ends up null because the later assignment overrides the earlier empty list, so
     * hasIc2CurrentDeviceFeatures() reports false.
     */
    public boolean setCurrentDeviceId(int id) {
        boolean isValid = ic2DeviceList.contains(id);
        if (!isValid || (currentDeviceId != id)) {
            setIc2WanInterfaceArrayMap(new ArrayMap<>());
            setIc2LanInterfaceArrayMap(new ArrayMap<>());
            setIc2ClientList(new Ic2ClientList());

            setIc2CurrentDeviceFeatureList(new ArrayList<>());
            isCurrentDeviceRemoteAssistanceEnabled = null;

            ic2CurrentDeviceWanInterfaceArrayMap = new ArrayMap<>();
            ic2CurrentDeviceLanInterfaceArrayMap = new ArrayMap<>();
            ic2CurrentDeviceClientList = new Ic2ClientList();
            ic2CurrentDeviceEventList = new Ic2EventList();
            ic2CurrentDeviceReaderEventList = new Ic2EventList();

            ic2CurrentDeviceFeatureList = null;
        }
        // An invalid id stores -1 and returns false. The caller can use the return value to see
        // whether the device was found.
        currentDeviceId = isValid ? id : -1;
        return isValid;
    }

    /**
     * Returns null when nothing is selected or the id is no longer in the list.
     */
    public Ic2Device getCurrentDevice() {
        return ic2DeviceList.findById(currentDeviceId);
    }

    public String getCurrentDeviceName() {
        String name = null;
        Ic2Device device = ic2DeviceList.findById(currentDeviceId);
        if (device != null) {
            name = device.getName();
        }
        return name;
    }

    public String getCurrentDeviceSn() {
        String sn = null;
        Ic2Device device = ic2DeviceList.findById(currentDeviceId);
        if (device != null) {
            sn = device.getSn();
        }
        return sn;
    }

    public Ic2DeviceList getIc2DeviceList() {
        return ic2DeviceList;
    }

    public void setIc2DeviceList(Ic2DeviceList list) {
        ic2DeviceList = list;
    }

    /**
     * Updates the cached device object in place. Unknown ids are ignored.
     */
    public void setDeviceBookmark(int id, Ic2Device.Bookmark bookmark) {
        Ic2Device device = ic2DeviceList.findById(id);
        if (device != null) {
            device.setBookmark(bookmark);
        }
    }

    /**
     * Reports false when no current device is found, so the result cannot tell "not suspended"
     * apart from "no device".
     */
    public boolean isCurrentDeviceWlanSuspended() {
        boolean isSuspended = false;
        Ic2Device device = ic2DeviceList.findById(currentDeviceId);
        if (device != null) {
            isSuspended = device.isWlanSuspended();
        }
        return isSuspended;
    }

    /**
     * Despite the name, this acts on any device id in the list, not only the current one.
     */
    public void setCurrentDeviceWlanSuspended(int deviceId, boolean suspended) {
        Ic2Device device = ic2DeviceList.findById(deviceId);
        if (device != null) {
            device.setWlanSuspended(suspended);
        }
    }

    public boolean isCurrentDeviceWlanScheduleEnabled() {
        boolean isEnabled = false;
        Ic2Device device = ic2DeviceList.findById(currentDeviceId);
        if (device != null) {
            isEnabled = device.isWlanScheduleEnabled();
        }
        return isEnabled;
    }

    /**
     * Returns false when no current device is found.
     */
    public boolean isCurrentDeviceOnline() {
        boolean isOnline = false;
        Ic2Device device = ic2DeviceList.findById(currentDeviceId);
        if (device != null) {
            isOnline = device.isOnline();
        }
        return isOnline;
    }

    private ArrayMap<Integer, Ic2WanInterface> ic2CurrentDeviceWanInterfaceArrayMap;

    public ArrayMap<Integer, Ic2WanInterface> getIc2WanInterfaceArrayMap() {
        return ic2CurrentDeviceWanInterfaceArrayMap;
    }

    /**
     * Stored as given without a copy. Device changes and clear() replace it with a fresh empty
     * map.
     */
    public void setIc2WanInterfaceArrayMap(ArrayMap<Integer, Ic2WanInterface> map) {
        ic2CurrentDeviceWanInterfaceArrayMap = map;
    }

    private ArrayMap<Integer, Ic2LanInterface> ic2CurrentDeviceLanInterfaceArrayMap;

    public ArrayMap<Integer, Ic2LanInterface> getIc2LanInterfaceArrayMap() {
        return ic2CurrentDeviceLanInterfaceArrayMap;
    }

    public void setIc2LanInterfaceArrayMap(ArrayMap<Integer, Ic2LanInterface> map) {
        ic2CurrentDeviceLanInterfaceArrayMap = map;
    }

    /**
     * Three states: null means unknown. It returns to null on a device change and on clear(), and
     * is not parceled.
     */
    private Boolean isCurrentDeviceRemoteAssistanceEnabled;

    public Boolean isCurrentDeviceRemoteAssistanceEnabled() {
        return isCurrentDeviceRemoteAssistanceEnabled;
    }

    public void setCurrentDeviceRemoteAssistanceEnabled(Boolean enabled) {
        isCurrentDeviceRemoteAssistanceEnabled = enabled;
    }

    private Ic2ClientList ic2CurrentDeviceClientList;

    public Ic2ClientList getIc2ClientList() {
        return ic2CurrentDeviceClientList;
    }

    /**
     * Stored as given. Device changes, clear() and a restore replace it.
     */
    public void setIc2ClientList(Ic2ClientList list) {
        ic2CurrentDeviceClientList = list;
    }

    private ArrayList<Ic2Device.Feature> ic2CurrentDeviceFeatureList;

    public boolean hasIc2CurrentDeviceFeatures() {
        return ic2CurrentDeviceFeatureList != null;
    }

    public void setIc2CurrentDeviceFeatureList(ArrayList<Ic2Device.Feature> list) {
        ic2CurrentDeviceFeatureList = list;
    }

    /**
     * Each feature check returns false when the device features are not loaded.
     */
    public boolean isCurrentDeviceToolsEnabled() {
        boolean isEnabled = false;
        if (ic2CurrentDeviceFeatureList != null) {
            isEnabled = ic2CurrentDeviceFeatureList.contains(Ic2Device.Feature.WEB_TUNNEL);
        }
        return isEnabled;
    }

    public boolean isCurrentDeviceRemoteWebAdminEnabled() {
        boolean isEnabled = false;
        if (ic2CurrentDeviceFeatureList != null) {
            isEnabled = ic2CurrentDeviceFeatureList.contains(Ic2Device.Feature.WEB_ADMIN_TUNNEL);
        }
        return isEnabled;
    }

    public boolean isCurrentDeviceRemoteWebCLIEnabled() {
        boolean isEnabled = false;
        if (ic2CurrentDeviceFeatureList != null) {
            isEnabled = ic2CurrentDeviceFeatureList.contains(Ic2Device.Feature.WEB_CLI);
        }
        return isEnabled;
    }

    /**
     * Returns true only when the loaded device features contain CARD_READING. This is separate
     * from the group-level CARD_READING_GROUP check.
     */
    public boolean isCurrentDeviceCardReadingSupported() {
        boolean isSupported = false;
        if (ic2CurrentDeviceFeatureList != null) {
            isSupported = ic2CurrentDeviceFeatureList.contains(Ic2Device.Feature.CARD_READING);
        }
        return isSupported;
    }
}
