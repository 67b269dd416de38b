package com.huawei.hicarsdk.hiview;

import android.util.Log;

/**
 * Each call writes to the Android log under "HICARSDK" first and then to HiLog through a shared
 * DfxLogCallbackImpl.
 */
public class HwLog {
    private static final String TAG = "HICARSDK";

    /**
     * One instance serves all static methods; it keeps no per-instance state.
     */
    private static DfxLogCallbackImpl sDfxLogInstance =
            new DfxLogCallbackImpl();

    private static final String FRAGMENT_TAG_FLAG = ":";

    private HwLog() {

    }

    /**
     * Send a {@link Log#ERROR} log message.
     *
     * @param modeName Used to identify module.
     * @param log      The message you would like logged.
     */
    public static void error(String modeName, String log) {
        Log.e(TAG, modeName + FRAGMENT_TAG_FLAG + log);
        // A null module name still reaches logcat as "null:..."; the HiLog path skips null or
        // empty input.
        sDfxLogInstance.logError(modeName, log);
    }

    /**
     * Send a {@link Log#ERROR} log message and log the exception.
     *
     * @param modeName Used to identify module.
     * @param log      The message you would like logged.
     * @param throwable An exception to log.
     */
    public static void error(String modeName, String log, Throwable throwable) {
        // The throwable reaches only the Android log; HiLog receives just the module name and
        // message.
        Log.e(TAG, modeName + FRAGMENT_TAG_FLAG + log, throwable);
        sDfxLogInstance.logError(modeName, log);
    }

    /**
     * Send a {@link Log#WARN} log message.
     *
     * @param modeName Used to identify module.
     * @param log      The message you would like logged.
     */
    public static void warn(String modeName, String log) {
        Log.w(TAG, modeName + FRAGMENT_TAG_FLAG + log);
        sDfxLogInstance.logWarn(modeName, log);
    }

    /**
     * Send a {@link Log#WARN} log message and log the exception.
     *
     * @param modeName Used to identify module.
     * @param log      The message you would like logged.
     * @param throwable An exception to log.
     */
    public static void warn(String modeName, String log, Throwable throwable) {
        Log.w(TAG, modeName + FRAGMENT_TAG_FLAG + log, throwable);
        sDfxLogInstance.logWarn(modeName, log);
    }

    /**
     * Send a {@link Log#INFO} log message.
     *
     * @param modeName Used to identify module.
     * @param log      The message you would like logged.
     */
    public static void info(String modeName, String log) {
        Log.i(TAG, modeName + FRAGMENT_TAG_FLAG + log);
        sDfxLogInstance.logInfo(modeName, log);
    }

    /**
     * Send a {@link Log#INFO} log message and log the exception.
     *
     * @param modeName Used to identify module.
     * @param log      The message you would like logged.
     * @param throwable An exception to log.
     */
    public static void info(String modeName, String log, Throwable throwable) {
        Log.i(TAG, modeName + FRAGMENT_TAG_FLAG + log, throwable);
        sDfxLogInstance.logInfo(modeName, log);
    }
}
