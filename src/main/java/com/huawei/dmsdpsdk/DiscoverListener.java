package com.huawei.dmsdpsdk;

/**
 * Receives the devices a discovery finds and loses.
 */
public interface DiscoverListener {
    /**
     * @param device device found
     */
    void onDeviceFound(DMSDPDevice device);

    /**
     * @param device device lost
     */
    void onDeviceLost(DMSDPDevice device);
}
