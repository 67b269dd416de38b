/*
 * Keeps the context passed at init in a volatile static field, so a write on one thread is visible
 * to readers on others, and checks hex strings.
 */
package com.huawei.hicarsdk;

import android.content.Context;

/**
 * Holds the context the SDK was initialised with and small string checks.
 */
class Util {
    private static volatile Context mContext;

    private Util() {
    }

    /**
     * Keeps the context given to HiCarAdapter.init.
     *
     * @param context the caller's context
     */
    static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns the context given to HiCarAdapter.init, or null before init.
     *
     * @return the SDK's context
     */
    static Context getContext() {
        return mContext;
    }

    /**
     * Whether the string is non-empty and made of hex digits only.
     *
     * @param str string to check
     * @return true for a hex string
     */
    static boolean isHexString(String str) {
        // matches needs the whole string to fit and + needs at least one digit, so "1aF" passes
        // while an empty string and "12g" fail.
        return str != null && str.matches("[0-9A-Fa-f]+");
    }
}
