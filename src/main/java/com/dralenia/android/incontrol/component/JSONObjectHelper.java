/*
 * Static accessors for org.json objects and arrays, plus a way to pull a JSON body out of a Volley
 * error. Each getter returns the caller's default, or null for objects and arrays, when the parent
 * is null or the org.json call throws JSONException. That covers a missing key or a value of the
 * wrong type, so callers never handle those exceptions themselves.
 */
package com.dralenia.android.incontrol.component;

import com.android.volley.VolleyError;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectHelper {
  public static boolean getBoolean(JSONObject parent, String key, boolean def) {
    if (parent != null) {
      try {
        return parent.getBoolean(key);
      } catch (JSONException ignored) {
      }
    }
    return def;
  }

  public static int getInt(JSONObject parent, String key, int def) {
    if (parent != null) {
      try {
        return parent.getInt(key);
      } catch (JSONException ignored) {
      }
    }
    return def;
  }

  public static double getDouble(JSONObject parent, String key, double def) {
    if (parent != null) {
      try {
        return parent.getDouble(key);
      } catch (JSONException ignored) {
      }
    }
    return def;
  }

  public static String getString(JSONObject parent, String key, String def) {
    if (parent != null) {
      try {
        return parent.getString(key);
      } catch (JSONException ignored) {
      }
    }
    return def;
  }

  /**
   * A missing or unreadable key passes null on to DateHelper.parse together with the time zone.
   */
  public static Date getDate(JSONObject parent, String key, String timeZone) {
    String string = getString(parent, key, null);
    return DateHelper.parse(string, timeZone);
  }

  public static JSONObject getObject(JSONObject parent, String key) {
    if (parent != null) {
      try {
        return parent.getJSONObject(key);
      } catch (JSONException ignored) {
      }
    }
    return null;
  }

  public static JSONArray getArray(JSONObject parent, String key) {
    if (parent != null) {
      try {
        return parent.getJSONArray(key);
      } catch (JSONException ignored) {
      }
    }
    return null;
  }

  public static JSONObject getArrayObject(JSONArray parent, int index) {
    if (parent != null) {
      try {
        return parent.getJSONObject(index);
      } catch (JSONException ignored) {
      }
    }
    return null;
  }

  /**
   * Decodes the error response body with the platform default charset. Returns null when there is
   * no response or body, or when the text is not a JSON object.
   */
  public static JSONObject getJSONResponse(VolleyError volleyError) {
    if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
      try {
        return new JSONObject(new String(volleyError.networkResponse.data));
      } catch (JSONException ignored) {
      }
    }
    return null;
  }
}
