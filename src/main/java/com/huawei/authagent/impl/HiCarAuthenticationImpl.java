/*
 * Singleton facade the car-side host calls to register callbacks, supply car info, run PIN pairing
 * and manage trusted phones. Nearly every call delegates to adapter singletons:
 * AuthCallbackAdapter keeps the host callbacks, CarInfoAdapter the car info and show-running flag,
 * DeviceStorageAdapter the trust list and linked device, and DevicePairAdapter the connection and
 * PIN code. setLocalCarInfo has to come before registerAuthentication, because registration
 * validates the car device id read from CarInfoAdapter. The only state held here is the context
 * used for disconnecting and the manual-reconnect flag.
 */
package com.huawei.authagent.impl;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.authagent.constant.HiCarAuthenticationConstant;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.inf.HiCarAuthentication;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.common.ParamHandler;
import com.huawei.authagent.service.connect.DevicePairAdapter;
import com.huawei.authagent.service.dfx.DfxWrapper;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.util.List;

/**
 * Kit core functionality,
 * call {@link #setLocalCarInfo(CarInfo)} to set car info before
 * other interfaces can be used.
 */
public class HiCarAuthenticationImpl implements HiCarAuthentication {

    private static final String TAG = "HiCarAuthenticationImpl ";

    /**
     * Created lazily by getInstance under the class lock, so the first concurrent calls share one
     * instance.
     */
    private static HiCarAuthenticationImpl sInstance = null;

    private Context mContext;

    /**
     * Written by startConnectTrustPeerDevice once the mac and trust list are non-empty, before the
     * mac is matched, so a lookup that finds no device still changes it; false until then.
     */
    private boolean mIsManualReconnect;

    /**
     * get HiCarAuthenticationImpl instance
     *
     * @return instance
     */
    public static synchronized HiCarAuthenticationImpl getInstance() {
        if (sInstance == null) {
            sInstance = new HiCarAuthenticationImpl();
        }
        LogUtils.infoDfx(TAG, "get instance");
        return sInstance;
    }

    @Override
    public boolean registerAuthentication(Context context, AuthCallbackMethods callbackMethods) {
        LogUtils.i(TAG, "registerAuthentication: HiCarAuthenticationImpl");
        mContext = context;
        // Callbacks are stored before validation, so they stay set even when registration then
        // fails.
        AuthCallbackAdapter.getInstance().setAuthCallbackMethods(callbackMethods);

        if (!checkCarInfoValid()) {
            DfxWrapper.getInstance().initAuthFailByParams();
            return false;
        }

        // Steps run in this order and an IllegalArgumentException from any of them skips the rest
        // and returns false, leaving the earlier steps already done.
        try {
            LogUtils.i(TAG, "registerAuthentication: initConnection");
            DevicePairAdapter.getInstance().initConnection(context);
            HiChainAuthControl.getInstance().initConnectAuthLibrary();
            DeviceStorageAdapter.getInstance().initTrustDeviceList();
            ParamHandler.getInstance().initParam(context);
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "register Authentication failed.");
            return false;
        }
        LogUtils.i(TAG, "register Authentication success.");
        return true;
    }

    /**
     * Only null and length are checked: an empty id passes, an id of 65 characters fails.
     */
    private boolean checkCarInfoValid() {
        CarInfo carInfo = CarInfoAdapter.getInstance().getCarInfo();
        if (carInfo.getDeviceId() == null) {
            LogUtils.w(TAG, "car device id is null.");
            return false;
        }
        if (carInfo.getDeviceId().length() > HiCarAuthenticationConstant.CAR_DEVICE_ID_MAX_LENGTH) {
            LogUtils.w(TAG, "car device id length is too long.");
            return false;
        }

        return true;
    }

    /**
     * The argument is not used; disconnect uses the context saved at registration, then context
     * and callbacks are cleared and true is always returned.
     */
    @Override
    public boolean unregisterAuthentication(AuthCallbackMethods callbackMethods) {
        LogUtils.i(TAG, "unregisterAuthentication");
        DevicePairAdapter.getInstance().disConnection(mContext);
        mContext = null;
        AuthCallbackAdapter.getInstance().setAuthCallbackMethods(null);
        return true;
    }

    @Override
    public boolean startPinAuthentication() {
        LogUtils.i(TAG, "startPinAuthentication: ");
        // Without registered callbacks this returns false; otherwise the host decides, given the
        // current PIN code, and its answer is returned.
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "authCallbackMethods is null. ");
            return false;
        }
        return authCallbackMethods.isAllowPinAuthentication(DevicePairAdapter.getInstance().getPinCode());
    }

    @Override
    public void releasePinAuthentication() {
        LogUtils.i(TAG, "releasePinAuthentication: ");
        // The PIN code is released only while callbacks are registered; otherwise the call returns
        // with nothing done.
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "authCallbackMethods is null. ");
            return;
        }
        DevicePairAdapter.getInstance().releasePinCode();
    }

    @Override
    public void setLocalCarInfo(CarInfo carInfo) {
        LogUtils.i(TAG, "setLocalCarInfo");
        CarInfoAdapter.getInstance().setCarInfo(carInfo);
    }

    @Override
    public void setIsShowRunning(boolean isShowRunning) {
        LogUtils.i(TAG, "setIsShowRunning:" + isShowRunning + ", is showing = "
                + CarInfoAdapter.getInstance().isShowRunning());
        // The linked device's connected flag and save time are updated whether or not it is
        // recorded below.
        DeviceInfo deviceInfo = DeviceStorageAdapter.getInstance().getLinkDeviceInfo();
        // Save device to storage when the show was not running before.
        if (deviceInfo != null) {
            deviceInfo.setConnected(isShowRunning);
            deviceInfo.setSaveTime(System.currentTimeMillis());

            if (!CarInfoAdapter.getInstance().isShowRunning()) {
                DeviceStorageAdapter.getInstance().recordDevice(deviceInfo);
            }
        }
        // The flag is written last so the check above sees the previous value; a true followed by
        // true or false records nothing.
        CarInfoAdapter.getInstance().setIsShowRunning(isShowRunning);
    }

    @Override
    public boolean isTrustPeerDevice(String mac) {
        if (TextUtils.isEmpty(mac)) {
            LogUtils.w(TAG, "isTrustPeerDevice : mac is empty");
            return false;
        }
        List<DeviceInfo> deviceList = DeviceStorageAdapter.getInstance().getTrustDeviceList();
        if (CommonUtil.isListEmpty(deviceList)) {
            LogUtils.w(TAG, "isTrustPeerDevice: device not found");
            return false;
        }

        // Linear scan with String.equals, so the mac must match exactly, including letter case.
        for (DeviceInfo deviceInfo : deviceList) {
            if (mac.equals(deviceInfo.getDeviceMac())) {
                LogUtils.i(TAG, "isTrustPeerDevice: true");
                return true;
            }
        }
        LogUtils.i(TAG, "isTrustPeerDevice: false");
        return false;
    }

    @Override
    public List<DeviceInfo> getTrustPeerDeviceList() {
        LogUtils.i(TAG, "getTrustPeerDeviceList");
        return DeviceStorageAdapter.getInstance().getTrustDeviceList();
    }

    @Override
    public boolean deleteTrustPeerDevice(String deviceId) {
        // The id is passed through unchecked; the storage adapter decides what null or unknown ids
        // mean.
        boolean isDeleteFlag = DeviceStorageAdapter.getInstance().deleteDevice(deviceId);
        LogUtils.i(TAG, "deleteTrustPeerDevice: " + isDeleteFlag);
        return isDeleteFlag;
    }

    @Override
    public boolean startConnectTrustPeerDevice(String mac, boolean isManual) {
        if (TextUtils.isEmpty(mac)) {
            LogUtils.w(TAG, "mac is empty.");
            return false;
        }
        List<DeviceInfo> deviceList = DeviceStorageAdapter.getInstance().getTrustDeviceList();
        if (CommonUtil.isListEmpty(deviceList)) {
            LogUtils.w(TAG, "device list is empty.");
            return false;
        }

        mIsManualReconnect = isManual;

        DeviceInfo info = null;
        // The loop does not stop at a match, so when several trusted entries share the mac the
        // last one is connected.
        for (DeviceInfo iterator : deviceList) {
            if (mac.equals(iterator.getDeviceMac())) {
                info = iterator;
            }
        }

        if (info == null) {
            LogUtils.w(TAG, "no device found by mac.");
            return false;
        }
        LogUtils.i(TAG, "startConnectTrustPeerDevice: start connect");
        return DevicePairAdapter.getInstance().startConnect(info);
    }

    @Override
    public String getQrPinCode() {
        LogUtils.i(TAG, "get pin code");
        // Same PIN source that startPinAuthentication hands to the host.
        return DevicePairAdapter.getInstance().getPinCode();
    }

    @Override
    public void setDfxCallback(DfxCallbackMethods dfxCallbackMethods) {
        // A null argument is ignored, leaving any earlier DFX callbacks in place.
        if (dfxCallbackMethods != null) {
            LogUtils.infoDfx(TAG, "set dfx methods");
            DfxWrapper.getInstance().setDfxCallbackMethods(dfxCallbackMethods);
        }
    }

    /**
     * Returns the isManual value from the latest startConnectTrustPeerDevice call that got past
     * its empty checks.
     */
    public boolean isManualReconnect() {
        return mIsManualReconnect;
    }
}
