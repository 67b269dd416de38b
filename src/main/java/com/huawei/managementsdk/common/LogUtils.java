package com.huawei.managementsdk.common;

import android.util.Log;

import com.huawei.managementsdk.datasocket.dfx.DfxWrapper;

/**
 * Record debugging information tool class,log tag is HiCarManagement
 *
 */
public final class LogUtils {
    /**
     * LOG TAG
     */
    private static final String TAG = "HiCarManagement ";

    /**
     * Private constructor
     */
    private LogUtils() {
    }

    /**
     * Output INFO level log information
     *
     * @param subTag Subtag
     * @param msg Want to output the original information of the log
     */
    public static void i(String subTag, String msg) {
        // Info, warn and error also go to DfxWrapper; debug, verbose and infoDfx go only to the
        // Android log.
        Log.i(TAG, subTag + msg);
        DfxWrapper.logInfo(TAG, subTag + msg);
    }

    /**
     * Output DEBUG level log information
     *
     * @param subTag Subtag
     * @param msg Want to output the original information of the log
     */
    public static void d(String subTag, String msg) {
        Log.d(TAG, subTag + msg);
    }

    /**
     * Output VERBOSE level log information
     *
     * @param subTag Subtag
     * @param msg Want to output the original information of the log
     */
    public static void v(String subTag, String msg) {
        Log.v(TAG, subTag + msg);
    }

    /**
     * Output ERROR level log information
     *
     * @param subTag Subtag
     * @param msg Want to output the original information of the log
     */
    public static void e(String subTag, String msg) {
        Log.e(TAG, subTag + msg);
        DfxWrapper.logError(TAG, subTag + msg);
    }

    /**
     * Output WARN level log information
     *
     * @param subTag Subtag
     * @param msg Want to output the original information of the log
     */
    public static void w(String subTag, String msg) {
        Log.w(TAG, subTag + msg);
        DfxWrapper.logWarn(TAG, subTag + msg);
    }

    /**
     * Output INFO level log information(DFX)
     *
     * @param subTag Subtag
     * @param msg Want to output the original information of the log
     */
    public static void infoDfx(String subTag, String msg) {
        // Unlike i, this does not call DfxWrapper, so these messages never reach the DFX log
        // callbacks.
        Log.i(TAG, subTag + msg);
    }
}
