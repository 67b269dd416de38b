package com.huawei.hicarsdk;

import android.content.Context;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.impl.HiCarAuthenticationImpl;
import com.huawei.hicarsdk.hiview.DfxFileCallbackImpl;
import com.huawei.hicarsdk.hiview.DfxLogCallbackImpl;
import com.huawei.hicarsdk.hiview.HiViewWrapper;
import com.huawei.hicarsdk.hiview.HwLog;
import com.huawei.managementsdk.api.ManagementApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Car auth
 *
 */
class CarAuthentication {
    private static final int NOT_SUPPORT = -1;

    private static final int SUPPORT_WLAN_ONLY = 0x01;

    private static final int SUPPORT_USB_ONLY = 0x02;

    private static final int SUPPORT_USB_AND_WLAN = 0x03;

    private static final int INVALID_VALUE = -1;

    private static final String TAG = "CarAuthentication";

    private static Context mContext;

    private static CarListener mCarListener;

    private static AuthCallbackMethods mCarAuthListener;

    private static HiCarAuthenticationImpl mCarAuth;

    private static CarAuthentication mCarAuthInstance = null;

    private AuthCallbackMethods mAuthCallbackMethods = new AuthCallbackMethods() {
        /**
         * get the size of file
         *
         * @param filename secure file name
         * @return filename's size
         */
        @Override
        public long getSecureFileSize(String filename) {
            if (mCarListener != null) {
                return mCarListener.getSecureFileSize(filename);
            } else {
                HwLog.error(TAG, "read file length when mCarListener is null");
            }

            return INVALID_VALUE;
        }

        /**
         * Remove the file from a dir whose owner is authentication
         *
         * @param filName The secure file.
         * @return whether the file was removed
         */
        @Override
        public boolean removeSecureFile(String filName) {
            if (mCarListener != null) {
                return mCarListener.removeSecureFile(filName);
            } else {
                HwLog.error(TAG, "remove secure file when mCarListener is null");
            }

            return false;
        }

        /**
         * Read FileName's secure data
         *
         * @param filename FileName dir.
         * @return secure data
         */
        @Override
        public byte[] readSecureFile(String filename) {
            return readSecureData(filename);
        }

        /**
         * write FileName's secure data
         *
         * @param filename FileName dir.
         * @param data data info
         * @return whether the data was written
         */
        @Override
        public boolean writeSecureFile(String filename, byte[] data) {
            return writeSecureData(filename, data);
        }

        /**
         * is allow pin authention
         *
         * @param code pin code
         * @return whether the pin code was delivered to the listener
         */
        @Override
        public boolean isAllowPinAuthentication(String code) {
            return isAllowAuth(code);
        }

        /**
         * refresh pin code
         */
        @Override
        public void isRefreshPinCode() {
            refreshPinCode();
        }

        /**
         * authentication Success
         *
         * @param deviceInfo 认证deviceInfo
         * @param sKey session key
         */
        @Override
        public void authenticationSuccess(DeviceInfo deviceInfo, byte[] sKey) {
            authSuccess(deviceInfo, sKey);
        }

        /**
         * authenticationFailed
         *
         * @param errorCode errorcode
         */
        @Override
        public void authenticationFailed(int errorCode) {
            HwLog.info(TAG, "authenticationFailed with reason");
            if (mCarListener != null) {
                // 114: authentication failed event
                mCarListener.onDeviceChange(null, 114, errorCode);
            }
        }

        @Override
        public void notifyBluetoothCallback(boolean result) {
            HwLog.info(TAG, "notify bluetooth callback " + result);
            DmsdpAdapter.getInstance().stopReconnect(result);
        }

        /**
         * Synchronize Phone Time
         *
         * @param phoneTimeSecond Synchronized Phone Time
         */
        @Override
        public void syncPhoneTime(long phoneTimeSecond) {
            if (mCarListener != null) {
                mCarListener.syncPhoneTime(phoneTimeSecond);
            }
        }
    };

    private CarAuthentication() {
    }

    private static byte[] readSecureData(String filename) {
        if (filename == null) {
            HwLog.error(TAG, "fileName is null when read secure data ");
            return new byte[0];
        }

        if (mCarListener != null) {
            return mCarListener.readSecureFile(filename);
        }

        HwLog.error(TAG, "CarListener is null when read secure data ");
        return new byte[0];
    }

    private static boolean writeSecureData(String filename, byte[] data) {
        if (filename == null) {
            HwLog.error(TAG, "fileName is null when write secure data ");
            return false;
        }

        if (data == null || data.length == 0) {
            HwLog.error(TAG, "data is invalid when write secure data ");
            return false;
        }

        if (mCarListener != null) {
            return mCarListener.writeSecureFile(filename, data);
        }

        HwLog.error(TAG, "CarListener is null when write secure data ");
        return false;
    }

    private static boolean isAllowAuth(String code) {
        HwLog.info(TAG, "generate pin code");
        if (mCarListener != null) {
            mCarListener.onPinCode(code);
            return true;
        }

        HwLog.error(TAG, "mCarListener is null when isAllowAuth");
        return false;
    }

    private void refreshPinCode() {
        HwLog.info(TAG, "refresh pin code");
        if (mCarListener != null) {
            boolean result = startPinAuthentication();
            if (result) {
                HwLog.info(TAG, "PinAuthentication success");
            } else {
                HwLog.error(TAG, "PinAuthentication fail");
            }
        } else {
            HwLog.error(TAG, "mCarListener is null when refreshPinCode");
        }
    }

    private void authSuccess(DeviceInfo deviceInfo, byte[] sKey) {
        HwLog.info(TAG, "authentication success.");
        if (sKey != null && sKey.length > 0) {
            HwLog.info(TAG, "set device info with session key");
            com.huawei.dmsdpsdk.DeviceInfo dmsdpDeviceInfo
                    = new com.huawei.dmsdpsdk.DeviceInfo(DeviceId.getDeviceId());
            dmsdpDeviceInfo.setSessionKey(deviceInfo.getDeviceMac(), sKey);
            DmsdpAdapter.getInstance().setDeviceInfo(dmsdpDeviceInfo);
            ManagementApi.getInstance().setSessionKey(sKey);
            HiCarSupportAdapter.getInstance().saveDeviceMac(deviceInfo.getDeviceMac());
        }
    }

    private AuthCallbackMethods getAuthListener() {
        if (mCarListener == null) {
            HwLog.error(TAG, "mCarListener is null when getAuthListener");
            return null;
        }

        return mAuthCallbackMethods;
    }

    /**
     * getInstance
     *
     * @return car authentication instance
     */
    public static CarAuthentication getInstance() {
        synchronized (CarAuthentication.class) {
            // 如果不存在对象，则创建
            if (mCarAuthInstance == null) {
                mCarAuthInstance = new CarAuthentication();
                return mCarAuthInstance;
            }
        }

        // 如果存在对象，则返回
        return mCarAuthInstance;
    }

    /**
     * Init car auth
     *
     * @param context      context
     * @param carListener  The callback function used to capture the device connection status.
     * @param carConfigure The configuration information.
     * @return initCarAuth result
     */
    public boolean initCarAuth(Context context, CarListener carListener,
                               CarConfig carConfigure) {
        HwLog.info(TAG, "init car auth");

        mCarAuth = HiCarAuthenticationImpl.getInstance();
        if (mCarAuth == null) {
            HwLog.error(TAG, "carAuth is null when initCarAuth");
            return false;
        }

        if (carListener == null) {
            HwLog.error(TAG, "listener is null when initCarAuth");
            return false;
        }

        if (context == null) {
            HwLog.error(TAG, "context is null when initCarAuth");
            return false;
        }

        if (carConfigure == null) {
            HwLog.error(TAG, "carConfig is null when initCarAuth");
            return false;
        }

        addDfxCallBack(context, carConfigure);
        getTrustDeviceList();
        mContext = context;
        mCarListener = carListener;
        CarInfo carInfo = setCarInfo(carConfigure);
        setCarDetail(carInfo, carConfigure);
        mCarAuth.setLocalCarInfo(carInfo);
        mCarAuthListener = getAuthListener();
        if (mCarAuthListener == null) {
            HwLog.error(TAG, "registerAuthentication fail");
            return false;
        }

        boolean result = mCarAuth.registerAuthentication(mContext, mCarAuthListener);
        if (result) {
            HwLog.info(TAG, "registerAuthentication is success");
            return true;
        }

        HwLog.error(TAG, "registerAuthentication fail");
        return false;
    }

    private void addDfxCallBack(Context context, CarConfig carConfigure) {
        DfxLogCallbackImpl dfxLogCallbackImpl = new DfxLogCallbackImpl();
        mCarAuth.setDfxCallback(dfxLogCallbackImpl);
        ManagementApi.getInstance().registerManagement(context);
        ManagementApi.getInstance().setDfxLogCallbackMethods(dfxLogCallbackImpl);
        ManagementApi.getInstance().setDfxFileCallbackMethods(new DfxFileCallbackImpl());
        com.huawei.managementsdk.hardware.data.HardwareInfo hardwareInfo
                = new com.huawei.managementsdk.hardware.data.HardwareInfo();
        hardwareInfo.addValue("CAR_MODEL", carConfigure.getHardwareInfo().getCarModel());
        hardwareInfo.addValue("BT_CHIP", carConfigure.getHardwareInfo().getBtChip());
        hardwareInfo.addValue("WIFI_CHIP", carConfigure.getHardwareInfo().getWifiChip());
        hardwareInfo.addValue("SCREEN_SIZE", String.valueOf(carConfigure.getScreenSize()));
        hardwareInfo.addValue("SCREEN_METRICS",
                carConfigure.getScreenWidth() + "x" + carConfigure.getScreenHeight());
        ManagementApi.getInstance().getHardwareManager().feedbackHardwareInfo(context, hardwareInfo);
        HwLog.info(TAG, "feed back hardware info:" + carConfigure.getHardwareInfo());
    }

    private CarInfo setCarInfo(CarConfig carConfigure) {
        CarInfo carInfo = new CarInfo();
        carInfo.setCarName("car");
        carInfo.setDeviceId(DeviceId.getDeviceId());
        int abilityResult = NOT_SUPPORT;
        if (carConfigure.isSupportWireless() && carConfigure.isSupportUsb()) {
            abilityResult = SUPPORT_USB_AND_WLAN;
        } else if (carConfigure.isSupportWireless()) {
            abilityResult = SUPPORT_WLAN_ONLY;
        } else if (carConfigure.isSupportUsb()) {
            abilityResult = SUPPORT_USB_ONLY;
        } else {
            abilityResult = NOT_SUPPORT;
        }
        carInfo.setCarDetail("CONNECT_ABILITY_KEY", abilityResult);
        carInfo.setCarDetail("CAR_MODE_ID", DeviceId.getModeId());
        return carInfo;
    }

    private void setCarDetail(CarInfo carInfo, CarConfig carConfigure) {
        Map<String, String> lInitialInfos = carConfigure.getInitialConfig();
        if (lInitialInfos != null) {
            for (Map.Entry<String, String> entry : lInitialInfos.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                if (key == null || key.isEmpty() || val == null || val.isEmpty()) {
                    continue;
                }

                carInfo.setCarDetail(key, val);
            }
        }
    }

    /**
     * The fast Bluetooth connection environment is stable.
     *
     * @param flag true is stable ,false is not stable
     * @return 操作成功
     */
    public boolean setIsShowRunning(boolean flag) {
        if (mCarAuth != null) {
            mCarAuth.setIsShowRunning(flag);
            return true;
        }

        return false;
    }

    /**
     * start pin authentication
     *
     * @return start pin authentication result
     */
    public boolean startPinAuthentication() {
        HwLog.info(TAG, "startPinAuthentication");
        if (mCarAuth != null) {
            return mCarAuth.startPinAuthentication();
        }

        HwLog.error(TAG, "startPinAuthentication when carAuth is null");
        return false;
    }

    /**
     * release pin authentication
     */
    public void releasePinAuthentication() {
        if (mCarAuth != null) {
            HwLog.info(TAG, "release pin");
            mCarAuth.releasePinAuthentication();
        } else {
            HwLog.error(TAG, "release pin when carAuth is null");
        }
    }

    /**
     * delete mobile from trust device list
     *
     * @param deviceId mobile hash id
     * @return delete result
     */
    public int deleteTrustDevice(String deviceId) {
        int deleteResult = INVALID_VALUE;

        if (deviceId == null || deviceId.length() == 0) {
            HwLog.error(TAG, "deleteTrustDevice deviceId is invalid");
            return deleteResult;
        }

        if (mCarAuth == null) {
            HwLog.error(TAG, "getTrustDeviceList mCarAuth is null");
            return deleteResult;
        }

        List<DeviceInfo> trustDeviceLists = mCarAuth.getTrustPeerDeviceList();
        if (trustDeviceLists == null || trustDeviceLists.size() == 0) {
            return 0;
        }

        String realDeviceId = DeviceIdManager.getDeviceId(deviceId);
        DeviceIdManager.removeDeviceId(deviceId);
        if (realDeviceId == null) {
            HwLog.error(TAG, "realDeviceId is null");
            return -2;
        }

        HwLog.info(TAG, "trustDeviceLists size:" + trustDeviceLists.size());

        for (DeviceInfo trustDeviceInfo : trustDeviceLists) {
            String deviceIdTemp = trustDeviceInfo.getDeviceId();
            if (realDeviceId.equals(deviceIdTemp)) {
                boolean bdelResult = mCarAuth.deleteTrustPeerDevice(realDeviceId);
                if (bdelResult) {
                    HwLog.info(TAG, "deleteTrustDevice realDeviceId success");
                    return 0;
                } else {
                    HwLog.error(TAG, "deleteTrustDevice fail");
                    return deleteResult;
                }
            }
        }

        HwLog.error(TAG, "deleteTrustDevice not find deviceId");
        return deleteResult;
    }

    /**
     * get trust peer device list
     *
     * @return List<TrustPhoneInfo> List of authenticated mobile phones
     */
    public List<TrustPhoneInfo> getTrustDeviceList() {
        if (mCarAuth == null) {
            HwLog.error(TAG, "getTrustDeviceList mCarAuth is null");
            DeviceIdManager.clearMap();
            return new ArrayList<>(0);
        }

        List<DeviceInfo> trustDeviceLists = mCarAuth.getTrustPeerDeviceList();
        if (trustDeviceLists == null || trustDeviceLists.size() == 0) {
            HwLog.info(TAG, "getTrustDeviceList size:0");
            DeviceIdManager.clearMap();
            return new ArrayList<>(0);
        }

        return DeviceIdManager.getPhoneInfo(trustDeviceLists);
    }

    /**
     * unRegisterCarAuth
     *
     * @param carListener car listener
     * @return unRegisterAuthentication result
     */
    public boolean unRegisterAuthentication(CarListener carListener) {
        if (mCarAuth == null) {
            HwLog.error(TAG, "unRegisterAuthentication mCarAuth is null");
            return false;
        }

        ManagementApi.getInstance().destroyManagement();
        mCarAuth.setIsShowRunning(false);
        boolean re = mCarAuth.unregisterAuthentication(mCarAuthListener);
        HiViewWrapper.onDestroy();
        mCarListener = null;
        mCarAuthListener = null;
        mCarAuth = null;
        return re;
    }

    /**
     * is authentication hi car
     *
     * @param macAddress device mac address
     * @return isTrustPeerDevice result
     */
    public boolean isAuthHiCar(String macAddress) {
        if (mCarAuth == null) {
            HwLog.error(TAG, "isAuthHiCar mCarAuth is null");
            return false;
        }

        return mCarAuth.isTrustPeerDevice(macAddress);
    }

    /**
     * connect trust peer device
     *
     * @param address            device address
     * @param isManualReconnect  whether the reconnection is triggered manually
     * @return startConnectTrustPeerDevice result
     */
    public boolean startConnectTrustPeerDevice(String address, boolean isManualReconnect) {
        if (mCarAuth == null) {
            HwLog.error(TAG, "startConnectTrustPeerDevice mCarAuth is null");
            return false;
        }

        return HiCarAuthenticationImpl.getInstance().startConnectTrustPeerDevice(address, isManualReconnect);
    }
}
