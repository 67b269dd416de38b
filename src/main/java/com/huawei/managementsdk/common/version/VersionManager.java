/*
 * Returns one fixed version tag through getVersion. The hardware and fingerprint-information
 * version strings are public constants that callers read directly.
 */
package com.huawei.managementsdk.common.version;

/**
 * 版本信息管理类（不同版本提供统一版本标识）
 *
 */
public class VersionManager {
    /**
     * 版本号
     */
    private static final String VERSION_1 = "A_3@20200617";

    /**
     * 硬件版本号
     */
    public static final String HARDWARE_VERSION = "3.0";

    /**
     * 指纹信息版本号
     */
    public static final String FINGERPRINT_INFORMATION_VERSION = "1.0";

    /**
     * 构造方法
     */
    private VersionManager() {

    }

    /**
     * 返回版本号
     * @return 版本号
     */
    public static String getVersion(){
        return VERSION_1;
    }
}
