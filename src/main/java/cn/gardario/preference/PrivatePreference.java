package cn.gardario.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stored settings, read from the app's default SharedPreferences. init must run before getValue.
 */
public class PrivatePreference {

    private static SharedPreferences mPreferences = null;

    public static void init(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getValue(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }
}
