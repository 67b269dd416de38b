/*
 * A binder stub that posts each found or lost device to a Handler on the given looper, so results
 * reach the listener in arrival order on that looper's thread.
 */
package com.huawei.dmsdpsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The binder a DiscoverListener is handed to the service as; results are posted to the looper.
 */
class DiscoverListenerTransport extends IDiscoverListener.Stub {
    private final DiscoverListener mListener;

    private final Handler mHandler;

    DiscoverListenerTransport(DiscoverListener listener, Looper looper) {
        mListener = listener;
        mHandler = new Handler(looper);
    }

    @Override
    public void onDeviceFound(DMSDPDevice device) {
        mHandler.post(() -> mListener.onDeviceFound(device));
    }

    @Override
    public void onDeviceLost(DMSDPDevice device) {
        mHandler.post(() -> mListener.onDeviceLost(device));
    }
}
