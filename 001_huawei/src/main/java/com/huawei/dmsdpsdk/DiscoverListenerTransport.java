package com.huawei.dmsdpsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The binder a DiscoverListener is handed to the service as; results are posted to the looper.
 * startDiscover accepts a null listener, whose results are dropped.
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
        if (mListener != null) {
            mHandler.post(() -> mListener.onDeviceFound(device));
        }
    }

    @Override
    public void onDeviceLost(DMSDPDevice device) {
        if (mListener != null) {
            mHandler.post(() -> mListener.onDeviceLost(device));
        }
    }
}
