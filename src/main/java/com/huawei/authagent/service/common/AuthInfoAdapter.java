/*
 * Keeps the current session key in a lazily created singleton and copies arrays on the way in and
 * out, so callers never share the stored buffer.
 */
package com.huawei.authagent.service.common;

import com.huawei.authagent.service.utils.LogUtils;

public class AuthInfoAdapter {
    private static AuthInfoAdapter sInstance = null;
    private static final String TAG = "AuthInfoAdapter ";
    private byte[] mSessionKeys;

    public static synchronized AuthInfoAdapter getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "init AuthInfoAdapter.");
            sInstance = new AuthInfoAdapter();
        }
        return sInstance;
    }

    /**
     * Never returns null: with no key set it returns an empty array, otherwise a fresh clone.
     */
    public byte[] getSessionKey() {
        if (mSessionKeys != null) {
            LogUtils.i(TAG, "Sessionkey size is : " + mSessionKeys.length);
        }
        if (mSessionKeys == null) {
            return new byte[0];
        }
        return mSessionKeys.clone();
    }

    public void setSessionKey(byte[] sessionKey) {
        // A null argument throws NullPointerException, because clone is called on it.
        this.mSessionKeys = sessionKey.clone();
    }
}
