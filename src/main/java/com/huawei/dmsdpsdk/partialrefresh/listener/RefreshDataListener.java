/*
 * Receives partial-refresh data for a projection service through a DMSDPAdapter and passes it to
 * the RefreshFrameProcessor singleton. Callers first hand over the adapter and business id with
 * setDmsdpAdapter. Service status 204 then registers two listeners and starts the processor: one
 * for data type 37, which carries frame bytes, and one for type 38, which carries an 8-byte base
 * time. Status 205 unregisters both listeners and stops the processor, and the isRegistered flag
 * guards both paths.
 */
package com.huawei.dmsdpsdk.partialrefresh.listener;

import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.HwLog;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshFrameProcessor;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 接收投屏局部刷新数据
 *
 */

public final class RefreshDataListener {
    private static final String TAG = "RefreshDataListener";

    private DMSDPAdapter dmsdpAdapter = null;
    private int businessId = 0;

    private FrameDataListener frameDataListener;

    private BaseTimeListener baseTimeListener;

    /**
     * True between a register and the next unregister, so repeated 204 or 205 statuses do not
     * register or unregister the same data types twice.
     */
    private AtomicBoolean isRegistered;

    private RefreshDataListener() {
        dmsdpAdapter = null;
        businessId = 0;
        isRegistered = new AtomicBoolean(false);
        frameDataListener = new FrameDataListener();
        baseTimeListener = new BaseTimeListener();
    }

    public static RefreshDataListener getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Only stores the values; nothing is registered until onServiceChange receives status 204, and
     * that path also requires a positive businessId.
     */
    public void setDmsdpAdapter(DMSDPAdapter dmsdpAdapter, int businessId) {
        this.dmsdpAdapter = dmsdpAdapter;
        this.businessId = businessId;
    }

    /**
     * Unregisters before clearing the field, because unRegisterDataListener calls through
     * dmsdpAdapter.
     */
    public void releaseDmsdpAdapter() {
        unRegisterDataListener();
        dmsdpAdapter = null;
    }

    public void onServiceChange(int status) {
        if ((dmsdpAdapter == null) || (businessId <= 0)) {
            HwLog.e(TAG,"onServiceChange: padAdapter is null");
            return;
        }

        switch (status) {
            // service started
            case 204:
                registerDataListener();
                break;

            // service stopped
            case 205:
                unRegisterDataListener();
                break;

            default:
                HwLog.d(TAG, "onServiceChange: status " + status);
        }
    }

    private void registerDataListener() {
        if (!isRegistered.get()) {
            HwLog.d(TAG, "register Refresh DataListener ");
            dmsdpAdapter.registerDataListener(businessId, null, 37, frameDataListener);
            dmsdpAdapter.registerDataListener(businessId, null, 38, baseTimeListener);
        }

        // Set, and startFrameProcess called, even when already registered, so a repeated 204 still
        // reaches the processor without registering again.
        isRegistered.set(true);
        RefreshFrameProcessor.getInstance().startFrameProcess();
    }

    private void unRegisterDataListener() {
        if (isRegistered.get()) {
            HwLog.d(TAG, "unRegister Refresh DataListener ");
            dmsdpAdapter.unRegisterDataListener(businessId, null, 37);

            dmsdpAdapter.unRegisterDataListener(businessId, null, 38);
        }

        // Likewise cleared and stopFrameProcess called on every 205, whether or not listeners were
        // registered.
        isRegistered.set(false);
        RefreshFrameProcessor.getInstance().stopFrameProcess();
    }

    private static final class FrameDataListener implements DataListener {
        @Override
        public void onDataReceive(DMSDPDevice dmsdpDevice, int dataType, byte[] data) {
            if ((dataType != 37) || (data == null)) {
                HwLog.e(TAG, "FrameDataListener: data invalid");
                return;
            }

            RefreshFrameProcessor.getInstance().onDataReceived(data);
        }
    }

    /**
     * Accepts only an 8-byte payload on type 38 and reads it in ByteBuffer's default big-endian
     * order; bytes 00 00 00 00 00 00 01 00 give 256, which becomes the processor's current base
     * time.
     */
    private static final class BaseTimeListener implements DataListener {
        @Override
        public void onDataReceive(DMSDPDevice dmsdpDevice, int dataType, byte[] data) {
            if ((dataType != 38)
                    || (data == null) || (data.length != 8)) {
                HwLog.e(TAG, "BaseTimeListener: data invalid");
                return;
            }

            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            long timestamp = byteBuffer.getLong();
            RefreshFrameProcessor.getInstance().setCurrentbaseTime(timestamp);
        }
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization runs that only once.
     */
    private static class SingletonHolder {
        private static final RefreshDataListener INSTANCE = new RefreshDataListener();
    }
}
