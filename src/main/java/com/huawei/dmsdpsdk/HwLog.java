/*
 * Static pass-throughs to android.util.Log at debug, info and error level, using the caller's tag.
 */
package com.huawei.dmsdpsdk;

import android.util.Log;

/**
 * Log of the DMSDP client, over android.util.Log.
 */
public final class HwLog {
    /**
     * A private constructor, so the class is only used through its static methods.
     */
    private HwLog() {
    }

    /**
     * @param tag tag
     * @param msg message
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * @param tag tag
     * @param msg message
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * @param tag tag
     * @param msg message
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
