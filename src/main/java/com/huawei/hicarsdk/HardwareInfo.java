package com.huawei.hicarsdk;

/**
 * The car's hardware: car model, Bluetooth chip and Wi-Fi chip, given to
 * {@link CarConfig.Builder#withHardwareInfo(HardwareInfo)}.
 */
public class HardwareInfo {
    private final String mCarModel;
    private final String mBtChip;
    private final String mWifiChip;

    /**
     * Creates the hardware info.
     *
     * @param carModel car model, shown to the phone as the device name
     * @param btChip   Bluetooth chip
     * @param wifiChip Wi-Fi chip
     */
    public HardwareInfo(String carModel, String btChip, String wifiChip) {
        mCarModel = carModel;
        mBtChip = btChip;
        mWifiChip = wifiChip;
    }

    public String getCarModel() {
        return mCarModel;
    }

    public String getBtChip() {
        return mBtChip;
    }

    public String getWifiChip() {
        return mWifiChip;
    }
}
