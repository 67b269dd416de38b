/*
 * Bridges the car-side CarListener and the HiCarAuthenticationImpl authentication service.
 * initCarAuth must run first. It wires logging and hardware feedback into ManagementApi, builds a
 * CarInfo from CarConfig, and registers an AuthCallbackMethods object. That object forwards
 * secure-file storage, pin display, failures and time sync to the CarListener, and passes a
 * successful session key on to DmsdpAdapter, ManagementApi and HiCarSupportAdapter. All state
 * lives in static fields shared by the single instance, and public methods that check mCarAuth
 * return a failure value when it is null, which is the case after unRegisterAuthentication.
 */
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
 * car authentication.
 */
class CarAuthentication {
    /**
     * invalid value.
     */
    private static final int INVALID_VALUE = -1;
    /**
     * not support .
     */
    private static final int NOT_SUPPORT = -1;
    /**
     * TAG.
     */
    private static final String TAG = "CarAuthentication";
    /**
     * support wireless only.
     */
    private static final int SUPPORT_WLAN_ONLY = 1;
    /**
     * support USB only.
     */
    private static final int SUPPORT_USB_ONLY = 2;
    /**
     * support USB and wireless.
     */
    private static final int SUPPORT_USB_AND_WLAN = 3;
    /**
     * FPS.
     */
    private static final String FPS = "FPS";
    /**
     * WIDTH.
     */
    private static final String WIDTH = "WIDTH";
    /**
     * HEIGHT.
     */
    private static final String HEIGHT = "HEIGHT";
    /**
     * CODECS.
     */
    private static final String CODECS = "CODECS";
    /**
     * BITRATE.
     */
    private static final String BITRATE = "BITRATE";
    /**
     * MIN_BITRATE.
     */
    private static final String MIN_BITRATE = "MIN_BITRATE";
    /**
     * MAX_BITRATE.
     */
    private static final String MAX_BITRATE = "MAX_BITRATE";
    /**
     * DPI.
     */
    private static final String DPI = "DPI";
    /**
     * SCREEN_WIDTH.
     */
    private static final String SCREEN_WIDTH = "SCREEN_WIDTH";
    /**
     * SCREEN_HEIGHT.
     */
    private static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";
    /**
     * car listener.
     */
    private static CarListener mCarListener;
    /**
     * app context.
     */
    private static Context mContext;
    /**
     * carAuth.
     */
    private static HiCarAuthenticationImpl mCarAuth;
    /**
     * carAuthListener.
     */
    private static AuthCallbackMethods mCarAuthListener;
    /**
     * CarAuthentication.
     */
    private static CarAuthentication mCarAuthInstance = null;

    /**
     * CarAuthentication.
     */
    private CarAuthentication() {
    }

    /**
     * Storage is delegated to the CarListener. A null name or a missing listener yields an empty
     * array rather than null, so on those paths the authentication service gets a non-null buffer.
     */
    private static byte[] readSecureData(String fileName) {
        if (fileName == null) {
            HwLog.error(TAG, "fileName is null when read secure data ");
            return new byte[0];
        }
        if (mCarListener != null) {
            return mCarListener.readSecureFile(fileName);
        }
        HwLog.error(TAG, "CarListener is null when read secure data ");
        return new byte[0];
    }

    /**
     * Null names and null or zero-length data are rejected before delegating, so an empty write
     * never reaches the listener and returns false, the same as a missing listener.
     */
    private static boolean writeSecureData(String fileName, byte[] data) {
        if (fileName == null) {
            HwLog.error(TAG, "fileName is null when write secure data ");
            return false;
        }
        if (data == null || (data.length == 0)) {
            HwLog.error(TAG, "data is invalid when write secure data ");
            return false;
        }
        if (mCarListener != null) {
            return mCarListener.writeSecureFile(fileName, data);
        }
        HwLog.error(TAG, "CarListener is null when write secure data ");
        return false;
    }

    /**
     * is allow authentication.
     *
     * @param code pin code
     * @return is successful
     */
    private static boolean isAllowAuth(String code) {
        HwLog.info(TAG, "generate pin code");

        // The pin is only handed to the listener for display. Returning true lets the
        // authentication service proceed; the result is false only when no listener is registered.
        if (mCarListener != null) {
            mCarListener.onPinCode(code);
            return true;
        }
        HwLog.error(TAG, "mCarListener is null when isAllowAuth");
        return false;
    }

    /**
     * Callback object registered with the authentication service. Each method forwards to the
     * static CarListener or to helpers in this class, and the listener-null checks make callbacks
     * return failure values instead of throwing when no listener is set.
     */
    private AuthCallbackMethods mAuthCallbackMethods = new AuthCallbackMethods() {
        @Override
        public long getSecureFileSize(String fileName) {
            // Returns INVALID_VALUE (-1) as the size when there is no listener to ask.
            if (mCarListener != null) {
                return mCarListener.getSecureFileSize(fileName);
            }
            HwLog.error(TAG, "read file length when mCarListener is null");
            return INVALID_VALUE;
        }

        @Override
        public boolean removeSecureFile(String fileName) {
            if (mCarListener != null) {
                return mCarListener.removeSecureFile(fileName);
            }
            HwLog.error(TAG, "remove secure file when mCarListener is null");
            return false;
        }

        @Override
        public byte[] readSecureFile(String fileName) {
            return readSecureData(fileName);
        }

        @Override
        public boolean writeSecureFile(String fileName, byte[] data) {
            return writeSecureData(fileName, data);
        }

        @Override
        public boolean isAllowPinAuthentication(String pinCode) {
            return isAllowAuth(pinCode);
        }

        @Override
        public void isRefreshPinCode() {
            // A refresh request restarts pin authentication through startPinAuthentication; any
            // new pin then arrives through isAllowPinAuthentication.
            refreshPinCode();
        }

        @Override
        public void authenticationSuccess(DeviceInfo deviceInfo, byte[] bytes) {
            authSuccess(deviceInfo, bytes);
        }

        @Override
        public void authenticationFailed(int reason) {
            HwLog.info(TAG, "authenticationFailed with reason");
            // The failure is reported as a device change with a null device, the fixed code 114
            // and the service's reason value passed unchanged.
            if (mCarListener != null) {
                mCarListener.onDeviceChange(null, 114, reason);
            }
        }

        @Override
        public void notifyBluetoothCallback(boolean result) {
            HwLog.info(TAG, "notify bluetooth callback " + result);
            // The bluetooth result goes straight to DmsdpAdapter.stopReconnect, whether or not a
            // listener is registered.
            DmsdpAdapter.getInstance().stopReconnect(result);
        }

        @Override
        public void syncPhoneTime(long timeSecond) {
            if (mCarListener != null) {
                mCarListener.syncPhoneTime(timeSecond);
            }
        }
    };

    /**
     * Pin authentication is restarted only when a listener exists to show the resulting code. The
     * outcome is logged, not returned.
     */
    private void refreshPinCode() {
        HwLog.info(TAG, "refresh pin code");
        if (mCarListener != null) {
            if (startPinAuthentication()) {
                HwLog.info(TAG, "PinAuthentication success");
            } else {
                HwLog.error(TAG, "PinAuthentication fail");
            }
        } else {
            HwLog.error(TAG, "mCarListener is null when refreshPinCode");
        }
    }

    private void authSuccess(DeviceInfo carInfo, byte[] result) {
        HwLog.info(TAG, "authentication success.");
        // A null or empty session key stores nothing, so the device info, the management session
        // key and the saved MAC all stay as they were.
        if (result != null && result.length > 0) {
            HwLog.info(TAG, "set device info with session key");
            // create device info and set create session key
            com.huawei.dmsdpsdk.DeviceInfo deviceInfo
                    = new com.huawei.dmsdpsdk.DeviceInfo(DeviceId.getDeviceId());
            // The key is bound to the car's MAC taken from the service's DeviceInfo, while the
            // dmsdp DeviceInfo itself is created with this device's own id.
            deviceInfo.setSessionKey(carInfo.getDeviceMac(), result);
            DmsdpAdapter.getInstance().setDeviceInfo(deviceInfo);
            ManagementApi.getInstance().setSessionKey(result);
            HiCarSupportAdapter.getInstance().saveDeviceMac(carInfo.getDeviceMac());
        }
    }

    /**
     * Returns null when no listener is set; initCarAuth treats that as a registration failure.
     */
    private AuthCallbackMethods getAuthListener() {
        if (mCarListener == null) {
            HwLog.error(TAG, "mCarListener is null when getAuthListener");
            return null;
        }
        return mAuthCallbackMethods;
    }

    /**
     * get instance.
     *
     * @return CarAuthentication
     */
    public static CarAuthentication getInstance() {
        // Lazy creation under the class lock, so concurrent callers get one instance; the state
        // that instance works on is held in static fields.
        synchronized (CarAuthentication.class) {
            if (mCarAuthInstance == null) {
                mCarAuthInstance = new CarAuthentication();
            }
            return mCarAuthInstance;
        }
    }

    /**
     * init car auth.
     *
     * @param context   the app context
     * @param carConfig the car info config
     * @param listener  covert the result to carListener
     * @return is successful
     */
    public boolean initCarAuth(Context context, CarListener listener, CarConfig carConfig) {
        HwLog.info(TAG, "init car auth");
        // mCarAuth is assigned before the argument checks because addDfxCallBack and
        // getTrustDeviceList below use it. If a later check fails, the field keeps this instance.
        mCarAuth = HiCarAuthenticationImpl.getInstance();
        if (mCarAuth == null) {
            HwLog.error(TAG, "carAuth is null when initCarAuth");
            return false;
        }
        if (listener == null) {
            HwLog.error(TAG, "listener is null when initCarAuth");
            return false;
        }
        if (context == null) {
            HwLog.error(TAG, "context is null when initCarAuth");
            return false;
        }
        if (carConfig == null) {
            HwLog.error(TAG, "carConfig is null when initCarAuth");
            return false;
        }

        // Logging, hardware feedback and the trusted-device id map are set up before the listener
        // is stored and before registration.
        addDfxCallBack(context, carConfig);
        getTrustDeviceList();

        mContext = context;
        // The listener must be stored before getAuthListener runs, because that method returns
        // null without it.
        mCarListener = listener;
        CarInfo carInfo = setCarInfo(carConfig);
        setCarDetail(carInfo, carConfig);
        // The CarInfo receives connect ability, mode id and all config details before it is handed
        // to the service, so registration sees the complete description.
        mCarAuth.setLocalCarInfo(carInfo);

        // set auth callback to service
        mCarAuthListener = getAuthListener();
        if (mCarAuthListener == null) {
            HwLog.error(TAG, "registerAuthentication fail");
            return false;
        }

        // Registration uses the stored context and callback; its success is the only path that
        // returns true.
        if (!mCarAuth.registerAuthentication(mContext, mCarAuthListener)) {
            HwLog.error(TAG, "registerAuthentication fail");
            return false;
        } else {
            HwLog.info(TAG, "registerAuthentication is success");
            return true;
        }
    }

    /**
     * One DfxLogCallbackImpl is shared by the authentication service and ManagementApi. Management
     * is registered with the context, then model, chips, screen size and a "WIDTHxHEIGHT" metrics
     * string such as "1920x720" are sent as hardware info.
     */
    private void addDfxCallBack(Context context, CarConfig carConfig) {
        DfxLogCallbackImpl dfxLogCallbackImpl = new DfxLogCallbackImpl();
        mCarAuth.setDfxCallback(dfxLogCallbackImpl);
        ManagementApi.getInstance().registerManagement(context);

        ManagementApi.getInstance().setDfxLogCallbackMethods(dfxLogCallbackImpl);
        ManagementApi.getInstance().setDfxFileCallbackMethods(new DfxFileCallbackImpl());
        // set hardware info to App
        com.huawei.managementsdk.hardware.data.HardwareInfo hardwareData
                = new com.huawei.managementsdk.hardware.data.HardwareInfo();
        hardwareData.addValue("CAR_MODEL", carConfig.getHardwareInfo().getCarModel());
        hardwareData.addValue("BT_CHIP", carConfig.getHardwareInfo().getBtChip());
        hardwareData.addValue("WIFI_CHIP", carConfig.getHardwareInfo().getWifiChip());
        hardwareData.addValue("SCREEN_SIZE", String.valueOf(carConfig.getScreenSize()));
        hardwareData.addValue("SCREEN_METRICS",
                carConfig.getScreenWidth() + "x" + carConfig.getScreenHeight());
        ManagementApi.getInstance().getHardwareManager().feedbackHardwareInfo(context, hardwareData);
        HwLog.info(TAG, "feed back hardware info:" + carConfig.getHardwareInfo());
    }

    /**
     * Connect ability is encoded from the two config flags: both give SUPPORT_USB_AND_WLAN (3),
     * wireless only gives 1, USB only gives 2 and neither gives NOT_SUPPORT (-1). For example,
     * wireless true and USB false stores 1.
     */
    private CarInfo setCarInfo(CarConfig carConfig) {
        CarInfo carInfo = new CarInfo();
        carInfo.setCarName("car");
        carInfo.setDeviceId(DeviceId.getDeviceId());
        /* connect ability */
        int connectAbility = NOT_SUPPORT;
        if (carConfig.isSupportWireless() && carConfig.isSupportUsb()) {
            connectAbility = SUPPORT_USB_AND_WLAN;
        } else if (carConfig.isSupportWireless()) {
            // support wireless only;
            connectAbility = SUPPORT_WLAN_ONLY;
        } else if (carConfig.isSupportUsb()) {
            // support USB only;
            connectAbility = SUPPORT_USB_ONLY;
        } else {
            connectAbility = NOT_SUPPORT;
        }
        carInfo.setCarDetail("CONNECT_ABILITY_KEY", connectAbility);
        carInfo.setCarDetail("CAR_MODE_ID", DeviceId.getModeId());
        return carInfo;
    }

    /**
     * Initial config entries are copied, skipping any with a null or empty key or value, then
     * video parameters and the physical screen size are added as strings. The physical values come
     * from CarInfoUtils and are "-1" when they cannot be derived.
     */
    private void setCarDetail(CarInfo carInfo, CarConfig carConfig) {
        final Map<String, String> map = carConfig.getInitialConfig();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    carInfo.setCarDetail(key, value);
                }
            }
        }
        /* car DFX info */
        carInfo.setCarDetail(FPS, String.valueOf(carConfig.getFps()));
        carInfo.setCarDetail(WIDTH, String.valueOf(carConfig.getVideoWidth()));
        carInfo.setCarDetail(HEIGHT, String.valueOf(carConfig.getVideoHeight()));
        carInfo.setCarDetail(BITRATE, String.valueOf(carConfig.getDefaultBitrate()));
        carInfo.setCarDetail(CODECS, String.valueOf(carConfig.getCodecType()));
        carInfo.setCarDetail(MIN_BITRATE, String.valueOf(carConfig.getMinBitrate()));
        carInfo.setCarDetail(MAX_BITRATE, String.valueOf(carConfig.getMaxBitrate()));
        carInfo.setCarDetail(DPI, String.valueOf(carConfig.getDpi()));
        /* Physics info */
        carInfo.setCarDetail(SCREEN_WIDTH, String.valueOf(CarInfoUtils.getPhysicsWidth(carConfig)));
        carInfo.setCarDetail(SCREEN_HEIGHT, String.valueOf(CarInfoUtils.getPhysicsHeight(carConfig)));
    }

    /**
     * mark the running flag on the authentication service.
     *
     * @param isRunning running flag
     * @return is successful
     */
    public boolean setIsShowRunning(boolean isRunning) {
        // Returns false only when the service is not initialised; otherwise the flag is passed on
        // and true is returned.
        if (mCarAuth != null) {
            mCarAuth.setIsShowRunning(isRunning);
            return true;
        }
        return false;
    }

    /**
     * start pin authentication.
     *
     * @return is successful
     */
    public boolean startPinAuthentication() {

        HwLog.info(TAG, "startPinAuthentication");
        if (mCarAuth != null) {
            return mCarAuth.startPinAuthentication();
        } else {
            HwLog.error(TAG, "startPinAuthentication when carAuth is null");
            return false;
        }
    }

    /**
     * release pin authentication.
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
     * delete trust device by device id.
     *
     * @param deviceId mobile hash id
     * @return delete result
     */
    public int deleteTrustDevice(String deviceId) {
        // Return codes: -1 for an empty id, no service, no matching device or a failed delete; 0
        // when there are no trusted devices or the delete succeeds; -2 when the id has no mapping.
        if (deviceId == null || deviceId.length() == 0) {
            HwLog.error(TAG, "deleteTrustDevice deviceId is invalid");
            return -1;
        }

        if (mCarAuth == null) {
            HwLog.error(TAG, "getTrustDeviceList mCarAuth is null");
            return -1;
        }

        List<DeviceInfo> trustDeviceLists = mCarAuth.getTrustPeerDeviceList();
        if (trustDeviceLists == null || trustDeviceLists.size() == 0) {
            return 0;
        }
        // The caller passes a hashed id, which DeviceIdManager maps to the service's real device
        // id. The mapping is removed before the null check and the delete, so it is gone even when
        // either of them fails.
        String realDeviceId = DeviceIdManager.getDeviceId(deviceId);
        DeviceIdManager.removeDeviceId(deviceId);
        if (realDeviceId == null) {
            HwLog.error(TAG, "realDeviceId is null");
            return -2;
        } else {
            HwLog.info(TAG, "trustDeviceLists size:" + trustDeviceLists.size());
            for (DeviceInfo deviceInfo : trustDeviceLists) {
                // Only the first trusted device with an equal id is deleted, and that delete
                // decides the return value.
                if (realDeviceId.equals(deviceInfo.getDeviceId())) {
                    if (mCarAuth.deleteTrustPeerDevice(realDeviceId)) {
                        HwLog.info(TAG, "deleteTrustDevice realDeviceId success");
                        return 0;
                    } else {
                        HwLog.error(TAG, "deleteTrustDevice fail");
                        return -1;
                    }
                }
            }
            HwLog.error(TAG, "deleteTrustDevice not find deviceId");
            return -1;
        }
    }

    /**
     * get trust device list .
     *
     * @return trust device list
     */
    public List<TrustPhoneInfo> getTrustDeviceList() {

        List<DeviceInfo> deviceLists;
        // When no trusted devices can be read, the DeviceIdManager map is cleared so stale hashed
        // ids cannot be resolved later.
        if (mCarAuth == null) {
            HwLog.error(TAG, "getTrustDeviceList mCarAuth is null");
            DeviceIdManager.clearMap();
            return new ArrayList<>(0);
        }
        deviceLists = mCarAuth.getTrustPeerDeviceList();
        if (deviceLists == null || deviceLists.size() == 0) {
            HwLog.info(TAG, "getTrustDeviceList size:0");
            DeviceIdManager.clearMap();
            return new ArrayList<>(0);
        }
        // The service's device list is converted into TrustPhoneInfo entries by DeviceIdManager,
        // the same class deleteTrustDevice uses to resolve hashed ids.
        return DeviceIdManager.getPhoneInfo(deviceLists);
    }

    /**
     * unregister authentication.
     *
     * @param listener listener
     * @return is successful
     */
    public boolean unRegisterAuthentication(CarListener listener) {
        // Teardown order: destroy management, clear the running flag, unregister the callback
        // stored at init, destroy HiView, then null the static fields so later calls fail their
        // mCarAuth checks.
        if (mCarAuth == null) {
            HwLog.error(TAG, "unRegisterAuthentication mCarAuth is null");
            return false;
        }
        ManagementApi.getInstance().destroyManagement();
        mCarAuth.setIsShowRunning(false);
        boolean result = mCarAuth.unregisterAuthentication(mCarAuthListener);
        HiViewWrapper.onDestroy();

        mCarListener = null;
        mCarAuthListener = null;
        mCarAuth = null;
        return result;
    }

    /**
     * is auth hicar device.
     *
     * @param macAddress device mac address
     * @return is auth hicar device
     */
    public boolean isAuthHiCar(String macAddress) {
        // Returns false without a service; otherwise it asks the service whether the MAC belongs
        // to a trusted peer.
        if (mCarAuth == null) {
            HwLog.error(TAG, "isAuthHiCar mCarAuth is null");
            return false;
        }
        return mCarAuth.isTrustPeerDevice(macAddress);
    }

    /**
     * connect peer device.
     *
     * @param address           device address
     * @param isManualReconnect whether the reconnect is manual
     * @return is successful
     */
    public boolean startConnectTrustPeerDevice(String address, boolean isManualReconnect) {
        if (mCarAuth == null) {
            HwLog.error(TAG, "startConnectTrustPeerDevice mCarAuth is null");
            return false;
        }
        // mCarAuth only gates this call; the connection itself is started through
        // HiCarAuthenticationImpl.getInstance().
        return HiCarAuthenticationImpl.getInstance().startConnectTrustPeerDevice(address, isManualReconnect);
    }
}
