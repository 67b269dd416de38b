/*
 * Immutable value holding one trusted phone's hashed id, name and Bluetooth MAC, built inside the
 * package from trusted-device records.
 */
package com.huawei.hicarsdk;

/**
 * A trusted (paired) phone, as returned by {@link HiCarAdapter#getTrustDeviceList()}.
 */
public class TrustPhoneInfo {
    private final String mDeviceId;
    private final String mDeviceName;
    private final String mDeviceMac;

    /**
     * Package-private, so apps only receive instances; DeviceIdManager.getPhoneInfo passes the
     * hashed key, not the real id, as deviceId.
     */
    TrustPhoneInfo(String deviceId, String deviceName, String deviceMac) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        mDeviceMac = deviceMac;
    }

    /**
     * The phone's hashed id, the same id the car listener reports and
     * {@link HiCarAdapter#deleteTrustDevice(String)} takes.
     *
     * @return hashed device id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * The phone's Bluetooth MAC, as {@link HiCarAdapter#startReconnect(String)} takes it.
     *
     * @return Bluetooth MAC
     */
    public String getDeviceMac() {
        return mDeviceMac;
    }
}
