package com.huawei.managementsdk.hardware.constant;

/**
 * Define Hardware Const.
 */
public class HardwareConstant {

    /**
     * Car Model
     */
    public static final String CAR_MODEL = "CAR_MODEL";

    /**
     * car manufacturer.
     */
    public static final String MANUFACTURER = "MANUFACTURER";

    /**
     * central control model.
     */
    public static final String CENTRAL_CONTROL_MODEL = "CENTRAL_CONTROL_MODEL";

    /**
     * os version.
     */
    public static final String OS_VERSION = "OS_VERSION";

    /**
     * cpu core num.
     */
    public static final String CPU = "CPU";

    /**
     * ram size.
     */
    public static final String RAM = "RAM";

    /**
     * rom size.
     */
    public static final String ROM = "ROM";

    /**
     * OS compile time.
     */
    public static final String COMPILE_OS_TIME = "COMPILE_OS_TIME";

    /**
     * Screen size.
     */
    public static final String SCREEN_SIZE = "SCREEN_SIZE";

    /**
     * Screen Metrics.
     */
    public static final String SCREEN_METRICS = "SCREEN_METRICS";

    /**
     * kernel version.
     */
    public static final String LINUX_KERNEL = "LINUX_KERNEL";

    /**
     * BlueTooth chip model.
     */
    public static final String BT_CHIP = "BT_CHIP";

    /**
     * WiFi chip model.
     */
    public static final String WIFI_CHIP = "WIFI_CHIP";

    /**
     * Constant holder, not meant to be instantiated. These strings are the keys stored in
     * HardwareInfo and read back by HardwareManagerImpl.getDetail. Renaming a value breaks lookups
     * of data added under the old key.
     */
    private HardwareConstant() {
    }
}
