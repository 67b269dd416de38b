package com.huawei.managementsdk.api;

import android.content.Context;

import com.huawei.managementsdk.callback.DfxFileCallbackMethods;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.dfx.DfxCallbackAdapter;
import com.huawei.managementsdk.hardware.IHardwareManager;
import com.huawei.managementsdk.hardware.impl.HardwareManagerImpl;

/**
 * Management initiation
 *
 */
public class ManagementApi {
    /**
     * Every message is prefixed with this tag, so it ends in a space to keep it apart from the
     * text.
     */
    private static final String TAG = "ManagementApi ";

    /**
     * Management Api instance
     */
    private static ManagementApi sInstance;

    private ConnectionController mConnectionController;

    /**
     * Get ManagementApi instance
     *
     * @return ManagementApi
     */
    public static synchronized ManagementApi getInstance() {
        if (sInstance == null) {
            LogUtils.infoDfx(TAG, "init management api.");
            sInstance = new ManagementApi();
        }
        return sInstance;
    }

    /**
     * Open data socket service
     *
     * @param context app context
     */
    public void registerManagement(Context context) {
        // A null context leaves the controller unset, so later session key and destroy calls do
        // nothing.
        if (context == null) {
            LogUtils.infoDfx(TAG, "context is null.");
            return;
        }
        mConnectionController = ConnectionController.getInstance();
        // Add listener for Json parse, listen the type of hardware (17)
        mConnectionController.addDataListener(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
            HardwareManagerImpl.getInstance().produceDataListener());
        mConnectionController.registerManagement(context);
        DfxCallbackAdapter.getInstance().setContext(context);
    }

    /**
     * Close data socket service
     */
    public void destroyManagement() {
        // Only registerManagement assigns the controller, so this guards against destroy before
        // register.
        if (mConnectionController == null) {
            LogUtils.w(TAG, "Connection Controller is null.");
            return;
        }
        // The field is not cleared afterwards, so a second call runs destroy again. Destroy's
        // teardown needs listener 17 still in the map, and clears the map itself.
        mConnectionController.destroy();
    }

    /**
     * Setting session key
     *
     * @param sessionKey SessionKey
     */
    public void setSessionKey(byte[] sessionKey) {
        if (sessionKey == null) {
            return;
        }
        // Keys that are not exactly 16 bytes are dropped silently, with no log and no error.
        if (sessionKey.length != ManagementConstant.SESSION_KEY_LENGTH) {
            return;
        }
        // Deep copy
        byte[] sessionKeyCopy = new byte[sessionKey.length];
        System.arraycopy(sessionKey, 0, sessionKeyCopy, 0, sessionKey.length);
        // A key set before registerManagement is discarded, not queued.
        if (mConnectionController != null) {
            LogUtils.i(TAG, "set session key");
            mConnectionController.setSessionKey(sessionKeyCopy);
        }
    }

    /**
     * Set dfx log callback
     *
     * @param dfxMethods dfx log callback methods
     */
    public void setDfxLogCallbackMethods(DfxLogCallbackMethods dfxMethods) {
        // A null argument keeps any callbacks already set.
        if (dfxMethods == null) {
            return;
        }
        LogUtils.infoDfx(TAG, "set dfx log methods");
        DfxCallbackAdapter.getInstance().setDfxLogCallbackMethods(dfxMethods);
    }

    /**
     * Set dfx upload callback
     *
     * @param dfxMethods dfx upload callback methods
     */
    public void setDfxFileCallbackMethods(DfxFileCallbackMethods dfxMethods) {
        if (dfxMethods == null) {
            return;
        }
        LogUtils.infoDfx(TAG, "set dfx file call back methods");
        DfxCallbackAdapter.getInstance().setDfxFileCallbackMethods(dfxMethods);
    }

    /**
     * Get hardware manager
     *
     * @return hardware manager
     */
    public IHardwareManager getHardwareManager() {
        return HardwareManagerImpl.getInstance();
    }
}
