package com.huawei.managementsdk.fileshare;

import com.huawei.managementsdk.fileshare.constant.FileInfoBean;

/**
 * 文件共享数据处理回调
 *
 */
interface DataProcessorListener {
    /**
     * 自定义文件保存路径
     *
     * @return String
     */
    String onCustomSavePath();

    /**
     * 接收对端发送的文件请求
     *
     * @param content String
     */
    void onReceivePeerDeviceRequest(String content);

    /**
     * 对端请求超时
     */
    void onPeerDeviceRequestTimeout();

    /**
     * 接收对端文件信息
     *
     * @param fileInfoBean FileInfoBean
     */
    void onReceivePeerDeviceFileDetail(FileInfoBean fileInfoBean);

    /**
     * 对端设备开始发送文件
     */
    void onReceivePeerDeviceSendStart();

    /**
     * 对端设备取消发送
     *
     * @param fileInfoBean FileInfoBean
     */
    void onReceivePeerDeviceSendCancel(FileInfoBean fileInfoBean);

    /**
     * 对端文件发送成功
     *
     * @param fileInfoBean FileInfoBean
     * @param savePath String
     */
    void onReceiveSingFileSuccess(FileInfoBean fileInfoBean, String savePath);

    /**
     * 对端设备接受请求
     */
    void onPeerDeviceAcceptRequest();

    /**
     * 对端设备拒绝请求
     *
     * @param action int
     */
    void onPeerDeviceRejectRequest(int action);

    /**
     * 对端设备接收某个文件完成
     */
    void onPeerDeviceReceiveSingleFileCompleted();

    /**
     * 车端发送全部文件完成
     */
    void onSendAllFileCompleted();

    /**
     * 传输取消：清空接收/发送数据
     */
    void onTransferCancel();

    /**
     * 手机文件传输速度更新(单位字节/ms)
     *
     * @param speed long
     */
    void onSpeedUpdate(long speed);

    /**
     * 手机文件传输进度更新(单位1%)
     *
     * @param progress int
     */
    void onProgressUpdate(int progress);
}
