package com.huawei.managementsdk.fileshare;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;
import com.huawei.managementsdk.fileshare.constant.FileInfoBean;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * manager of file share
 *
 */
public class FileShareManager {
    private static final String TAG = "FileShareDataChannel ";

    private static volatile FileShareManager sInstance;

    /**
     * Copy-on-write, so listeners can be iterated while others register or unregister on another
     * thread without a ConcurrentModificationException.
     */
    private List<FileShareListener> mFileShareListener =
            new CopyOnWriteArrayList<>();

    /**
     * Stays false until setPhoneSupport is called.
     */
    private boolean mIsPhoneSupport = false;

    private DataProcessorImpl mDataProcessor;

    /**
     * Constructing the manager also builds the data channel and its sockets, and wires this
     * processor in as the channel's listener.
     */
    private FileShareManager() {
        mDataProcessor = new DataProcessorImpl();
        FileShareDataChannel.getInstance().setDataProcessorListener(mDataProcessor);
    }

    /**
     * get instance of FileShareManager
     *
     * @return instance of FileShareManager
     */
    public static FileShareManager getInstance() {
        if (sInstance == null) {
            synchronized (FileShareManager.class) {
                if (sInstance == null) {
                    sInstance = new FileShareManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * send support info to remote device
     */
    public void sendSupportInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            // If put fails, the object is still serialized and sent without cmdId, because a JSON
            // object's text is never empty.
            jsonObject.put("cmdId", DataSocketConstant.COMMAND_FILE_CHANNEL_SUPPORT_INFO);
        } catch (JSONException e) {
            LogUtils.e(TAG, "sendSupportInfo JSONException");
        }
        String supportInfo = jsonObject.toString();
        if (!TextUtils.isEmpty(supportInfo)) {
            LogUtils.i(TAG, "send support info to remote device");
            // The payload is the UTF-8 bytes of the JSON text.
            ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                    supportInfo.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * send file share request
     *
     * @param localFileList local file List for sharing
     * @return start send service result
     */
    public int sendFileShareRequest(List<String> localFileList) {
        // The meaning of the return code comes from DataProcessorImpl.
        return mDataProcessor.sendFileShareRequest(localFileList);
    }

    /**
     * set for register callback for receive file share result from phone
     *
     * @param callback file share listener callback
     */
    public void registerFileShareListener(FileShareListener callback) {
        if (callback == null) {
            LogUtils.w(TAG, "registerCallback, listener is null");
            return;
        }

        // contains uses equals, so a listener equal to one already registered is not added twice.
        if (mFileShareListener.contains(callback)) {
            LogUtils.w(TAG, "registerCallback, listener is already in");
            return;
        }

        LogUtils.i(TAG, "register fileShare listener");
        mFileShareListener.add(callback);
    }

    /**
     * cancel for register callback for receive file share result from phone
     *
     * @param callback file share listener callback
     */
    public void unregisterFileShareListener(FileShareListener callback) {
        if (callback == null) {
            LogUtils.w(TAG, "unRegisterCallback, listener is null");
            return;
        }

        if (!mFileShareListener.contains(callback)) {
            LogUtils.w(TAG, "unRegisterCallback, listener is not in");
            return;
        }

        LogUtils.i(TAG, "unRegister fileShare listener");
        // Removes the first listener equal to the callback.
        mFileShareListener.remove(callback);
    }

    /**
     * get the flag of whether connected phone support file share
     *
     * @return flag of support
     */
    public boolean isPhoneSupport() {
        return mIsPhoneSupport;
    }

    /**
     * set the flag of phone support
     *
     * @param isSupport flag of phone support
     */
    public void setPhoneSupport(boolean isSupport) {
        LogUtils.i(TAG, "setPhoneSupport : " + isSupport);
        mIsPhoneSupport = isSupport;
    }

    /**
     * get the list of file share listener
     *
     * @return the list of file share listener
     */
    public List<FileShareListener> getFileShareListener() {
        // Returns the backing list itself, not a copy, so changes made through it alter
        // registration.
        return mFileShareListener;
    }

    /**
     * release resources of FileShareManager
     */
    public static synchronized void release() {
        // The channel is released first, and even if the manager was never created. A later
        // getInstance rebuilds both and rewires the processor listener.
        LogUtils.i(TAG, "release resources");
        FileShareDataChannel.release();
        if (sInstance != null) {
            sInstance.destroy();
            sInstance = null;
        }
    }

    private void destroy() {
        LogUtils.i(TAG, "destroy");
        // Clears the listeners before dropping the list, so no callback stays referenced by it.
        if (mFileShareListener != null) {
            mFileShareListener.clear();
            mFileShareListener = null;
        }
    }

    /**
     * FileShareStatusCallBack for file share result
     */
    public interface FileShareStatusCallBack {
        /**
         * notify file share status result
         *
         * @param status file share status result
         */
        void notifyStatusToPhone(int status);
    }

    /**
     * FileShareListener for file share result
     */
    public interface FileShareListener {
        /**
         * on custom savePath listener callback
         *
         * @param fileList file list for sending
         * @return the savePath customized
         */
        String onCustomSavePath(List<String> fileList);

        /**
         * onReceiveFileShareRequest listener callback
         *
         * @param fileList file list to send
         * @param statusCallBack file share result listener callback
         */
        void onReceiveFileShareRequest(List<FileInfoBean> fileList, FileShareStatusCallBack statusCallBack);

        /**
         * onTransmissionStatusUpdate listener callback for status update
         *
         * @param status status of file share
         */
        void onTransmissionStatusUpdate(int status);

        /**
         * onTransmissionSpeedUpdate listener callback for speed update
         *
         * @param downloadSpeedKb speed of file transfer
         */
        void onTransmissionSpeedUpdate(long downloadSpeedKb);

        /**
         * onTransmissionProgressUpdate listener callback for progress update
         *
         * @param progress progress of file transfer
         */
        void onTransmissionProgressUpdate(int progress);
    }
}
