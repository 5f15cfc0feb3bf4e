/*
 * Stands in for the server for the demo account. Each process method checks the demo credentials
 * or token and builds its answer from fixed tables (createGroupList, createDeviceList) or from
 * static state. It then posts the listener call and returns true. State that outlives a call lives
 * in static fields: favoriteGroupIds feeds the favorite flag of every group list built,
 * isPushRegistered links register, unregister and get push devices, and pushSettings links set and
 * get push settings. The methods only compare tokens and keep no session.
 */
package com.dralenia.android.incontrol.communication;

import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2DeviceList;
import com.dralenia.android.incontrol.component.Ic2FavoriteGroupList;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Ic2GroupList;
import com.dralenia.android.incontrol.component.Ic2Organization;
import com.dralenia.android.incontrol.component.Ic2PushSettingsMap;
import com.dralenia.android.incontrol.component.Ic2PushSettingsOrganizationMap;
import com.dralenia.android.incontrol.component.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * The demo account. Signing in as "demo" with the password "demo" hands out the demo tokens, and
 * every hook called with them answers from one built-in organization instead of a server. Each
 * hook returns false for any other user or token, so the real request goes out. Answers are
 * posted to the main looper, as Volley delivers them. Group bookmarks and push settings changed
 * in demo mode are kept until the process ends.
 */
class DemoData {
    /**
     * Login matches these two exactly, case included, through String.equals.
     */
    private static final String USERNAME = "demo";
    private static final String PASSWORD = "demo";
    private static final String ACCESS_TOKEN = "demo-access-token";
    private static final String REFRESH_TOKEN = "demo-refresh-token";
    /**
     * Passed through to the listener unchanged as expiresIn; a refresh hands out the same tokens
     * and the same value again.
     */
    private static final int EXPIRES_IN = 3600;
    private static final String USER_ID = "demo-user";
    private static final String ORGANIZATION_ID = "demo-organization";
    private static final String ORGANIZATION_NAME = "Demo Organization";
    /**
     * The L makes the product long, and DAY inherits it; 400 * DAY is 34,560,000,000 ms, which
     * would overflow an int.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    // Device dates are counted from here, so repeated answers are equal
    private static final long startTime = System.currentTimeMillis();
    /**
     * Starts with group 1 bookmarked, so the first favorites answer holds Head Office; being
     * static, it is shared by every caller.
     */
    private static final HashSet<Integer> favoriteGroupIds = new HashSet<>(Collections.singletonList(1));
    private static final Ic2PushSettingsOrganizationMap pushSettings = new Ic2PushSettingsOrganizationMap();
    /**
     * Only register and unregister change it; processGetPushDevices reports it.
     */
    private static boolean isPushRegistered = false;

    /**
     * A new Handler is made per call, and the runnable runs on a later pass of the main looper.
     * When called on the main thread, a listener therefore fires only after the process method has
     * returned true.
     */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Calling equals on the constant means a null token simply gives false.
     */
    private static boolean isDemoToken(String accessToken) {
        return ACCESS_TOKEN.equals(accessToken);
    }

    /**
     * Built anew on every call, so each group's favorite flag reflects favoriteGroupIds at that
     * moment and a bookmark change shows in the next list.
     */
    private static Ic2GroupList createGroupList() {
        Ic2GroupList groupList = new Ic2GroupList();

        groupList.add(new Ic2Group(1, "Head Office", 2, 0, 20, null, "Europe/London", "United Kingdom",
                "1 Demo Street, London", -0.1276, 51.5072, favoriteGroupIds.contains(1), false));
        groupList.add(new Ic2Group(2, "Branch Office", 1, 1, 5, null, "America/New_York", "United States",
                "2 Demo Avenue, New York", -74.006, 40.7128, favoriteGroupIds.contains(2), false));
        groupList.add(new Ic2Group(3, "Warehouse", 0, 1, 0, null, "Asia/Hong_Kong", "Hong Kong",
                "3 Demo Road, Hong Kong", 114.1694, 22.3193, favoriteGroupIds.contains(3), false));
        return groupList;
    }

    /**
     * A device type gives WLAN support; an online device came up three days before startTime.
     */
    private static Ic2Device createDevice(int id, String name, String productName, String deviceType, boolean online, int clientCount, String... tags) {
        // The serial pads the id to four digits, e.g. 101 gives "DEMO-0000-0101"; Locale.ENGLISH
        // keeps the digits ASCII whatever the device locale. The tags become a new mutable
        // ArrayList, so a call with no tags yields an empty list.
        return new Ic2Device(id,
                String.format(Locale.ENGLISH, "DEMO-0000-%04d", id),
                name,
                online ? "online" : "offline",
                clientCount,
                "8.0.0",
                new Date(online ? startTime : startTime - 2 * DAY),
                online ? null : new Date(startTime - 2 * DAY),
                new Date(startTime - 400 * DAY),
                productName,
                new Date(startTime + 365 * DAY),
                null,
                deviceType,
                new Date(startTime - HOUR),
                online ? new Date(startTime - 3 * DAY) : null,
                deviceType != null,
                false,
                false,
                new ArrayList<>(Arrays.asList(tags)));
    }

    private static Ic2DeviceList createDeviceList(int groupId) {
        Ic2DeviceList deviceList = new Ic2DeviceList();

        // Only ids 1 to 3 have devices; there is no default branch, so any other id returns an
        // empty list.
        switch (groupId) {
            case 1:
                deviceList.add(createDevice(101, "Main Router", "Balance Router", null, true, 12, "#star", "core"));
                deviceList.add(createDevice(102, "Lobby AP", "Wireless AP", "ap", true, 8));
                break;
            case 2:
                deviceList.add(createDevice(201, "Branch Router", "MAX Mobile Router", "balancemax", true, 5, "#heart"));
                deviceList.add(createDevice(202, "Meeting Room AP", "Wireless AP", "ap", false, 0));
                break;
            case 3:
                deviceList.add(createDevice(301, "Warehouse Router", "Balance Router", null, false, 0));
                break;
        }
        return deviceList;
    }

    static boolean processLogin(String username, String password, CommandManager.LoginListener listener) {
        // On a match the answer carries null for the id token; the demo never issues one.
        if (!USERNAME.equals(username) || !PASSWORD.equals(password)) {
            return false;
        }
        post(() -> listener.onSuccess(ACCESS_TOKEN, REFRESH_TOKEN, null, EXPIRES_IN));
        return true;
    }

    static boolean processRefreshLogin(String refreshToken, CommandManager.LoginListener listener) {
        // Keyed on the refresh token rather than the access token, so a stored demo session can
        // sign in again without the password.
        if (!REFRESH_TOKEN.equals(refreshToken)) {
            return false;
        }
        post(() -> listener.onSuccess(ACCESS_TOKEN, REFRESH_TOKEN, null, EXPIRES_IN));
        return true;
    }

    static boolean processGetUserInfo(String accessToken, CommandManager.UserInfoListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        post(() -> listener.onSuccess(new UserInfo(USER_ID, "demo@example.com", "Demo User", "active", null)));
        return true;
    }

    static boolean processGetFavoriteGroups(String accessToken, CommandManager.FavoriteGroupsListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        // Only favorite groups go in. If there are none, the list is posted with no organization
        // at all rather than an organization with zero groups. With the starting state it holds
        // the one pair 1 to Head Office.
        ArrayMap<Integer, String> groups = new ArrayMap<>();
        Ic2FavoriteGroupList favoriteGroupList = new Ic2FavoriteGroupList();

        for (Ic2Group group : createGroupList()) {
            if (group.isFavorite()) {
                groups.put(group.getId(), group.getName());
            }
        }
        if (!groups.isEmpty()) {
            favoriteGroupList.put(ORGANIZATION_ID, ORGANIZATION_NAME, groups);
        }
        post(() -> listener.onSuccess(favoriteGroupList));
        return true;
    }

    static boolean processGetOrganizationNames(String accessToken, CommandManager.OrganizationNamesListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        ArrayList<Ic2Organization> organizations = new ArrayList<>();

        organizations.add(new Ic2Organization(ORGANIZATION_ID, ORGANIZATION_NAME, "active", true));
        post(() -> listener.onSuccess(organizations));
        return true;
    }

    static boolean processGetGroupList(String accessToken, String organizationId, CommandManager.GroupListListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        Ic2GroupList groupList = createGroupList();
        int clientCount = 0;

        for (Ic2Group group : groupList) {
            clientCount += group.getClientCount();
        }
        // clientCount changes in the loop, so the lambda can't capture it; totalCount is its
        // effectively final copy.
        int totalCount = clientCount;
        post(() -> listener.onSuccess(groupList, totalCount));
        return true;
    }

    static boolean processSetGroupBookmarkEnable(String accessToken, String organizationId, int groupId, boolean enable, CommandManager.CommandGenericListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        // HashSet add and remove ignore repeats, so enabling twice or disabling an unbookmarked
        // group changes nothing. Ids outside 1 to 3 are stored but never match a demo group.
        if (enable) {
            favoriteGroupIds.add(groupId);
        } else {
            favoriteGroupIds.remove(groupId);
        }
        post(listener::onSuccess);
        return true;
    }

    static boolean processGetDeviceList(String accessToken, String organizationId, int groupId, CommandManager.DeviceListListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        // Built before posting, so every call gets its own list object.
        Ic2DeviceList deviceList = createDeviceList(groupId);
        post(() -> listener.onSuccess(deviceList));
        return true;
    }

    /**
     * The demo groups have no optional features, so a group opens on its devices tab.
     */
    static boolean processGetFeatures(String accessToken, CommandManager.DeviceFeaturesListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        // A new empty list each time, so a caller that adds to it changes no later answer.
        post(() -> listener.onSuccess(new ArrayList<>()));
        return true;
    }

    static boolean processRegisterPushDevice(String accessToken, CommandManager.RegisterPushDeviceListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        // Set before the answer is posted, so a processGetPushDevices made right after already
        // sees true.
        isPushRegistered = true;
        post(() -> listener.onSuccess(USER_ID, null, "google", null, true));
        return true;
    }

    static boolean processUnregisterPushDevice(String accessToken, CommandManager.CommandGenericListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        isPushRegistered = false;
        post(listener::onSuccess);
        return true;
    }

    static boolean processGetPushDevices(String accessToken, CommandManager.GetPushDevicesListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        // Read now into a local, so the answer shows the state at call time even if register or
        // unregister runs before the posted runnable does.
        boolean registered = isPushRegistered;
        post(() -> listener.onSuccess(registered));
        return true;
    }

    static boolean processGetPushSettings(String accessToken, CommandManager.GetPushSettingsListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        // A new outer map is filled entry by entry, each group map passed through the
        // Ic2PushSettingsMap constructor, so the caller never receives the stored pushSettings
        // object itself. It stays empty until the first set call, so an earlier answer has no
        // entries.
        Ic2PushSettingsOrganizationMap settings = new Ic2PushSettingsOrganizationMap();

        for (int i = 0; i < pushSettings.size(); i++) {
            ArrayMap<Integer, Ic2PushSettingsMap> groups = pushSettings.valueAt(i);

            for (int j = 0; j < groups.size(); j++) {
                settings.put(pushSettings.keyAt(i), groups.keyAt(j), new Ic2PushSettingsMap(groups.valueAt(j)));
            }
        }
        post(() -> listener.onSuccess(settings));
        return true;
    }

    static boolean processSetPushSettings(String accessToken, String organizationId, int groupId, Ic2PushSettingsMap groupMap, CommandManager.CommandGenericListener listener) {
        if (!isDemoToken(accessToken)) {
            return false;
        }
        // Replaces any earlier entry for the same organization and group; a new Ic2PushSettingsMap
        // is stored rather than the caller's groupMap object.
        pushSettings.put(organizationId, groupId, new Ic2PushSettingsMap(groupMap));
        post(listener::onSuccess);
        return true;
    }
}
