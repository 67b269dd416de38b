package com.huawei.managementsdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferences Utils
 *
 */
public class PreferenceUtils {
    private static final String TAG = ":PrefUtils_Manage";
    /**
     * All values share this one private preferences file.
     */
    private static final String PREFERENCE_NAME = "remote_device_prof";

    private PreferenceUtils() {
    }

    /**
     * Put Boolean
     *
     * @param context context
     * @param key key
     * @param value value
     */
    public static void putBoolean(Context context, String key, final boolean value) {
        // Invalid context or key: nothing is stored.
        if (!isValidParam(context, key)) {
            LogUtils.w(TAG, "put fail");
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread. Its success result is not checked.
        editor.commit();
    }

    /**
     * Get Boolean
     *
     * @param context context
     * @param key key
     * @param defValue value returned when the key is missing or params are invalid
     * @return boolean
     */
    public static boolean getBoolean(Context context, String key, final boolean defValue) {
        // Invalid context or key: fall back to the default value.
        if (!isValidParam(context, key)) {
            return defValue;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // Reading a key stored with a non-boolean type throws ClassCastException rather than
        // returning defValue.
        return preferences.getBoolean(key, defValue);
    }

    /**
     * Check is it a valid parameter
     *
     * @param context context
     * @param key key
     * @return boolean
     */
    private static boolean isValidParam(Context context, String key) {
        // The key is checked before the context, so an empty key is reported even when the context
        // is also null.
        if (TextUtils.isEmpty(key)) {
            LogUtils.w(TAG, "key is empty");
            return false;
        }
        if (context == null) {
            LogUtils.w(TAG, "context is null");
            return false;
        }
        return true;
    }
}
