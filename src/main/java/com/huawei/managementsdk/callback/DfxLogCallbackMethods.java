package com.huawei.managementsdk.callback;

/**
 * Dfx Logs Callback Methods
 *
 */
public interface DfxLogCallbackMethods {
    /**
     * Log Info
     *
     * @param tag Tag
     * @param msg Msg
     */
    void logInfo(String tag, String msg);

    /**
     * Log Warn
     *
     * @param tag Tag
     * @param msg Msg
     */
    void logWarn(String tag, String msg);

    /**
     * Log Error
     *
     * @param tag Tag
     * @param msg Msg
     */
    void logError(String tag, String msg);

    /**
     * Log Debug
     *
     * @param tag Tag
     * @param msg Msg
     */
    void logDebug(String tag, String msg);
}
