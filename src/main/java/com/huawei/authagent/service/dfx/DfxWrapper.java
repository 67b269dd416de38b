/*
 * Routes failure events, trace ids and log lines from the auth agent to a DfxCallbackMethods
 * implementation registered through setDfxCallbackMethods on the single shared instance. Each
 * failure method reports the same event id with its own error code from 1 to 5. Until a callback
 * is registered, every reporting, trace and log method returns without effect, except that
 * traceBegin still converts the id and logs HiTrace's current chain id. LogUtils' i, w and e feed
 * into the log methods here, so registering the callback also turns on forwarding of those log
 * lines.
 */
package com.huawei.authagent.service.dfx;

import android.text.TextUtils;

import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;
import com.huawei.hiviewx.HiTrace;
import com.huawei.hiviewx.HiTraceId;

public class DfxWrapper {
    private static final String TAG = "DfxWrapper ";

    // 事件ID,打点使用
    private static final int DEVICE_EVENT_ID = 906001001;

    // 握手失败
    private static final int HANDSHAKE_FAIL = 1;

    // 認證失敗
    private static final int AUTHENTICATION_FAIL = 2;

    // 調用nearby接口報錯
    private static final int CALL_NEARBY_INTERFACE_FAIL = 3;

    // 調用hichain服務失敗
    private static final int CALL_HICHAIN_INTERFACE_FAIL = 4;

    // 初始化參數失敗
    private static final int INIT_AUTHAGENT_PARAMS_FAIL = 5;


    /**
     * Created lazily by getInstance; synchronized keeps concurrent first calls from building two.
     */
    private static DfxWrapper sInstance;

    /**
     * Stays null until a non-null callback is set; a later null argument leaves the current
     * callback in place.
     */
    private DfxCallbackMethods mDfxCallbackMethods;

    public static synchronized DfxWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new DfxWrapper();
        }

        return sInstance;
    }

    /**
     * 设置打点与日志的回调实现，设置后才能实现对应功能
     *
     * @param dfxLogCallbackMethods DfxCallbackMethods对象
     */
    public void setDfxCallbackMethods(DfxCallbackMethods dfxLogCallbackMethods) {
        if (dfxLogCallbackMethods != null) {
            // Uses infoDfx, which writes only to the Android log and not back through this
            // wrapper.
            LogUtils.infoDfx(TAG, "set dfx methods");
            mDfxCallbackMethods = dfxLogCallbackMethods;
        }
    }

    private void reportEventWithErrorType(int errorType) {
        if (mDfxCallbackMethods == null) {
            return;
        }
        LogUtils.i(TAG, "report auth event = " + errorType);
        mDfxCallbackMethods.eventInfo(DEVICE_EVENT_ID, errorType);
    }

    /**
     * 握手失败事件打点
     */
    public void handshakeFail() {
        reportEventWithErrorType(HANDSHAKE_FAIL);
    }

    /**
     * 认证失败事件打点
     */
    public void authenticationFail() {
        reportEventWithErrorType(AUTHENTICATION_FAIL);
    }

    /**
     * 调用nearby接口失败事件打点
     */
    public void callNearByInterfaceFail() {
        reportEventWithErrorType(CALL_NEARBY_INTERFACE_FAIL);
    }

    /**
     * 調用hichain失敗事件打點
     */
    public void callHiChainInterfaceFail() {
        reportEventWithErrorType(CALL_HICHAIN_INTERFACE_FAIL);
    }

    /**
     * 初始化入口函数失败事件打点
     */
    public void initAuthFailByParams() {
        reportEventWithErrorType(INIT_AUTHAGENT_PARAMS_FAIL);
    }

    /**
     * begin trace
     *
     * @param traceId 十六进制字符串形式的traceId
     */
    public void traceBegin(String traceId) {
        if (TextUtils.isEmpty(traceId)) {
            return;
        }

        // Two hex characters make one byte once spaces are removed, so "0a 1b 2c" yields three
        // bytes.
        byte[] traceIdBytes = CommonUtil.hexToBytes(traceId);
        LogUtils.i(TAG, "trace id length = " + traceIdBytes.length);
        setTraceId(new HiTraceId(traceIdBytes));

        // Reads the id HiTrace currently holds and logs its chain id.
        HiTraceId hiTraceId = HiTrace.getId();
        LogUtils.i(TAG, "get chain id = " + hiTraceId.getChainId());
    }

    private void setTraceId(HiTraceId hiTraceId) {
        if (mDfxCallbackMethods == null || hiTraceId == null) {
            return;
        }

        LogUtils.i(TAG, "set trace id");
        mDfxCallbackMethods.setTraceId(hiTraceId);
    }

    /**
     * 清除上次链路信息
     */
    public void clearTraceId() {
        if (mDfxCallbackMethods == null) {
            return;
        }

        LogUtils.i(TAG, "clear trace id");
        mDfxCallbackMethods.clearTraceId();
    }

    public void logInfo(String tag, String msg) {
        // Empty tags or messages are dropped before reaching the callback, as is everything while
        // no callback is set.
        if (mDfxCallbackMethods == null || TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }

        mDfxCallbackMethods.logInfo(tag, msg);
    }

    public void logWarn(String tag, String msg) {
        if (mDfxCallbackMethods == null || TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }

        mDfxCallbackMethods.logWarn(tag, msg);
    }

    public void logError(String tag, String msg) {
        if (mDfxCallbackMethods == null || TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }

        mDfxCallbackMethods.logError(tag, msg);
    }
}
