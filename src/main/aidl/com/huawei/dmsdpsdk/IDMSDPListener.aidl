package com.huawei.dmsdpsdk;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;

/**
 * Device and device-service events from the DMSDP service.
 */
oneway interface IDMSDPListener {
    void onDeviceChange(in DMSDPDevice device, int event, in Map info);

    void onDeviceServiceChange(in DMSDPDeviceService deviceService, int event, in Map info);
}
