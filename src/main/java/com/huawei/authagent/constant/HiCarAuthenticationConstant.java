/*
 * Shared constants for the authentication kit: field keys for a saved phone's info, size limits,
 * indexes for splitting the car mode id, and the connection-ability key with its three accepted
 * values.
 */
package com.huawei.authagent.constant;

/**
 * Constant
 */
public class HiCarAuthenticationConstant {
    public static final String DEVICE_ID = "deviceId";

    public static final String DEVICE_NAME = "deviceName";

    public static final String DEVICE_MAC = "deviceMac";

    public static final String SAVE_TIME = "saveTime";

    public static final String SUMMARY = "summary";

    public static final String FILE_NAME = "deviceInfo";

    public static final String IV_NAME = "deviceExtra";

    public static final int DEFAULT_LIST_SIZE = 10;

    /**
     * Registration checks the car device id against this bound, so an id of 65 characters makes
     * registerAuthentication return false while 64 passes.
     */
    public static final int CAR_DEVICE_ID_MAX_LENGTH = 64;

    /**
     * CarInfo uses this as the initial capacity of its detail map.
     */
    public static final int CAR_DETAIL_SIIZE = 10;

    // 车机模式id，用于区分车机的使用模式
    public static final String CAR_MODE_ID = "CAR_MODE_ID";

    /**
     * With a length of 8, the two index constants below split a mode id into characters 0 to 5 and
     * 6 to 7.
     */
    public static final int CAR_MODE_ID_LENGTH = 8;

    // moduleId取前6位
    public static final int MODULE_ID_END_INDEX = 6;

    // subModuleId取后2位
    public static final int SUBMODULE_ID_START_INDEX = 6;

    /**
     * 车机连接能力的参数key：
     * 通过CarInfo.setCarDetail(CONNECT_ABILITY_KEY, SUPPORT_USB_AND_WLAN)等配置车机支持的连接能力，
     * 未配置时默认支持USB和WLAN连接
     */
    public static final String CONNECT_ABILITY_KEY = "CONNECT_ABILITY_KEY";

    /**
     * Values stored under CONNECT_ABILITY_KEY; CarInfo.getCarDetail puts SUPPORT_USB_AND_WLAN
     * there on read when no value was set.
     */
    public static final String SUPPORT_WLAN_ONLY = "1";

    public static final String SUPPORT_USB_ONLY = "2";

    public static final String SUPPORT_USB_AND_WLAN = "3";

    private HiCarAuthenticationConstant() {
    }
}
