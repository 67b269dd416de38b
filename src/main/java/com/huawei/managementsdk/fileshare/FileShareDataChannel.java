/*
 * Holds a single shared pair of sockets for file sharing: a control socket for command ids with
 * text content, and a data socket for file transfer. Outgoing calls (send a file, cancel, send a
 * command, connect) are passed to the matching socket. Events coming back from both sockets go to
 * the one DataProcessorListener, which is set after construction. Until it is set, incoming events
 * are only logged or dropped. release() destroys both sockets and clears the instance, so the next
 * getInstance() builds fresh sockets, which then need connecting again.
 */
package com.huawei.managementsdk.fileshare;

import android.text.TextUtils;

import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;
import com.huawei.managementsdk.fileshare.constant.FileInfoBean;
import com.huawei.managementsdk.fileshare.constant.FileShareConstant;

/**
 * data channel for file share
 *
 */
public class FileShareDataChannel implements FileShareOperator {
    private static final String TAG = "FileShareDataChannel ";

    /**
     * Volatile so that the unlocked null check in getInstance() sees a fully built instance that
     * another thread published.
     */
    private static volatile FileShareDataChannel sInstance;

    /**
     * Nulled by destroy(); the methods that check it for null do nothing after release rather than
     * failing.
     */
    private ControlNioSocket mControlSocket;

    private DataNioSocket mDataSocket;

    /**
     * Every forwarding call checks this for null, so events that arrive before the listener is
     * set, or after it is set to null, are dropped.
     */
    private DataProcessorListener mDataProcessorListener;

    private FileShareDataChannel() {
        // The listeners are attached here, before any connect call can run, so no socket callback
        // can be missed.
        mControlSocket = new ControlNioSocket(DataSocketConstant.FILE_SHARE_CONTROL_COMMAND);
        mControlSocket.setControlListener(new DataChannelControlListener());

        mDataSocket = new DataNioSocket(DataSocketConstant.FILE_SHARE_DATA_COMMAND);
        mDataSocket.setFileTransferListener(new DataChannelTransferListener());
    }

    /**
     * get instance of FileShareDataChannel
     *
     * @return instance of FileShareDataChannel
     */
    public static FileShareDataChannel getInstance() {
        if (sInstance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from creating two channel pairs.
            synchronized (FileShareDataChannel.class) {
                if (sInstance == null) {
                    sInstance = new FileShareDataChannel();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void sendFile(String path) {
        // An empty or null path returns before reaching the data socket, so the socket only sees
        // non-empty paths.
        if (TextUtils.isEmpty(path)) {
            LogUtils.w(TAG, "invalid file path");
            return;
        }

        mDataSocket.sendFile(path);
    }

    @Override
    public void cancelTransferFile() {
        if (mDataSocket == null) {
            return;
        }

        mDataSocket.cancelTransferFile();
    }

    @Override
    public void sendCmd(int cmdId, String content) {
        if (mControlSocket == null) {
            return;
        }

        mControlSocket.sendCmd(cmdId, content);
    }

    /**
     * connect control socket server
     *
     * @param portCmdStr port command of the server to connect
     */
    public void connectControlSocketServer(String portCmdStr) {
        // An empty port command is ignored silently, so connectServer is never called with it.
        if (mControlSocket == null || TextUtils.isEmpty(portCmdStr)) {
            return;
        }
        LogUtils.i(TAG, "connect control socket server: " + portCmdStr);

        mControlSocket.connectServer(portCmdStr);
    }

    /**
     * connect data socket server
     *
     * @param portCmdStr port command of the server to connect
     */
    public void connectDataSocketServer(String portCmdStr) {
        // Follows the same guard as the control connect: a destroyed socket or an empty port
        // command makes this a silent no-op.
        if (mDataSocket == null || TextUtils.isEmpty(portCmdStr)) {
            return;
        }
        LogUtils.i(TAG, "connect data socket server: " + portCmdStr);

        mDataSocket.connectServer(portCmdStr);
    }

    /**
     * set data processor listener
     *
     * @param listener data processor listener
     */
    public void setDataProcessorListener(DataProcessorListener listener) {
        // Replaces any earlier listener; passing null stops all event forwarding.
        mDataProcessorListener = listener;
    }

    /**
     * release resources of FileShareDataChannel
     */
    public static synchronized void release() {
        LogUtils.i(TAG, "release resources");
        if (sInstance != null) {
            sInstance.destroy();
            // Clearing the field makes a later getInstance() construct new sockets; references to
            // the old instance now hold null sockets.
            sInstance = null;
        }
    }

    private void destroy() {
        LogUtils.i(TAG, "destroy");
        if (mDataSocket != null) {
            mDataSocket.destroy();
            mDataSocket = null;
        }

        if (mControlSocket != null) {
            mControlSocket.destroy();
            mControlSocket = null;
        }
    }

    /**
     * Maps control command ids from the peer to listener calls, so the rest of the SDK never sees
     * raw ids.
     */
    private class DataChannelControlListener implements ControlNioSocket.ControlListener {

        @Override
        public void onCmdReceive(int cmdId, String content) {
            LogUtils.i(TAG, "onCmdReceive: " + cmdId + ", " + content);
            // dispatch command ids received from the peer device
            switch (cmdId) {
                case FileShareConstant.ACTION_PHONE_SEND_FILE_REQUEST:
                    if (mDataProcessorListener != null) {
                        mDataProcessorListener.onReceivePeerDeviceRequest(content);
                    }
                    break;
                case FileShareConstant.ACTION_PHONE_REQUEST_TIME_OUT:
                    if (mDataProcessorListener != null) {
                        mDataProcessorListener.onPeerDeviceRequestTimeout();
                    }
                    break;
                case FileShareConstant.ACTION_PHONE_SEND_START:
                    if (mDataProcessorListener != null) {
                        mDataProcessorListener.onReceivePeerDeviceSendStart();
                    }
                    break;
                case FileShareConstant.ACTION_PHONE_SEND_CANCEL:
                case FileShareConstant.ACTION_CAR_TO_PHONE_CANCEL_RECEIVE:
                    // The two cancel ids cancel the local data transfer directly instead of going
                    // to the listener.
                    cancelTransferFile();
                    break;
                case FileShareConstant.ACTION_CAR_TO_PHONE_REQUEST_ACCEPT:
                    if (mDataProcessorListener != null) {
                        mDataProcessorListener.onPeerDeviceAcceptRequest();
                    }
                    break;
                case FileShareConstant.ACTION_CAR_TO_PHONE_LOW_STORAGE_REJECT:
                case FileShareConstant.ACTION_CAR_TO_PHONE_USER_REJECT:
                    if (mDataProcessorListener != null) {
                        // Both reject reasons share one callback, so the id is passed along to let
                        // the listener tell low storage from a user refusal.
                        mDataProcessorListener.onPeerDeviceRejectRequest(cmdId);
                    }
                    break;
                case FileShareConstant.ACTION_CAR_SEND_FILE_SUCCESS:
                    if (mDataProcessorListener != null) {
                        mDataProcessorListener.onSendAllFileCompleted();
                    }
                    break;
                case FileShareConstant.ACTION_RCV_SINGLE_FILE_COMPLETE:
                    if (mDataProcessorListener != null) {
                        mDataProcessorListener.onPeerDeviceReceiveSingleFileCompleted();
                    }
                    break;
                default:
                    // Unknown ids are only logged above and otherwise ignored.
                    break;
            }
        }
    }

    private class DataChannelTransferListener implements FileTransferListener {
        @Override
        public String onCustomSavePath(FileInfoBean fileInfo, String defaultSavePath) {
            LogUtils.i(TAG, "onCustomSavePath");
            if (mDataProcessorListener != null) {
                // The listener is given neither the file info nor the default path; with no
                // listener, null is returned to the data socket.
                return mDataProcessorListener.onCustomSavePath();
            }
            return null;
        }

        @Override
        public void onSpeedUpdate(long speed) {
            if (mDataProcessorListener != null) {
                mDataProcessorListener.onSpeedUpdate(speed);
            }
        }

        @Override
        public void onProgressUpdate(int progress) {
            if (mDataProcessorListener != null) {
                mDataProcessorListener.onProgressUpdate(progress);
            }
        }

        @Override
        public void onSendBegin(FileInfoBean fileInfo) {
            LogUtils.i(TAG, "onSendBegin: " + fileInfo.getFileName());
            // tell the peer device the name of the file being sent
            sendCmd(FileShareConstant.ACTION_CAR_SEND_START, fileInfo.getFileName());
        }

        @Override
        public void onSendCompleted(FileInfoBean fileInfo) {
            // Only logs; the listener learns that all files are sent from the peer's success
            // command, not from this event.
            LogUtils.i(TAG, "onSendCompleted: " + fileInfo.getFileName());
        }

        @Override
        public void onReceiveBegin(FileInfoBean fileInfo) {
            LogUtils.i(TAG, "phone send file detail");
            if (mDataProcessorListener != null) {
                // Hands the incoming file's details to the listener as soon as the peer starts
                // sending it.
                mDataProcessorListener.onReceivePeerDeviceFileDetail(fileInfo);
            }
        }

        @Override
        public void onReceiveCompleted(FileInfoBean fileInfo, String savePathInUi) {
            LogUtils.i(TAG, "onReceiveCompleted");
            if (mDataProcessorListener != null) {
                mDataProcessorListener.onReceiveSingFileSuccess(fileInfo, savePathInUi);
            }
        }

        @Override
        public void onTransferCancel() {
            LogUtils.i(TAG, "onTransferCancel");
            if (mDataProcessorListener != null) {
                // Reports a cancel raised by the data socket itself, as distinct from the per-file
                // receive cancel below.
                mDataProcessorListener.onTransferCancel();
            }
        }

        @Override
        public void onReceiveCancel(FileInfoBean fileInfo) {
            LogUtils.i(TAG, "onReceiveCancel");
            if (mDataProcessorListener != null) {
                mDataProcessorListener.onReceivePeerDeviceSendCancel(fileInfo);
            }
        }
    }
}
