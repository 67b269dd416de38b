package com.huawei.managementsdk.fileshare;

import com.huawei.managementsdk.fileshare.constant.FileInfoBean;

/**
 * listener for update single file transfer result
 *
 */
interface FileTransferListener {
    /**
     * on custom savePath listener callback
     *
     * @param fileInfo detail file info remote device want to send
     * @param defaultSavePath default save path
     * @return the savePath customized
     */
    String onCustomSavePath(FileInfoBean fileInfo, String defaultSavePath);

    /**
     * onSpeedUpdate listener callback for speed update
     *
     * @param downloadSpeedKb speed of file transfer
     */
    void onSpeedUpdate(long downloadSpeedKb);

    /**
     * onProgressUpdate listener callback for progress update
     *
     * @param progress progress of file transfer
     */
    void onProgressUpdate(int progress);

    /**
     * single file send begin
     *
     * @param fileInfo file detail to send
     */
    void onSendBegin(FileInfoBean fileInfo);

    /**
     * single file send completed
     *
     * @param fileInfo file detail to send
     */
    void onSendCompleted(FileInfoBean fileInfo);

    /**
     * receive remote device send single file begin
     *
     * @param fileInfo detail file info remote device want to send
     */
    void onReceiveBegin(FileInfoBean fileInfo);

    /**
     * receive file completed
     *
     * @param fileInfo file info to notify ui
     * @param savePathInUi file save path to notify ui
     */
    void onReceiveCompleted(FileInfoBean fileInfo, String savePathInUi);

    /**
     * transfer cancel
     */
    void onTransferCancel();

    /**
     * receive remote device send single file cancel
     *
     * @param fileInfo detail file info which is sending
     */
    void onReceiveCancel(FileInfoBean fileInfo);
}
