package com.huawei.dmsdpsdk;

import com.huawei.dmsdpsdk.DMSDPDevice;

/**
 * Devices found and lost during a discovery.
 */
oneway interface IDiscoverListener {
    void onDeviceFound(in DMSDPDevice device);

    void onDeviceLost(in DMSDPDevice device);
}
