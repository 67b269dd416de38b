/*
 * Takes results and requests from the authentication process and routes them to the registered
 * AuthCallbackMethods listener and the storage, auth-info and pairing adapters. saveSessionKey
 * holds a key in static state, and only saveServiceResult with SUCCESS passes it to
 * AuthInfoAdapter, so the key must be saved before the success result arrives; otherwise null or
 * the previous session's key is passed on. saveServiceResult also records every result in
 * HiChainAuthControl and counts PIN failures across calls. The secure-file methods delegate
 * storage to the listener and return fallback values when none is registered. onDataTransmit hands
 * outgoing authentication data to DevicePairAdapter for sending.
 */
package com.huawei.authagent.service.auth;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.common.AuthInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.connect.DevicePairAdapter;
import com.huawei.authagent.service.utils.LogUtils;

/**
 * <p>Interface class for callback functions of Native HiChain authentication.</p>
 *
 */
public class ConnectAuthCallBack {
    private static final String TAG = "ConnectAuthCallBack ";

    /**
     * If the APIs such as getSecureFileSize return -1, it indicates that the operation is failed.
     */
    private static final int INVALID_VALUE = -1;

    /**
     * Result code for a finished authentication; saveServiceResult only acts further on this and
     * FAILED, and other values are just recorded.
     */
    private static final int SUCCESS = 0;

    private static final int FAILED = 1;

    /**
     * Number of PIN failures that triggers a PIN refresh request to the listener.
     */
    private static final int DEFAULT_MAX_PIN_COUNT = 3;

    private static final int PINCODE_FAIL_DEFAULT_COUNT = 0;

    /**
     * Shared static counter of PIN failures; it is reset on success and each time a refresh is
     * requested.
     */
    private static int mPinCodeFailCount;

    /**
     * Key held between saveSessionKey and a later SUCCESS result.
     */
    private static byte[] sSessionKeys;

    static {
        mPinCodeFailCount = PINCODE_FAIL_DEFAULT_COUNT;
    }

    private ConnectAuthCallBack() {
    }

    /**
     * <p>Saves the Session Key.</p>
     *
     * @param sessionKeys session key
     */
    public static void saveSessionKey(byte[] sessionKeys) {
        // A null key leaves the previously stored key in place.
        if (sessionKeys == null) {
            LogUtils.w(TAG, "session key is null.");
            return;
        }
        LogUtils.i(TAG, "saveSessionKey length=" + sessionKeys.length);
        // Cloning keeps later changes to the caller's array out of the stored key.
        sSessionKeys = sessionKeys.clone();
    }

    /**
     * <p>Sets the authentication result.</p>
     *
     * @param result authentication result flag
     */
    public static void saveServiceResult(int result) {
        LogUtils.i(TAG, "saveServiceResult=" + result);
        // Recorded before the switch so HiChainAuthControl.resetAuth sees the result even when a
        // later step returns early.
        HiChainAuthControl.getInstance().setAuthResult(result);
        switch (result) {
            case SUCCESS:
                mPinCodeFailCount = PINCODE_FAIL_DEFAULT_COUNT;
                AuthInfoAdapter.getInstance().setSessionKey(sSessionKeys);
                AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
                // With no listener the method returns here, so clearCountTime is not called on
                // this path.
                if (authCallbackMethods == null) {
                    LogUtils.w(TAG, "authCallbackMethods null");
                    return;
                }
                authCallbackMethods.authenticationSuccess(DeviceStorageAdapter
                    .getInstance().getLinkDeviceInfo(), AuthInfoAdapter.getInstance().getSessionKey());
                DevicePairAdapter.getInstance().clearCountTime();
                break;
            case FAILED:
                // Cleared first, so it runs even when the checks below return early.
                DevicePairAdapter.getInstance().clearCountTime();
                DeviceInfo deviceInfo = DeviceStorageAdapter
                        .getInstance().getLinkDeviceInfo();

                if (deviceInfo == null) {
                    LogUtils.w(TAG, "deviceinfo is null");
                    return;
                }

                // Failures are only counted for links that use a PIN and are not USB connections.
                if (!deviceInfo.hasPin() || deviceInfo.isUsbConnection()) {
                    LogUtils.w(TAG, "deviceinfo not hasPin or is usb connection");
                    return;
                }

                // Example: starting from 0, the first two failures give 1 and 2, which are below 3
                // and return; the third gives 3 and goes on to request a PIN refresh.
                mPinCodeFailCount++;
                if (mPinCodeFailCount < DEFAULT_MAX_PIN_COUNT) {
                    LogUtils.i(TAG, "mPinCodeFailCount fail less than three times");
                    return;
                }

                AuthCallbackMethods callbackMethods = AuthCallbackAdapter
                    .getInstance().getAuthCallbackMethods();
                // With no listener the counter is not reset, so every later failure also reaches
                // the refresh check.
                if (callbackMethods == null) {
                    LogUtils.w(TAG, "authCallbackMethods null");
                    return;
                }
                mPinCodeFailCount = PINCODE_FAIL_DEFAULT_COUNT;
                callbackMethods.isRefreshPinCode();
                break;
            default:
                break;
        }
    }

    /**
     * <p>Gets data from the secure file.</p>
     *
     * @param filename file name
     * @return bytes of secure files
     */
    public static byte[] readSecureFile(String filename) {
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "readSecureFile null");
            // An empty array is returned instead of null when no listener is registered.
            return new byte[0];
        }
        LogUtils.i(TAG, "read Secure File.");
        return authCallbackMethods.readSecureFile(filename);
    }

    /**
     * <p>Gets the size of the secure file.</p>
     *
     * @param filename file name
     * @return size
     */
    public static long getSecureFileSize(String filename) {
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "getSecureFileSize null");
            // Returns INVALID_VALUE (-1) so callers can tell a missing listener from a real size.
            return INVALID_VALUE;
        }
        LogUtils.i(TAG, "get Secure File Size.");
        return authCallbackMethods.getSecureFileSize(filename);
    }

    /**
     * <p>Removes the secure file.</p>
     *
     * @param filename file name
     * @return whether the file is successfully removed
     */
    public static boolean removeSecureFile(String filename) {
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "removeSecureFile null");
            return false;
        }
        LogUtils.i(TAG, "call removeSecureFile");
        return authCallbackMethods.removeSecureFile(filename);
    }

    /**
     * <p>Writes secure file.</p>
     *
     * @param filename file name
     * @param bytes bytes of secure files
     * @return whether the file is successfully written
     */
    public static boolean writeSecureFile(String filename, byte[] bytes) {
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "writeSecureFile null");
            return false;
        }
        LogUtils.i(TAG, "call writeSecureFile");
        return authCallbackMethods.writeSecureFile(filename, bytes);
    }

    /**
     * <p>Sends the authentication data produced by the native side to the remote end.</p>
     *
     * @param passthroughData authentication data after conversion
     */
    public static void onDataTransmit(String passthroughData) {
        // Null data is dropped without logging.
        if (passthroughData == null) {
            return;
        }
        LogUtils.i(TAG, "come in onDataTransmit passthroughData size: " + passthroughData.length());
        // getAuthData builds the payload from the string, and handleSendDataToRemote sends it to
        // the remote end.
        DevicePairAdapter.getInstance().handleSendDataToRemote(
            DevicePairAdapter.getInstance().getAuthData(passthroughData));
    }
}
