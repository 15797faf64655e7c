/*
 * Reads and writes single SharedPreferences values, choosing the typed getter or setter from the
 * runtime class of the default or value passed.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

    /**
     * The default's class picks the getter, so a default whose type differs from the stored value
     * makes Android throw ClassCastException; a null default or any other type returns null
     * without reading.
     */
    public static Object getPreference(
            Context context, String fileName, String key, Object defValue) {
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (defValue instanceof String)
            return prefs.getString(key, (String)defValue);
        else if (defValue instanceof Integer)
            return prefs.getInt(key, (Integer)defValue);
        else if (defValue instanceof Boolean)
            return prefs.getBoolean(key, (Boolean)defValue);
        else if (defValue instanceof Float)
            return prefs.getFloat(key, (Float)defValue);
        else if (defValue instanceof Long)
            return prefs.getLong(key, (Long)defValue);
        else
            return null;
    }

    /**
     * Types not listed are stored as their toString text and read back only as strings; a null
     * value throws NullPointerException at toString.
     */
    public static void putPreference(
            Context context, String fileName, String key, Object value) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (value instanceof String)
            editor.putString(key, (String)value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer)value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean)value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float)value);
        else if (value instanceof Long)
            editor.putLong(key, (Long)value);
        else
            editor.putString(key, value.toString());

        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        editor.apply();
    }
}
