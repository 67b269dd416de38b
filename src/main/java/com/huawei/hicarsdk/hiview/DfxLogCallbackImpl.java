/*
 * Routes management-SDK and auth-agent diagnostics into hiviewx. The four log methods drop any
 * call whose module name or message is empty, and otherwise emit "module:message" through HiLog
 * under one shared label. The trace methods set or clear the current HiTrace id, and eventInfo
 * reports a HiEvent carrying the error type. Beyond its static constants the class holds no state.
 */
package com.huawei.hicarsdk.hiview;

import android.text.TextUtils;

import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.hiviewx.HiEvent;
import com.huawei.hiviewx.HiLog;
import com.huawei.hiviewx.HiLogLabel;
import com.huawei.hiviewx.HiTrace;
import com.huawei.hiviewx.HiTraceId;
import com.huawei.hiviewx.HiView;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;

public class DfxLogCallbackImpl implements DfxLogCallbackMethods,
        DfxCallbackMethods {
    private static final String TAG = "hicarsdk";
    private static final int DOMAIN_ID = 218118143;

    /**
     * One label is shared by all four log methods; LOG_CORE selects the core log type, and
     * DOMAIN_ID lies inside the range that HiLogLabel documents.
     */
    private static final HiLogLabel LABEL =
            new HiLogLabel(HiLog.LOG_CORE, DOMAIN_ID, TAG);

    private static final String PARAM_ERROR_TYPE = "ERRORTYPE";

    private static final String STRING_FORMAT = "%s";

    private static final String FRAGMENT_TAG_FLAG = ":";

    @Override
    public void logInfo(String modeName, String log) {
        if (TextUtils.isEmpty(modeName) || TextUtils.isEmpty(log)) {
            return;
        }
        // The joined text is passed as the argument of a "%s" format, so any % sign in the module
        // name or message is printed literally instead of being read as a format directive.
        HiLog.info(LABEL, STRING_FORMAT, modeName + FRAGMENT_TAG_FLAG + log);
    }

    @Override
    public void logWarn(String modeName, String log) {
        if (TextUtils.isEmpty(modeName) || TextUtils.isEmpty(log)) {
            return;
        }
        HiLog.warn(LABEL, STRING_FORMAT, modeName + FRAGMENT_TAG_FLAG + log);
    }

    @Override
    public void logError(String modeName, String log) {
        if (TextUtils.isEmpty(modeName) || TextUtils.isEmpty(log)) {
            return;
        }
        HiLog.error(LABEL, STRING_FORMAT, modeName + FRAGMENT_TAG_FLAG + log);
    }

    @Override
    public void logDebug(String modeName, String log) {
        if (TextUtils.isEmpty(modeName) || TextUtils.isEmpty(log)) {
            return;
        }
        HiLog.debug(LABEL, STRING_FORMAT, modeName + FRAGMENT_TAG_FLAG + log);
    }

    @Override
    public void setTraceId(HiTraceId traceId) {
        // A null id is ignored, which leaves any current trace id in place.
        if (null == traceId) {
            return;
        }
        HiTrace.setId(traceId);
    }

    @Override
    public void clearTraceId() {
        HiTrace.clearId();
    }

    @Override
    public void eventInfo(int eventId, int errorType) {
        HiEvent hiEvent = new HiEvent(eventId).putInt(PARAM_ERROR_TYPE,
                errorType);
        HiView.report(hiEvent);
    }
}
