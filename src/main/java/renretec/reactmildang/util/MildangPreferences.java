/*
 * Reads and writes strings and booleans in one private preferences file named mildang, fetched
 * anew by each call. Writes use apply, so they reach disk in the background. A read right after a
 * write still sees the new value, because the same in-memory SharedPreferences object serves that
 * name.
 */
package renretec.reactmildang.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MildangPreferences {
    private static final String PREFS_NAME = "mildang";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getMySharedPreferences(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setMySharedPreferences(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A key that was never set reads as false.
        return getPreferences(context).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
