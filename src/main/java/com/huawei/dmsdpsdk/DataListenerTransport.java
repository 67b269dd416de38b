/*
 * A binder stub that posts each received payload to a Handler on the given looper and returns at
 * once, so the listener runs later on that looper's thread.
 */
package com.huawei.dmsdpsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The binder a DataListener is handed to the service as; data is posted to the looper.
 */
class DataListenerTransport extends IDataListener.Stub {
    private final DataListener mListener;

    private final Handler mHandler;

    DataListenerTransport(DataListener listener, Looper looper) {
        mListener = listener;
        mHandler = new Handler(looper);
    }

    @Override
    public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) {
        // The array is passed on without copying.
        mHandler.post(() -> mListener.onDataReceive(device, dataType, data));
    }
}
