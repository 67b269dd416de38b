package com.huawei.authagent.service.auth;

import android.os.Build;
import android.text.TextUtils;

import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.dfx.DfxWrapper;
import com.huawei.authagent.service.utils.LogUtils;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * <p>The class is used to control and manage HiChain authentication.</p>
 */
public class HiChainAuthControl {
    private static final String TAG = "HiChainAuthControl ";

    private static final String NATIVE_LIB = "ConnectAuthNative";

    /**
     * Below API 18 these are loaded explicitly, in this order, before the main native library.
     */
    private static final String[] DEPENDENCY_LIB_ARRAY = {"securec", "crypto", "HwKeystoreSDK", "HwDeviceAuthSDK"};

    private static final int AUTH_SUCCESS = 0;

    private static final int AUTH_FAILED = 1;

    private static final int EXCEPTION_CODE = 1;

    private static HiChainAuthControl sInstance;

    /**
     * -1 until the native side reports a result, as 0 is the success code.
     */
    private int mAuthResult = -1;

    /**
     * The order matters: libraries are loaded and nativeSetup runs before the device ID and the
     * native instance are set up.
     */
    private HiChainAuthControl() {
        LogUtils.i(TAG, "init");
        initConnectAuthLibrary();
        initNativeMethods();
    }

    /**
     * <p>Gets HiChainAuthControl instance.</p>
     *
     * @return HiChain instance. If the HiChain instance cannot be found, create one first.
     */
    public synchronized static HiChainAuthControl getInstance() {
        // The instance is created lazily. Creating it loads the libraries and builds a new native
        // instance.
        if (sInstance == null) {
            LogUtils.i(TAG, "start getInstance");
            sInstance = new HiChainAuthControl();
        }
        return sInstance;
    }

    /**
     * <p> Releases the authentication instance.</p>
     */
    public synchronized static void releaseHiChainAuthControl() {
        // This drops only the Java reference; the native instance is destroyed separately by
        // nativeDestroy. The next getInstance creates a fresh one with a new session ID.
        sInstance = null;
    }

    /**
     * Returns any int, including negative values. A new value is drawn for each native instance.
     */
    private int getSessionId() {
        SecureRandom secureRandom = new SecureRandom();
        return secureRandom.nextInt();
    }

    /**
     * <p> Initializes the library.</p>
     */
    public void initConnectAuthLibrary() {
        LogUtils.i(TAG, "initConnectAuthLibrary");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LogUtils.i(TAG, "load dependency.");
            for (String lib : DEPENDENCY_LIB_ARRAY) {
                System.loadLibrary(lib);
            }
        }
        System.loadLibrary(NATIVE_LIB);
        ConnectAuthNative.nativeSetup();
    }

    /**
     * <p>Initialize native authentication.</p>
     */
    private void initNativeMethods() {
        // The device ID must reach the native side before the instance is created.
        ConnectAuthNative.nativeTransmitDeviceId(CarInfoAdapter.getInstance().getCarInfo().getDeviceId());
        ConnectAuthNative.nativeGetInstance(getSessionId());
    }

    /**
     * <p> Passes received data to the native authentication.</p>
     *
     * @param receivedData received data.
     * @param selfId self id.
     * @param selectPeerId peer id.
     * @param pinCode pin code.
     */
    public void receiveData(byte[] receivedData, String selfId, String selectPeerId, String pinCode) {
        // A null selfId is only logged and is still forwarded to the native side.
        if (selfId == null) {
            LogUtils.w(TAG, "sel id is null");
        }
        if (selectPeerId == null) {
            LogUtils.w(TAG, "sel peer id is null");
            return;
        }
        if (receivedData == null) {
            LogUtils.w(TAG, "receive data is null");
            return;
        }
        // The parameters are set before the data is handed over, so the native side processes the
        // data with this peer and PIN.
        ConnectAuthNative.nativeTransmitHiChainParams(selfId, selectPeerId, pinCode);
        LogUtils.i(TAG, "receiveData len:" + receivedData.length);
        ConnectAuthNative.nativeHandleReceivedData(receivedData);
    }

    /**
     * <p> Checks a trusted device.</p>
     *
     * @param authId authentication ID.
     * @return error code.
     */
    public int checkTrustPeer(String authId) {
        if (TextUtils.isEmpty(authId)) {
            LogUtils.w(TAG, "checkTrustPeer authId is null");
            // Returns 1, a non-zero code that callers cannot tell apart from a native failure.
            return EXCEPTION_CODE;
        }
        return ConnectAuthNative.nativeIsTrustPeer(authId);
    }

    /**
     * <p> Deletes a trusted device.</p>
     *
     * @param authId the trusted device id to be processed.
     * @return error code.
     */
    public int deleteTrustPeer(String authId) {
        if (TextUtils.isEmpty(authId)) {
            LogUtils.w(TAG, "deleteTrustPeer authId is null");
            return EXCEPTION_CODE;
        }
        return ConnectAuthNative.nativeDeleteTrustPeer(authId);
    }

    /**
     * <p> Gets trusted devices.</p>
     *
     * @param selfId self id.
     * @return trusted device list.
     */
    public ArrayList<String> getTrustPeerLists(String selfId) {
        return ConnectAuthNative.nativeListTrustPeers(selfId);
    }

    /**
     * <p> Clears PIN code.</p>
     */
    public void clearPinCode() {
        ConnectAuthNative.nativeClearPin();
    }

    /**
     * <p> Sets the authentication result.</p>
     *
     * @param result authentication result code.
     */
    public void setAuthResult(int result) {
        mAuthResult = result;
    }

    /**
     * <p>Resets the authentication.</p>
     *
     * @param isForceReset Whether it is a forcible reset.
     */
    public void resetAuth(boolean isForceReset) {
        LogUtils.i(TAG, "reset Auth.");

        if (isForceReset) {
            DfxWrapper.getInstance().clearTraceId();
            ConnectAuthNative.nativeDestroy();
            releaseHiChainAuthControl();
            return;
        }

        // A non-forced reset acts only on the final results 0 and 1. Any other value leaves the
        // instance alive.
        if (mAuthResult == AUTH_FAILED) {
            DfxWrapper.getInstance().authenticationFail();
        }

        if ((mAuthResult == AUTH_SUCCESS) || (mAuthResult == AUTH_FAILED)) {
            DfxWrapper.getInstance().clearTraceId();
            ConnectAuthNative.nativeDestroy();
            releaseHiChainAuthControl();
        } else {
            LogUtils.w(TAG, "it is not the final result.current result is: " + mAuthResult);
        }
    }

    /**
     * <p>Destroys the native authentication instance.</p>
     */
    public void destroyAuth() {
        // Unlike resetAuth, this keeps the singleton, so getInstance returns the same object with
        // no native instance behind it.
        ConnectAuthNative.nativeDestroy();
    }
}
