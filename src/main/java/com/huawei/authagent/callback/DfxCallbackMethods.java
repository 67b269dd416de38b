/*
 * Callback interface through which the host receives event reports with an error type, leveled log
 * lines, and trace-id set and clear calls.
 */
package com.huawei.authagent.callback;

import com.huawei.hiviewx.HiTraceId;

public interface DfxCallbackMethods {
    void eventInfo(int eventId, int errorType);

    void logInfo(String tag, String msg);

    void logWarn(String tag, String msg);

    void logError(String tag, String msg);

    void logDebug(String tag, String msg);

    void setTraceId(HiTraceId traceId);

    void clearTraceId();
}
