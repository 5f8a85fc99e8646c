/*
 * Wraps the private UserInfo SharedPreferences file in a lazily created singleton with typed
 * getters and setters keyed by PrefKey strings. Writes use apply, so they return before the change
 * reaches disk.
 */
package in.callelin.storysaver.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoPrefs {

    /**
     * Built from the first context passed to getInstance; later contexts are ignored.
     */
    private static UserInfoPrefs instance;
    private SharedPreferences prefs;

    public UserInfoPrefs(Context context) {
        prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    public static UserInfoPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoPrefs(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // Missing keys read as empty string here, 0 in getInt and false in getBoolean.
        return prefs.getString(key, "");
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putJson(String key, JSONObject value) {
        prefs.edit().putString(key, String.valueOf(value)).apply();
    }

    public JSONObject getJson(String key) throws JSONException {
        // Returns null when the key is missing or stored empty; otherwise parses the text and
        // throws JSONException if it is not a JSON object.
        return !prefs.getString(key, "").isEmpty() ? new JSONObject(prefs.getString(key, null)) : null;
    }

    /**
     * These strings are the stored key names, so renaming one makes values saved under the old
     * name appear missing.
     */
    public enum PrefKey {
        KEY_IS_DARK("isDark"),
        KEY_DONT_SHOW_STORAGE("storage"),
        KEY_USER("user"),
        KEY_AUTODETECT("auto_detect"),
        KEY_REVIEW("review"),
        KEY_PURCHASE("purchase");

        PrefKey(String s) {
            value = s;
        }

        private final String value;

        public String getValue() {
            return value;
        }
    }
}
