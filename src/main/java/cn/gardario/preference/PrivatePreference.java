/*
 * Keeps one process-wide SharedPreferences handle that init fills and getValue reads strings from.
 */
package cn.gardario.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored settings, read from the app's default SharedPreferences file, <package>_preferences.
 * init must run before getValue.
 */
public class PrivatePreference {

    private static SharedPreferences mPreferences = null;

    public static void init(Context context) {
        // Same file name and mode as the default preferences, so values saved through
        // PreferenceManager's default instance are read here.
        mPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Throws NullPointerException until init has run.
     */
    public static String getValue(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }
}
