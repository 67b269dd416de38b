package com.huawei.authagent.service.utils;

import android.util.Log;

import com.huawei.authagent.service.dfx.DfxWrapper;

/**
 * i, w and e also forward to DfxWrapper under the fixed tag "HiCarAuth "; d and v go only to
 * logcat.
 */
public final class LogUtils {
    private static final String TAG = "HiCarAuth ";

    private LogUtils() {
    }

    /**
     * Output log info when user has selected the info level
     * or a lower one for debug use.
     *
     * @param subTag The subTag which helps to locate the log.
     * @param msg    The log message.
     */
    public static void i(String subTag, String msg) {
        // subTag is glued straight onto msg, so each subTag carries its own trailing space, e.g.
        // "CommonUtil " + "string length = 4".
        Log.i(TAG, subTag + msg);
        DfxWrapper.getInstance().logInfo(TAG, subTag + msg);
    }

    /**
     * Output log debug when user has selected the debug level
     * or a lower one for debug use.
     *
     * @param subTag The subTag which helps to locate the log.
     * @param msg    The log message.
     */
    public static void d(String subTag, String msg) {
        Log.d(TAG, subTag + msg);
    }

    /**
     * Output log verbose when user has selected the verbose level
     * for debug use.
     *
     * @param subTag The subTag which helps to locate the log.
     * @param msg    The log message.
     */
    public static void v(String subTag, String msg) {
        Log.v(TAG, subTag + msg);
    }

    /**
     * Output log error when user has selected the error level
     * or a lower one for debug use.
     *
     * @param subTag The subTag which helps to locate the log.
     * @param msg    The log message.
     */
    public static void e(String subTag, String msg) {
        Log.e(TAG, subTag + msg);
        DfxWrapper.getInstance().logError(TAG, subTag + msg);
    }

    /**
     * Output log warning when user has selected the warning level
     * or a lower one for debug use.
     *
     * @param subTag The subTag which helps to locate the log.
     * @param msg    The log message.
     */
    public static void w(String subTag, String msg) {
        Log.w(TAG, subTag + msg);
        DfxWrapper.getInstance().logWarn(TAG, subTag + msg);
    }

    /**
     * info level Dfx log
     *
     * @param subTag The subTag which helps to locate the log.
     * @param msg    The log message.
     */
    public static void infoDfx(String subTag, String msg) {
        // Writes only to logcat, never to the DfxWrapper callback.
        Log.i(TAG, subTag + msg);
    }
}
