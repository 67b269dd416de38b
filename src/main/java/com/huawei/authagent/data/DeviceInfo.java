package com.huawei.authagent.data;

/**
 * Phone info saved on car device.
 */
public class DeviceInfo {

    /**
     * Defaults to 0 until setSaveTime is called. setIsShowRunning sets it to the current
     * wall-clock time in milliseconds.
     */
    private long mSaveTime;

    /**
     * The string fields stay null until their setter runs. The setters turn null into "", so once
     * a field is set it is never null.
     */
    private String mDeviceId;

    private String mDeviceName;

    private String mDeviceMac;

    private String mSummary;

    private boolean mIsConnected = false;

    private boolean mIsHasPin = false;

    private boolean mIsUsbConnection = false;

    private boolean mIsAutoConnectOpen = false;

    /**
     * get save time
     *
     * @return save time
     */
    public long getSaveTime() {
        return mSaveTime;
    }

    /**
     * set save time
     *
     * @param time save time
     */
    public void setSaveTime(long time) {
        this.mSaveTime = time;
    }

    /**
     * get device id
     *
     * @return device id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * set device id
     *
     * @param deviceId device id
     */
    public void setDeviceId(String deviceId) {
        // Null becomes "", so a later equals() on this field cannot throw.
        this.mDeviceId = deviceId == null ? "" : deviceId;
    }

    /**
     * get device name
     *
     * @return device name
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * set device name
     *
     * @param deviceName device name
     */
    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName == null ? "" : deviceName;
    }

    /**
     * get device mac
     *
     * @return device mac
     */
    public String getDeviceMac() {
        return mDeviceMac;
    }

    /**
     * set device device mac
     *
     * @param deviceMac device device mac
     */
    public void setDeviceMac(String deviceMac) {
        // isTrustPeerDevice and startConnectTrustPeerDevice match this value exactly and
        // case-sensitively.
        this.mDeviceMac = deviceMac == null ? "" : deviceMac;
    }

    /**
     * if device is connected
     *
     * @return true if device is connected
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Set device status if device is connect
     *
     * @param isConnected if device is connect
     */
    public void setConnected(boolean isConnected) {
        this.mIsConnected = isConnected;
    }

    /**
     * if device has pin
     *
     * @return true for pin has already exist
     */
    public boolean hasPin() {
        return mIsHasPin;
    }

    /**
     * Set pin status
     *
     * @param isHasPin if pin has already exist
     */
    public void setHasPin(boolean isHasPin) {
        this.mIsHasPin = isHasPin;
    }

    /**
     * get device connection type
     *
     * @return true if connect by usb cable, false by wlan
     */
    public boolean isUsbConnection() {
        return mIsUsbConnection;
    }

    /**
     * set device whether is usb connection.
     *
     * @param isUsbConnection usb cable connect
     */
    public void setIsUsbConnection(boolean isUsbConnection) {
        this.mIsUsbConnection = isUsbConnection;
    }

    /**
     * set the summary
     *
     * @param summary summary
     */
    public void setSummary(String summary) {
        // Null is stored as "".
        this.mSummary = summary == null ? "" : summary;
    }

    /**
     * get the summary
     *
     * @return summary
     */
    public String getSummary() {
        return mSummary;
    }

    /**
     * get wlan connection auto connect status.
     *
     * @return auto connect open
     */
    public boolean isAutoConnectOpen() {
        return mIsAutoConnectOpen;
    }

    /**
     * set wlan connection auto connect status.
     *
     * @param isAutoConnectOpen auto connect open
     */
    public void setIsAutoConnectOpen(boolean isAutoConnectOpen) {
        this.mIsAutoConnectOpen = isAutoConnectOpen;
    }

    /**
     * device info clone.
     *
     * @return new device info
     */
    public DeviceInfo deviceClone() {
        // Copies through the setters. Any string field that is still null in the source therefore
        // comes out as "" in the copy. Strings are immutable, so the copy and the source share no
        // mutable state.
        DeviceInfo device = new DeviceInfo();
        device.setConnected(this.mIsConnected);
        device.setDeviceId(this.mDeviceId);
        device.setDeviceMac(this.mDeviceMac);
        device.setDeviceName(this.mDeviceName);
        device.setHasPin(this.mIsHasPin);
        device.setIsUsbConnection(this.mIsUsbConnection);
        device.setSaveTime(this.mSaveTime);
        device.setSummary(this.mSummary);
        device.setIsAutoConnectOpen(this.mIsAutoConnectOpen);
        return device;
    }
}
