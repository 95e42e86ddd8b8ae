// Stand-in for the unserved library "tray" (net.grandcentrix.tray): a small working replacement on
// SharedPreferences, written from this app's calls.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/** A preference module: one SharedPreferences file named after the module, values kept as text. */
public class TrayPreferences {
    private final SharedPreferences prefs;

    /**
     * The version argument is ignored in this stub. Tray itself keeps the module behind a content
     * provider and runs its upgrade hooks when the version changes.
     */
    public TrayPreferences(Context context, String module, int version) {
        prefs = context.getSharedPreferences(module, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        String value = prefs.getString(key, null);
        if (value == null) return defaultValue;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = prefs.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean put(String key, Object value) {
        return prefs.edit().putString(key, String.valueOf(value)).commit();
    }

    public boolean remove(String key) {
        return prefs.edit().remove(key).commit();
    }
}
