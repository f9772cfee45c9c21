/*
 * Wraps one private SharedPreferences file that holds string values, and turns read and write
 * failures into ConfigParseException so callers handle storage errors in one way.
 */
package app.vpn.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small string settings: tokens, the recovery code, the server choice and the pending
 * invoice. A failed read or write throws ConfigParseException.
 */
public final class KeyValueStore {
    public final SharedPreferences preferences;

    public KeyValueStore(Context context) {
        this.preferences = context.getSharedPreferences("devpool_vpn", Context.MODE_PRIVATE);
    }

    public String get(String key) throws ConfigParseException {
        try {
            // A missing key returns null, while a key that holds a non-string value makes
            // getString throw, which becomes storage_read_failed.
            return preferences.getString(key, null);
        } catch (ClassCastException exception) {
            throw new ConfigParseException("storage_read_failed", exception);
        }
    }

    public void put(String key, String value) throws ConfigParseException {
        // commit writes synchronously and returns false on failure, so a failed write surfaces
        // here rather than being lost.
        if (!preferences.edit().putString(key, value).commit()) {
            throw new ConfigParseException("storage_write_failed");
        }
    }

    public void remove(String key) throws ConfigParseException {
        if (!preferences.edit().remove(key).commit()) {
            throw new ConfigParseException("storage_write_failed");
        }
    }
}
