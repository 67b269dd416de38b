/*
 * Implements ICarDataSendExecutor by logging each call and passing the data type and bytes to the
 * DmsdpAdapter singleton, returning its result unchanged.
 */
package com.huawei.hicarsdk;

import com.huawei.hicarsdk.hiview.HwLog;
import com.huawei.managementsdk.launcher.ICarDataSendExecutor;

/**
 * default data send executor
 *
 */
class DefaultDataSendExecutorProxy implements ICarDataSendExecutor {
    private static final String TAG = "DefaultDataSendExecutor";

    @Override
    public int sendCarData(int dataType, byte[] data) {
        HwLog.info(TAG, "sendCarData");
        return DmsdpAdapter.getInstance().executeSendCarData(dataType, data);
    }

}
