/*
 * Decides whether a data listener may register: it passes only when it is non-null, reports a
 * non-empty name, and that name exactly matches an entry of a fixed allow list. Each rejection is
 * logged.
 */
package com.huawei.managementsdk.datasocket;

import android.text.TextUtils;

import com.huawei.managementsdk.common.LogUtils;

class CallbackVerification {
    private static final String TAG = "CallbackVerification ";
    /**
     * Exact, case-sensitive names compared against DataListener.getCurrentName; any other name
     * fails the check.
     */
    private static final String[] LEGALITY_REGISTER_NAME = {
            "com.huawei.hicarsdk.DmsdpAdapter",
            "com.huawei.managementsdk.launcher.AppDataProcessor"
    };

    private CallbackVerification() {
    }

    protected static boolean isValidCallBack(SocketDataChannel.DataListener dataListener) {
        if (dataListener == null) {
            LogUtils.w(TAG, "callback is null");
            return false;
        }

        String currentCallBackName = dataListener.getCurrentName();
        if (TextUtils.isEmpty(currentCallBackName)) {
            LogUtils.w(TAG, "callback current name is null");
            return false;
        }

        for (String name : LEGALITY_REGISTER_NAME) {
            if (name.equals(currentCallBackName)) {
                return true;
            }
        }
        LogUtils.i(TAG, "callback is illegal");
        return false;
    }
}
