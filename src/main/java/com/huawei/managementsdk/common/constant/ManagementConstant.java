package com.huawei.managementsdk.common.constant;

/**
 * 复用代码中使用的常量记录.
 *
 */
public class ManagementConstant {
    /**
     * 硬件信息数据格式，在data中
     *     Map<String, Object> data : {
     *     "cmd" : <parameter>,
     *     "dev" : <parameter>,
     *     "info" : <parameter>,
     * }
     *
     * cmd:CMD data type
     * dev:dev data type
     * info: json(The information in the cmd and dev data types has been combined.)
     */
    public static final int DATA_TYPE_HARDWARE_MANAGER = 17;
    /**
     * 初始集合长度
     */
    public static final int INIT_SIZE = 5;

    /**
     * DATA_TYPE_REQUEST_APP_INFO 数据类型，在data中
     */
    public static final int DATA_TYPE_REQUEST_APP_INFO = 0x0210;
    /**
     * 数据通道随机码
     */
    public static final int SESSION_KEY_LENGTH = 16;
    /**
     * 发送 DATA_TYPE_REQUEST_APP_INFO 到手车互联发送结果，发送无数据时返回
     */
    public static final int ERROR_CODE_NO_DATA = -57;
    /**
     * 返回车机信息:CMD字段
     */
    public static final String CMD_ID = "cmdId";
    /**
     * 返回车机信息:版本号字段
     */
    public static final String VERSION = "version";
    /**
     * 2.0版本
     */
    public static final String VERSION_2 = "2.0";
    /**
     * 返回车机信息:hash字段
     */
    public static final String HASH = "hash";
    /**
     * 返回车机信息:指纹版本号字段
     */
    public static final String FINGERPRINT_VERSION = "fingerprint_version";
    /**
     * 返回车机信息:车机IP Key
     */
    public static final String CARIP_KEY = "carIp";
    /**
     * 返回车机信息:手机IP Key
     */
    public static final String PHONEIP_KEY = "phoneIp";
    /**
     * 返回车机信息:数据传输内容Key
     */
    public static final String INFO_KEY = "info";
    /**
     * 数值转换用阈值 900
     */
    public static final int COMPARE_VOLUME = 900;

    /**
     * 单位转换进率 1024
     */
    public static final int UNIT_VALUE = 1024;

    /**
     * 两位精度格式
     */
    public static final String TWO_DIGIT_FORMAT = "%.2f";

    /**
     * 拼接两个字符串用的格式
     */
    public static final String TWO_STRING_FORMAT = "%s%s";

    /**
     * 一
     */
    public static final int ONE = 1;

    /**
     * 十
     */
    public static final int TEN = 10;

    /**
     * 一百
     */
    public static final int ONE_HUNDRED = 100;

    /**
     * 字节缩写 B
     */
    public static final String UNIT_B = "B";

    /**
     * 字节缩写 KB
     */
    public static final String UNIT_KB = "KB";

    /**
     * 字节缩写 MB
     */
    public static final String UNIT_MB = "MB";

    /**
     * 字节缩写 GB
     */
    public static final String UNIT_GB = "GB";

    /**
     * 字节缩写 TB
     */
    public static final String UNIT_TB = "TB";

    /**
     * 字节缩写 PB
     */
    public static final String UNIT_PB = "PB";

    /**
     * json 数据类型转换时默认的转换格式
     */
    public static final String DEFAULT_FORMAT = "UTF-8";

    /**
     * 构造方法
     */
    private ManagementConstant() {

    }
}
