package com.huawei.managementsdk.fileshare;

/**
 * provide operator interface for file share manager to call
 *
 */
interface FileShareOperator {
    /**
     * send file with path
     *
     * @param path file path
     */
    void sendFile(String path);

    /**
     * cancel transfer file
     */
    void cancelTransferFile();

    /**
     * send command to phone
     *
     * @param cmdId command id
     * @param content command content
     */
    void sendCmd(int cmdId, String content);
}
