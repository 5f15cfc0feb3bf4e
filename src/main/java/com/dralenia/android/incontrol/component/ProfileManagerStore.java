/*
 * Keeps custom server profiles and their login sessions in the private "session" preferences file,
 * with one key per field built as "Profile" + id + suffix. A space-separated id list under a
 * separate key records which custom profiles exist and in what order, and the active profile id
 * has its own key. Every write goes through one shared Editor, and changes stay queued until a
 * method calls setCommit, so the private setters alone persist nothing. Reads catch
 * ClassCastException and fall back to null, 0 or false when a key holds a value of another type.
 */
package com.dralenia.android.incontrol.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

class ProfileManagerStore {
    private final String KEY_PREFIX = "Profile";
    private final String KEY_PROFILE_ORDER = "ProfileOrder";
    private final String KEY_SUFFIX_ALIAS = "Alias";
    private final String KEY_SUFFIX_DOMAIN = "Domain";
    private final String KEY_SUFFIX_ALLOW_UNTRUSTED_CERT = "AUC";
    private final String KEY_SUFFIX_ACCESS_TOKEN = "AT";
    private final String KEY_SUFFIX_REFRESH_TOKEN = "RT";
    private final String KEY_SUFFIX_EXPIRES_IN = "EI";
    private final String KEY_SUFFIX_LAST_REFRESH_TIME = "LRT";
    private final String KEY_PROFILE_ACTIVE_ID = "ProfileDefault";

    /**
     * Created once and reused by all writers, so changes queued by any method are written together
     * by the next setCommit call, including ones left by setCustomProfileIdArrayList.
     */
    private final SharedPreferences.Editor editor;
    private final SharedPreferences sharedPreferences;

    ProfileManagerStore(Context context) {
        sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * Writes everything queued on the shared editor synchronously.
     */
    private void setCommit() {
        editor.commit();
    }

    private String getPreferenceKey(int id,
                                    String keySuffix) {
        // For example, id 3 with suffix "AT" gives the key "Profile3AT".
        return KEY_PREFIX + id + keySuffix;
    }

    /**
     * Returns defaultValue when the key is absent or holds a non-string value.
     */
    private String getStringValue(String key, String defaultValue) {
        try {
            return sharedPreferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    private void setStringValue(String key, String value) {
        editor.putString(key, value);
    }

    private void setIntValue(String key, int value) {
        editor.putInt(key, value);
    }

    private void setBooleanValue(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    private void removeKey(String key) {
        editor.remove(key);
    }

    private String getProfileStringValue(int id, String keySuffix) {
        return getStringValue(getPreferenceKey(id, keySuffix), null);
    }

    /**
     * A missing key or a value of another type reads as 0.
     */
    private int getProfileIntValue(int id, String keySuffix) {
        try {
            return sharedPreferences.getInt(getPreferenceKey(id, keySuffix), 0);
        } catch (ClassCastException e) {
            return 0;
        }
    }

    /**
     * A missing key or a value of another type reads as false.
     */
    private boolean getProfileBooleanValue(int id, String keySuffix) {
        try {
            return sharedPreferences.getBoolean(getPreferenceKey(id, keySuffix), false);
        } catch (ClassCastException e) {
            return false;
        }
    }

    private void setProfileStringValue(int id, String keySuffix, String value) {
        setStringValue(getPreferenceKey(id, keySuffix), value);
    }

    private void setProfileIntValue(int id, String keySuffix, int value) {
        setIntValue(getPreferenceKey(id, keySuffix), value);
    }

    private void setProfileBooleanValue(int id, String keySuffix, boolean value) {
        setBooleanValue(getPreferenceKey(id, keySuffix), value);
    }

    private void removeProfileKey(int id, String keySuffix) {
        String key = getPreferenceKey(id, keySuffix);
        editor.remove(key);
    }

    /**
     * Reads as 0 when unset or stored as another type.
     */
    public int getActiveProfileId() {
        try {
            return sharedPreferences.getInt(KEY_PROFILE_ACTIVE_ID, 0);
        } catch (ClassCastException e) {
            return 0;
        }
    }

    public void setActiveProfileId(int id) {
        editor.putInt(KEY_PROFILE_ACTIVE_ID, id);
        setCommit();
    }

    /**
     * Splits the stored order string on single spaces and drops any token that is not an integer,
     * so "1 3 2" gives [1, 3, 2]. An empty or unset value splits into one empty token, which fails
     * to parse and gives an empty list.
     */
    ArrayList<Integer> getCustomProfileIdArrayList() {
        String string = getStringValue(KEY_PROFILE_ORDER, "");
        String[] stringArray = string.split(" ");
        ArrayList<Integer> list = new ArrayList<>();
        for (String strId : stringArray) {
            try {
                int i = Integer.parseInt(strId);
                list.add(i);
            } catch (NumberFormatException ignored) {
            }
        }
        return list;
    }

    /**
     * Joins with single spaces, so [1, 3] becomes "1 3". This only queues the write, and the
     * caller must commit.
     */
    void setCustomProfileIdArrayList(ArrayList<Integer> list) {
        String string = TextUtils.join(" ", list);
        setStringValue(KEY_PROFILE_ORDER, string);
    }

    /**
     * Scans ids 1 to 99 and returns the lowest one not in the order list, so freed ids are reused;
     * for example, [1, 2, 4] gives 3. Returns -1 when all 99 are taken.
     */
    private int findFreeCustomProfileId() {
        ArrayList<Integer> list = getCustomProfileIdArrayList();
        for (int i = 1; i < 100; i++) {
            if (!list.contains(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the new id, or -1 when no id is free or the domain passes neither Util check; in
     * that case nothing is queued or committed.
     */
    int addCustomProfile(String domain, String alias) {
        int id = findFreeCustomProfileId();
        if (id > 0 && (Util.isDomain(domain) || Util.isIP(domain))) {
            setProfileStringValue(id, KEY_SUFFIX_DOMAIN, domain);
            setProfileStringValue(id, KEY_SUFFIX_ALIAS, alias);
            // The new id is appended, so it goes to the end of the stored order.
            ArrayList<Integer> list = getCustomProfileIdArrayList();
            list.add(id);
            setCustomProfileIdArrayList(list);
            setCommit();
        } else {
            id = -1;
        }
        return id;
    }

    /**
     * Acts only on ids above 0 and does not check the domain format.
     */
    void editCustomProfile(int id, String domain, String alias, boolean isAllowedUntrustedCert) {
        if (id > 0) {
            setProfileStringValue(id, KEY_SUFFIX_DOMAIN, domain);
            setProfileStringValue(id, KEY_SUFFIX_ALIAS, alias);
            setProfileBooleanValue(id, KEY_SUFFIX_ALLOW_UNTRUSTED_CERT, isAllowedUntrustedCert);
            setCommit();
        }
    }

    void editCustomProfile(int id, boolean isAllowedUntrustedCert) {
        if (id > 0) {
            setProfileBooleanValue(id, KEY_SUFFIX_ALLOW_UNTRUSTED_CERT, isAllowedUntrustedCert);
            setCommit();
        }
    }

    /**
     * The order-list update and the key removals are only queued here, and the commit inside
     * removeLoginSession writes them all at once.
     */
    void removeCustomProfile(int id) {
        if (id > 0) {
            ArrayList<Integer> list = getCustomProfileIdArrayList();
            int index = list.indexOf(id);
            if (index >= 0) {
                list.remove(index);
                setCustomProfileIdArrayList(list);
            }
            removeProfileKey(id, KEY_SUFFIX_DOMAIN);
            removeProfileKey(id, KEY_SUFFIX_ALIAS);
            removeProfileKey(id, KEY_SUFFIX_ALLOW_UNTRUSTED_CERT);
            removeProfileKey(id, KEY_SUFFIX_ACCESS_TOKEN);
            removeProfileKey(id, KEY_SUFFIX_REFRESH_TOKEN);
            removeProfileKey(id, KEY_SUFFIX_EXPIRES_IN);
            removeProfileKey(id, KEY_SUFFIX_LAST_REFRESH_TIME);
            removeLoginSession(id);
        }
    }

    /**
     * Returns null when the stored domain is missing or passes neither the domain check nor the IP
     * check.
     */
    String getCustomProfileAddress(int id) {
        String domain = getProfileStringValue(id, KEY_SUFFIX_DOMAIN);
        return Util.isDomain(domain) || Util.isIP(domain) ? domain : null;
    }

    String getCustomProfileAlias(int id) {
        return getProfileStringValue(id, KEY_SUFFIX_ALIAS);
    }

    /**
     * Accepts id 0 as well as positive ids, whereas the profile edit methods require ids above 0.
     */
    void setLoginSession(int id, String accessToken, String refreshToken, int expiresIn, int lastRefreshTime) {
        if (id >= 0) {
            setProfileStringValue(id, KEY_SUFFIX_ACCESS_TOKEN, accessToken);
            setProfileStringValue(id, KEY_SUFFIX_REFRESH_TOKEN, refreshToken);
            setProfileIntValue(id, KEY_SUFFIX_EXPIRES_IN, expiresIn);
            setProfileIntValue(id, KEY_SUFFIX_LAST_REFRESH_TIME, lastRefreshTime);
            setCommit();
        }
    }

    /**
     * Commits at once, which also flushes any other changes already queued on the shared editor.
     */
    void removeLoginSession(int id) {
        if (id >= 0) {
            removeProfileKey(id, KEY_SUFFIX_ACCESS_TOKEN);
            removeProfileKey(id, KEY_SUFFIX_REFRESH_TOKEN);
            removeProfileKey(id, KEY_SUFFIX_EXPIRES_IN);
            removeProfileKey(id, KEY_SUFFIX_LAST_REFRESH_TIME);
            setCommit();
        }
    }

    String getSessionAccessToken(int id) {
        return getProfileStringValue(id, KEY_SUFFIX_ACCESS_TOKEN);
    }

    String getSessionRefreshToken(int id) {
        return getProfileStringValue(id, KEY_SUFFIX_REFRESH_TOKEN);
    }

    /**
     * Reads as 0 when no session is stored for the id.
     */
    int getSessionExpiresIn(int id) {
        return getProfileIntValue(id, KEY_SUFFIX_EXPIRES_IN);
    }

    int getSessionLastRefreshTime(int id) {
        return getProfileIntValue(id, KEY_SUFFIX_LAST_REFRESH_TIME);
    }

    /**
     * Commits at once and accepts id 0, unlike editCustomProfile.
     */
    void setUntrustedCertAllowed(int id, boolean allow) {
        if (id >= 0) {
            setProfileBooleanValue(id, KEY_SUFFIX_ALLOW_UNTRUSTED_CERT, allow);
            setCommit();
        }
    }

    boolean getUntrustedCertAllowed(int id) {
        return getProfileBooleanValue(id, KEY_SUFFIX_ALLOW_UNTRUSTED_CERT);
    }
}
