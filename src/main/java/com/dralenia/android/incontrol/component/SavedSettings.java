/*
 * Static helpers that store the device-client list sort choice as an int in a private preferences
 * file, separate from the profile store's "session" file. Writes use apply(), which updates the
 * in-memory values at once and saves to disk in the background, so a read right after a set sees
 * the new value.
 */
package com.dralenia.android.incontrol.component;

import android.content.Context;
import android.content.SharedPreferences;

public class SavedSettings {
    private static final String SHARED_PREFERENCES_NAME = "com.dralenia.android.incontrol";

    private static final String KEY_DEVICE_CLIENT_LIST_SORT_METHOD = "device_client_list_sort_key";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void saveInt(Context context, String key, int value) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns defaultValue only when the key has never been set.
     */
    public static int getDeviceClientListSortMethod(Context context, int defaultValue) {
        return getSharedPreferences(context).getInt(KEY_DEVICE_CLIENT_LIST_SORT_METHOD, defaultValue);
    }

    public static void setDeviceClientListSortMethod(Context context, int position) {
        saveInt(context, KEY_DEVICE_CLIENT_LIST_SORT_METHOD, position);
    }
}
