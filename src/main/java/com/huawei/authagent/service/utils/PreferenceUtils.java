package com.huawei.authagent.service.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Stores booleans in the app-private "remote_device_prof" preferences file.
 */
public class PreferenceUtils {
    private static final String TAG = ":PrefUtils_AUTH";

    private static final String PREFERENCE_NAME = "remote_device_prof";

    private PreferenceUtils() {
    }

    /**
     * put boolean value
     *
     * @param context context
     * @param key     key of the param
     * @param value   value of the param
     *
     */
    public static void putBoolean(Context context, String key, boolean value) {
        // An empty key or null context skips the write and leaves any stored value unchanged.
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
     * get boolean value
     *
     * @param context      context
     * @param key          key of the param
     * @param defaultValue default value
     * @return current value of the param
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (!isValidParam(context, key)) {
            // Invalid arguments return defaultValue, the same as a missing key.
            return defaultValue;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    private static boolean isValidParam(Context context, String key) {
        // The key is checked before the context, so with both invalid only "key is empty" is
        // logged.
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
