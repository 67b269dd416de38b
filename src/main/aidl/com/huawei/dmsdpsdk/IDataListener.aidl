package com.huawei.dmsdpsdk;

import com.huawei.dmsdpsdk.DMSDPDevice;

/**
 * Data from a peer device, by data type.
 */
oneway interface IDataListener {
    void onDataReceive(in DMSDPDevice device, int dataType, in byte[] data);
}
