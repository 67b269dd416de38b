/*
 * Holds one process-wide AuthCallbackMethods reference in a lazily created singleton, so other
 * components such as DeviceStorageAdapter can fetch the host callbacks for secure-file reads and
 * writes. Until setAuthCallbackMethods runs, getAuthCallbackMethods returns null, and those
 * callers return early.
 */
package com.huawei.authagent.service.common;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.service.utils.LogUtils;

public class AuthCallbackAdapter {
    private static AuthCallbackAdapter sInstance = null;
    private static final String TAG = "AuthCallbackAdapter ";
    private AuthCallbackMethods mAuthCallbackMethods;

    public static synchronized AuthCallbackAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new AuthCallbackAdapter();
        }
        return sInstance;
    }

    public AuthCallbackMethods getAuthCallbackMethods() {
        return mAuthCallbackMethods;
    }

    public void setAuthCallbackMethods(AuthCallbackMethods authCallbackMethods) {
        LogUtils.i(TAG, "setAuthCallbackMethods :" + authCallbackMethods);
        this.mAuthCallbackMethods = authCallbackMethods;
    }
}
