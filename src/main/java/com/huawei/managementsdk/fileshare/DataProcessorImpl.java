/*
 * Runs the file-share protocol on top of the data channel. Outgoing files are queued as
 * FileInfoBeans and sent one at a time, first when the peer accepts and then on each single-file
 * acknowledgement. Incoming requests go to the FileShareManager listeners, and their decisions go
 * back to the peer as action commands through the shared callback. mFileShareRunningStatus blocks
 * new outgoing requests; it becomes SENDING when a request goes out and returns to IDLE through
 * cleanSendData or cleanReceiveData. Commands go out through the FileShareDataChannel singleton,
 * and status, progress and speed reach every registered listener in list order.
 */
package com.huawei.managementsdk.fileshare;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.dfx.DfxCallbackAdapter;
import com.huawei.managementsdk.fileshare.constant.FileInfoBean;
import com.huawei.managementsdk.fileshare.constant.FileShareConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 文件共享数据处理
 *
 */
public class DataProcessorImpl implements DataProcessorListener {
    private static final String TAG = "FileShareDataChannel ";

    /**
     * The action that is left in place when a status matches none of the cases.
     */
    private static final int INVALID_ACTION = -1;

    /**
     * 列表初始大小
     */
    private static final int INITIALIZE_SIZE = 5;

    /**
     * 发送/接收中 状态
     */
    private int mFileShareRunningStatus = FileShareConstant.FILE_SHARE_RUNNING_STATUS_IDLE;

    /**
     * 文件信息 Bean 类缓存列表
     */
    private List<FileInfoBean> mReceiveFileInfoBeans = new ArrayList<>(INITIALIZE_SIZE);

    /**
     * 文件发送队列
     */
    private LinkedList<FileInfoBean> mSendFileInfoBeans = new LinkedList<>();

    private String mCurReceiveFileName;

    /**
     * Chosen by the first listener for each incoming request; cleanReceiveData sets it to an empty
     * string.
     */
    private String mSaveFilePath;

    /**
     * Compared with the size of mReceiveFileInfoBeans to tell the last file from the others.
     */
    private int mReceivedCount;

    /**
     * 文件传输状态回调：将HMI侧的状态转换为发给对端的指令
     */
    private final FileShareManager.FileShareStatusCallBack mFileShareStatusCallBack = status -> {
        // Maps each user decision to one peer command. The two cancel statuses also raise the data
        // channel's cancel flag before the command is sent.
        int action = INVALID_ACTION;
        switch (status) {
            case FileShareConstant.USER_OPERATION_ACCEPT:
                action = FileShareConstant.ACTION_PHONE_TO_CAR_REQUEST_ACCEPT;
                break;
            case FileShareConstant.USER_OPERATION_LOW_STORAGE_REJECT:
                action = FileShareConstant.ACTION_PHONE_TO_CAR_REQUEST_LOW_STORAGE_REJECT;
                break;
            case FileShareConstant.USER_OPERATION_REJECT:
                action = FileShareConstant.ACTION_PHONE_TO_CAR_REQUEST_USER_REJECT;
                break;
            case FileShareConstant.USER_OPERATION_SEND_CANCEL:
                action = FileShareConstant.ACTION_CAR_SEND_CANCEL;
                FileShareDataChannel.getInstance().cancelTransferFile();
                break;
            case FileShareConstant.USER_OPERATION_RECEIVE_CANCEL:
                action = FileShareConstant.ACTION_PHONE_TO_CAR_CANCEL_RECEIVE;
                FileShareDataChannel.getInstance().cancelTransferFile();
                break;
            default:
                break;
        }
        // Exactly one command with a null payload goes out for every status passed to the
        // callback.
        FileShareDataChannel.getInstance().sendCmd(action, null);
    };

    /**
     * 请求发送文件
     *
     * @param filePathList String
     * @return int
     */
    public int sendFileShareRequest(List<String> filePathList) {
        // The checks run in order and each returns its own code; none of them changes the queue or
        // the status.
        if (CommonUtils.isListEmpty(filePathList)) {
            LogUtils.w(TAG, "sendRequestResult argument error");
            return FileShareConstant.CAR_TO_PHONE_REQUEST_ARGUMENT_ERROR;
        }
        // 当前连接设备是否存在
        if (ConnectionController.getInstance().getCurrentLinkDevice() == null) {
            LogUtils.w(TAG, "sendRequestResult currentLink dDevice is null");
            return FileShareConstant.CAR_TO_PHONE_REQUEST_FAILURE_HICAR_DISCONNECT;
        }
        // 连接设备是否支持
        if (!FileShareManager.getInstance().isPhoneSupport()) {
            LogUtils.w(TAG, "sendRequestResult phone not support file channel");
            return FileShareConstant.CAR_TO_PHONE_REQUEST_FAILURE_PHONE_NOT_SUPPORT;
        }
        // 文件传输状态判断：若当前状态不为无状态，回复busy
        if (mFileShareRunningStatus != FileShareConstant.FILE_SHARE_RUNNING_STATUS_IDLE) {
            LogUtils.w(TAG, "sendRequestResult is busy now");
            return FileShareConstant.CAR_TO_PHONE_REQUEST_FAILURE_BUSY;
        }
        // 生成文件属性Bean并添加到待发送队列中
        for (String filePath : filePathList) {
            // Paths that yield a null bean are skipped. A negative file type empties the whole
            // queue, beans added earlier included. Example: for [a.jpg, b.xyz] where b has a
            // negative type, a is queued and then removed, and the request fails.
            File file = new File(filePath);
            FileInfoBean fileInfoBean = FileInfoBean.generateFromFile(file);
            if (fileInfoBean == null) {
                continue;
            }

            // 不支持文件类型，请求失败
            if (fileInfoBean.getFileType() < 0) {
                LogUtils.i(TAG, "sendRequestResult has invalid file type");
                mSendFileInfoBeans.clear();
                return FileShareConstant.CAR_TO_PHONE_REQUEST_FAILURE_FILE_NOT_SUPPORT;
            }

            mSendFileInfoBeans.add(fileInfoBean);
        }
        // Marked SENDING before the command goes out; the whole queue is sent as one JSON array.
        mFileShareRunningStatus = FileShareConstant.FILE_SHARE_RUNNING_STATUS_SENDING;
        FileShareDataChannel.getInstance().sendCmd(FileShareConstant.ACTION_CAR_SEND_FILE_REQUEST,
                JSONObject.toJSONString(mSendFileInfoBeans));
        return FileShareConstant.CAR_TO_PHONE_REQUEST_SUCCESS;
    }

    /**
     * 自定义文件保存路径
     *
     * @return String
     */
    @Override
    public String onCustomSavePath() {
        // Null before the first incoming request and empty after cleanReceiveData.
        return mSaveFilePath;
    }

    /**
     * 接收对端发送的文件请求
     *
     * @param content String
     */
    @Override
    public void onReceivePeerDeviceRequest(String content) {
        if (TextUtils.isEmpty(content)) {
            LogUtils.w(TAG, "onReceivePeerDeviceRequest content is null");
            return;
        }
        LogUtils.i(TAG, "phone send file list request");
        // The content must be a JSON array of FileInfoBeans.
        JSONArray array = JSONObject.parseArray(content);
        mReceiveFileInfoBeans = array.toJavaList(FileInfoBean.class);

        // 构造传输文件完整路径列表
        List<String> receiveFileNames = new ArrayList<>(INITIALIZE_SIZE);
        // 拼接默认文件保存路径
        String fileDirPath = CommonUtils.getInnerAppCache(DfxCallbackAdapter.getInstance().getContext())
                + File.separator;
        for (FileInfoBean fileInfoBean : mReceiveFileInfoBeans) {
            receiveFileNames.add(fileDirPath + new File(fileInfoBean.getFileName()).getName());
        }
        List<FileShareManager.FileShareListener> listeners = FileShareManager.getInstance().getFileShareListener();

        // 调用第一个监听的自定义路径接口获取保存路径
        // With no listener registered, the request goes unanswered.
        FileShareManager.FileShareListener listener = listeners.isEmpty() ? null : listeners.get(0);
        if (listener != null) {
            // Only the first listener picks the save path, but every listener receives the request
            // below.
            mSaveFilePath = listener.onCustomSavePath(receiveFileNames);
        }

        for (FileShareManager.FileShareListener fileShareListener : listeners) {
            // All listeners share one callback, so each decision a listener reports becomes one
            // peer command.
            fileShareListener.onReceiveFileShareRequest(mReceiveFileInfoBeans, mFileShareStatusCallBack);
        }
    }

    /**
     * 请求超时
     *
     */
    @Override
    public void onPeerDeviceRequestTimeout() {
        // 通知HMI
        LogUtils.i(TAG, "phone send file request timeout");
        notifyStatusToHmi(FileShareConstant.ACTION_PHONE_REQUEST_TIME_OUT);
    }

    /**
     * 接收对端发送的文件详情
     *
     * @param fileInfoBean FileInfoBean
     */
    @Override
    public void onReceivePeerDeviceFileDetail(FileInfoBean fileInfoBean) {
        if (fileInfoBean == null) {
            return;
        }
        // Kept for logging only; cleanReceiveData empties it.
        mCurReceiveFileName = fileInfoBean.getFileName();
        LogUtils.i(TAG, "onReceivePeerDeviceFileDetail curReceiveFileName : "
                + mCurReceiveFileName + " , file size : " + fileInfoBean.getFileSize());

        /**
         * 清除同名文件
         */
        if (TextUtils.isEmpty(mSaveFilePath)) {
            LogUtils.w(TAG, "mSaveFilePath is null");
            return;
        }
        // mkdirs creates any missing parent directories of the save path.
        File dir = new File(mSaveFilePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // An old file with the same last name segment is deleted, so a leftover file never stays
        // in place of the new transfer.
        File file = new File(mSaveFilePath + new File(fileInfoBean.getFileName()).getName());
        if (file.exists()) {
            LogUtils.i(TAG, "file exist and start delete last");
            file.delete();
        }
    }

    /**
     * 准备接收对端设备文件发送
     *
     */
    @Override
    public void onReceivePeerDeviceSendStart() {
        LogUtils.i(TAG, "phone send file start");
        notifyStatusToHmi(FileShareConstant.ACTION_PHONE_SEND_START);
    }

    /**
     * 对端取消发送：清空接收数据并通知HMI
     *
     */
    @Override
    public void onReceivePeerDeviceSendCancel(FileInfoBean fileInfoBean) {
        LogUtils.i(TAG, "phone send file cancel");
        // Also sets the running status back to IDLE.
        cleanReceiveData();
        notifyStatusToHmi(FileShareConstant.ACTION_PHONE_SEND_CANCEL);
    }

    /**
     * 对端文件发送成功
     *
     * @param fileInfoBean FileInfoBean
     * @param savePath String
     */
    @Override
    public void onReceiveSingFileSuccess(FileInfoBean fileInfoBean, String savePath) {
        // 文件发送成功之后， 判断文件是否正确
        if (fileInfoBean == null || TextUtils.isEmpty(savePath)) {
            return;
        }
        LogUtils.i(TAG, "car receive file success : " + fileInfoBean.getFileName());
        File file = new File(savePath);
        // A file whose length differs from the announced size is deleted; a missing file is not
        // checked.
        if (file.exists() && file.length() != fileInfoBean.getFileSize()) {
            LogUtils.w(TAG, "current receive file is broken, delete it : " + file.delete());
        }

        // Counted even when the file was deleted as broken.
        mReceivedCount++;

        // 全部文件接收完成后通知对端结束并清空接收数据，否则通知对端单个文件接收完成
        if (mReceivedCount >= mReceiveFileInfoBeans.size()) {
            FileShareDataChannel.getInstance().sendCmd(FileShareConstant.ACTION_PHONE_SEND_FILE_SUCCESS, "");
            cleanReceiveData();
        } else {
            FileShareDataChannel.getInstance().sendCmd(FileShareConstant.ACTION_RCV_SINGLE_FILE_COMPLETE, "");
        }
    }

    /**
     * 对端设备接受请求
     *
     */
    @Override
    public void onPeerDeviceAcceptRequest() {
        // 发送第一个文件并通知HMI
        pollSendFileInfo();
        // The first file starts through pollSendFileInfo before the listeners are told that the
        // peer accepted.
        notifyStatusToHmi(FileShareConstant.ACTION_CAR_TO_PHONE_REQUEST_ACCEPT);
    }

    /**
     * 对端设备拒绝请求
     *
     * @param action int
     */
    @Override
    public void onPeerDeviceRejectRequest(int action) {
        // 通知HMI对端拒绝的原因
        LogUtils.i(TAG, "phone reject send file request : " + action);
        // The queue is dropped and the status returns to IDLE before the listeners see the peer's
        // reason code.
        cleanSendData();
        notifyStatusToHmi(action);
    }

    /**
     * 对端设备接收单个文件完成，继续发送下一个文件
     *
     */
    @Override
    public void onPeerDeviceReceiveSingleFileCompleted() {
        LogUtils.i(TAG, "car send one file completed, send next file");
        // With an empty queue nothing more is sent; the end is reported through
        // onSendAllFileCompleted.
        pollSendFileInfo();
    }

    /**
     * 车端发送全部文件完成
     *
     */
    @Override
    public void onSendAllFileCompleted() {
        LogUtils.i(TAG, "car send all file completed");
        cleanSendData();
        notifyStatusToHmi(FileShareConstant.ACTION_CAR_SEND_FILE_SUCCESS);
    }

    /**
     * 传输取消：清空接收/发送数据
     *
     */
    @Override
    public void onTransferCancel() {
        // Both sides are reset, because a cancel can end either a send or a receive.
        cleanSendData();
        cleanReceiveData();
    }

    /**
     * 手机文件传输速度更新(单位字节/ms)
     *
     * @param speed long
     */
    @Override
    public void onSpeedUpdate(long speed) {
        // Zero or negative speeds, such as a tick with no new bytes, are not forwarded.
        if (speed <= 0) {
            return;
        }

        List<FileShareManager.FileShareListener> listeners = FileShareManager.getInstance().getFileShareListener();
        for (FileShareManager.FileShareListener fileShareListener : listeners) {
            fileShareListener.onTransmissionSpeedUpdate(speed);
        }
    }

    /**
     * 手机文件传输进度更新(单位1%)
     *
     * @param progress int
     */
    @Override
    public void onProgressUpdate(int progress) {
        // Negative values are dropped; zero is forwarded.
        if (progress < 0) {
            return;
        }
        List<FileShareManager.FileShareListener> listeners = FileShareManager.getInstance().getFileShareListener();
        for (FileShareManager.FileShareListener fileShareListener : listeners) {
            fileShareListener.onTransmissionProgressUpdate(progress);
        }
    }

    private void pollSendFileInfo() {
        // pollFirst removes the head and returns null when the queue is empty.
        FileInfoBean fileInfoBean = mSendFileInfoBeans.pollFirst();
        if (fileInfoBean == null) {
            return;
        }
        FileShareDataChannel.getInstance().sendFile(fileInfoBean.getFilePath());
    }

    private void notifyStatusToHmi(int status) {
        // Negative status values stop here and reach no listener.
        if (status < 0) {
            LogUtils.e(TAG, "unKnow status");
            return;
        }
        List<FileShareManager.FileShareListener> listeners = FileShareManager.getInstance().getFileShareListener();
        for (FileShareManager.FileShareListener fileShareListener : listeners) {
            fileShareListener.onTransmissionStatusUpdate(status);
        }
    }

    private void cleanReceiveData() {
        LogUtils.i(TAG, "cleanReceiveData");
        // The bean list stays, and the next incoming request replaces it.
        mFileShareRunningStatus = FileShareConstant.FILE_SHARE_RUNNING_STATUS_IDLE;
        mCurReceiveFileName = "";
        mSaveFilePath = "";
        mReceivedCount = 0;
    }

    private void cleanSendData() {
        LogUtils.i(TAG, "cleanSendData");
        // Emptied in place, so the same list keeps serving later requests.
        if (mSendFileInfoBeans != null) {
            mSendFileInfoBeans.clear();
        }
        mFileShareRunningStatus = FileShareConstant.FILE_SHARE_RUNNING_STATUS_IDLE;
    }
}
