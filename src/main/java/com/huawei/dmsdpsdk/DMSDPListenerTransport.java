/*
 * A binder stub whose methods only post the event to a Handler on the given looper and return at
 * once. The listener therefore runs later on that looper's thread, in the order the events
 * arrived. The raw info map is passed on unchanged.
 */
package com.huawei.dmsdpsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * The binder a DMSDPListener is handed to the service as; events are posted to the looper.
 */
class DMSDPListenerTransport extends IDMSDPListener.Stub {
    private final DMSDPListener mListener;

    private final Handler mHandler;

    DMSDPListenerTransport(DMSDPListener listener, Looper looper) {
        mListener = listener;
        mHandler = new Handler(looper);
    }

    @Override
    public void onDeviceChange(DMSDPDevice device, int event, Map info) {
        // The listener gets the same device object and map the binder delivered.
        mHandler.post(() -> mListener.onDeviceChange(device, event, info));
    }

    @Override
    public void onDeviceServiceChange(DMSDPDeviceService deviceService, int event, Map info) {
        mHandler.post(() -> mListener.onDeviceServiceChange(deviceService, event, info));
    }
}
