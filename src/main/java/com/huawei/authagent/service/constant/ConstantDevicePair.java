/*
 * Collects the string keys used for device-pairing message fields and stored settings, the integer
 * operation types and reason codes, and fixed version and package strings. The values of
 * VERSION_KEY, DISCOVERTYPE_KEY, OPERTYPE_KEY and DATA_KEY equal the literal keys
 * DevicePairAdapter writes into its send envelope, and THROUGH_HICHAIN_OPER_TYPE is the operation
 * type it sends auth data with.
 */
package com.huawei.authagent.service.constant;

public class ConstantDevicePair {
    /**
     * 发送数据包头中的版本号
     */
    public static final String VERSION_KEY = "version";

    /**
     * 发送数据包头中的发现类型
     */
    public static final String DISCOVERTYPE_KEY = "discover_type";

    /**
     * 发送数据包头中的操作类型
     */
    public static final String OPERTYPE_KEY = "oper_type";

    /**
     * pincode
     */
    public static final String PIN_CODE = "pin_code";

    /**
     * 发送数据包头中的认证数据块
     */
    public static final String DATA_KEY = "data";

    /**
     * 是否手动连接
     */
    public static final String IS_MANUAL_RECONNECT_KEY = "is_manual_reconnect";

    public static final String CONNECT_FAILED_REASON_KEY = "connect_failed_reason";

    /**
     * traceId的key
     */
    public static final String TRACE_ID = "trace_id";

    /**
     * 是否有pin码
     */
    public static final String HAS_PIN = "has_pin";

    /**
     * bluetooth mac地址
     */
    public static final String BLUMAC_KEY = "bluetooth_mac";

    /**
     * Key strings are matched exactly, so the mixed casing of "deviceId" and "devicename" must be
     * kept as written.
     */
    public static final String DEVICE_ID = "deviceId";

    public static final String DEVICE_NAME = "devicename";

    public static final String USB_CONNECTION = "usb_connection";

    /**
     * 自动连接开关
     */
    public static final String AUTO_CONNECT_STATE = "auto_connect_state";

    /**
     * Private so that this holder of constants cannot be instantiated.
     */
    private ConstantDevicePair() {

    }
    /**
     * 握手操作
     */
    public static final int HANDSHAKE_OPER_TYPE = 1;

    /**
     * 身份认证操作
     */
    public static final int THROUGH_HICHAIN_OPER_TYPE = 3;

    /**
     * 不失败
     */
    public static final int REASON_NONE = 2100;
    /**
     * 自动连接开关关
     */
    public static final int REASON_AUTO_CONNECT_SWITCH_OFF = 2101;

    /**
     * 车机设备不存在
     */
    public static final int REASON_CAR_DEVICE_NOT_EXIST = 2102;

    public static final String SDK_VERSION = "sdkVersion";

    public static final String VERSION_TIME = "versionTime";

    public static final String DEFAULT_VERSION = "A_0";

    public static final String PACKAGE_NAME = "com.huawei.authagent";

    public static final String SUPER_LAUNCHER = "_launcher";

    /**
     * 同步时间
     */
    public static final String SYNC_TIME = "synctime";
}
