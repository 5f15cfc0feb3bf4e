/*
 * Maps each push notification type to an on or off flag. It accepts wire keys as strings and
 * ignores unknown keys with a warning, gives reads a default, and exports the map as a JSON object
 * keyed by each type's key.
 */
package com.dralenia.android.incontrol.component;

import android.util.Log;

import androidx.collection.ArrayMap;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Ic2PushSettingsMap extends ArrayMap<Ic2PushType, Boolean> {
    public Ic2PushSettingsMap() {
        super();
    }

    /**
     * A null source gives an empty map. Entries with null values are skipped.
     */
    public Ic2PushSettingsMap(Ic2PushSettingsMap source) {
        super();
        if (source != null) {
            for (Ic2PushType key : source.keySet()) {
                Boolean value = source.get(key);
                if (value != null) {
                    set(key, value);
                }
            }
        }
    }

    /**
     * Returns this map so that calls can be chained.
     */
    public Ic2PushSettingsMap set(Ic2PushType key, boolean value) {
        put(key, value);
        return this;
    }

    public void set(String key, boolean value) {
        try {
            // An unknown key such as "foo" makes parse throw. The exception is caught here, a
            // warning is logged, and the map stays unchanged.
            put(Ic2PushType.parse(key), value);
        } catch (EnumConstantNotPresentException e) {
            Log.w("InControl", String.format(Locale.ENGLISH, "Unknown notification type %s=%B", key, value));
        }
    }

    public boolean get(Ic2PushType key, boolean defaultValue) {
        Boolean result = get(key);
        // A missing key or a null value gives defaultValue.
        return result != null ? result : defaultValue;
    }

    /**
     * True only if at least one type is switched on. A map holding only false values gives false.
     */
    public boolean hasValues() {
        for (Ic2PushType key : keySet()) {
            Boolean value = get(key);
            if (value != null && value) {
                return true;
            }
        }
        return false;
    }

    public JSONObject buildJSONObject() {
        JSONObject result = new JSONObject();
        for (Map.Entry<Ic2PushType, Boolean> item : entrySet()) {
            try {
                // Example: {WAN=true} becomes {"wan":true}. If put throws JSONException, that
                // entry is left out and the loop goes on.
                result.put(item.getKey().key, item.getValue());
            } catch (JSONException e) {
                // ignored
            }
        }
        return result;
    }
}
