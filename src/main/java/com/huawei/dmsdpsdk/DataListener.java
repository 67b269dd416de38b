package com.huawei.dmsdpsdk;

/**
 * Receives data a peer device sends, by data type.
 */
public interface DataListener {
    /**
     * @param device sending device
     * @param dataType data type
     * @param data payload
     */
    void onDataReceive(DMSDPDevice device, int dataType, byte[] data);
}
