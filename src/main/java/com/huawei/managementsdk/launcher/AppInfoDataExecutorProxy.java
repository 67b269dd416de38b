/*
 * Rejects a null or empty payload with ERROR_CODE_NO_DATA before reaching the connection;
 * otherwise the send's own result code is returned unchanged.
 */
package com.huawei.managementsdk.launcher;

import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;

/**
 * Sends app management data (type 528) to the linked phone over the management connection.
 */
class AppInfoDataExecutorProxy implements ICarDataSendExecutor {
    @Override
    public int sendCarData(int pack, byte[] dataBytes) {
        if (dataBytes == null || dataBytes.length == 0) {
            return ManagementConstant.ERROR_CODE_NO_DATA;
        }
        return ConnectionController.getInstance().sendDataToDevice(pack, dataBytes);
    }
}
