/*
 * Streams one file at a time over the socket channel held by BaseNioSocket. sendFile queues a path
 * and switches to write mode, so onWrite runs handleSendFile; onRead runs handleReceiveFile. Each
 * side handles a JSON header built from FileInfoBean first, then moves the body with FileChannel
 * transfers, counting bytes in mTransferred. Each transfer starts a HandlerThread that reads
 * mTransferred, mTotalSize and the last-tick fields once a second and reports progress and speed
 * to the FileTransferListener. closeStatusUpdateThread, run in every finally block, stops that
 * thread and zeroes the counters; cancelTransferFile only raises a volatile flag that the copy
 * loops poll.
 */
package com.huawei.managementsdk.fileshare;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.fileshare.constant.FileInfoBean;
import com.huawei.managementsdk.fileshare.constant.FileShareConstant;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;

/**
 * 数据管道
 *
 */
public class DataNioSocket extends BaseNioSocket {
    private static final String TAG = "DataNioSocket ";

    private static final String STATUS_UPDATE_THREAD_NAME = "StatusUpdateHandlerThread";

    /**
     * 更新文件传输相关状态的消息代码
     */
    private static final int MSG_UPDATE_STATUS = 1;

    /**
     * 状态更新周期(ms)
     */
    private static final int PERIOD = 1000;

    /**
     * Set by startStatusUpdateThread and cleared by closeStatusUpdateThread; while it is non-null
     * a status ticker is running, and a second start is refused.
     */
    private HandlerThread mStatusUpdateThread;

    /**
     * Bound to the looper of mStatusUpdateThread, so every tick runs on that thread rather than on
     * the transfer thread.
     */
    private Handler mHandler;

    /**
     * 目前仅用于取消传输操作，在本次传输结束之后重置
     */
    private volatile boolean isCanceled = false;

    /**
     * 文件传输开始时间戳
     */
    private long mBeginTime;

    /**
     * 上次更新状态的时间戳
     */
    private long mLastTime = 0;

    /**
     * 已传输的字节数
     */
    private long mTransferred = 0;

    /**
     * 最近一次状态更新时的已传输的字节数
     */
    private long mLastTransferred = 0;

    /**
     * 待传输的总字节数
     */
    private long mTotalSize = 0;

    /**
     * 文件传输回调监听
     */
    private FileTransferListener mFileTransferListener;

    public DataNioSocket(String portCmdId) {
        super(portCmdId);
    }

    @Override
    protected void onRead(SelectionKey key) {
        // Handles a whole incoming file, header and body, and returns only when the body is
        // complete, the transfer is cancelled or an IOException ends it.
        handleReceiveFile();
    }

    @Override
    protected void onWrite(SelectionKey key, String message) {
        // message is the file path that sendFile queued through addWriteMessage.
        handleSendFile(message);
    }

    /**
     * 发送文件管理接口
     *
     * @param filePath
     *            文件地址
     */
    public void sendFile(String filePath) {
        // An empty path queues nothing and leaves the read/write mode unchanged.
        if (TextUtils.isEmpty(filePath)) {
            LogUtils.w(TAG, "invalid file path");
            return;
        }

        LogUtils.i(TAG, "send file");
        // The path is queued before write mode is switched on, and handleSendFile later receives
        // it as the message.
        notifyServerInit();
        addWriteMessage(filePath);
        switchToWriteMode();
    }

    private void handleSendFile(String filePath) {
        // On a missing or unconnected channel the send is dropped silently, with no listener
        // callback and no ticker started.
        if (TextUtils.isEmpty(filePath) || mSocketChannel == null || !mSocketChannel.isConnected()) {
            return;
        }
        LogUtils.i(TAG, "handleSendFile");
        FileInputStream fileInputStream = null;
        FileChannel fileChannel = null;
        try {
            File file = new File(filePath);
            FileInfoBean fileInfoBean = FileInfoBean.generateFromFile(file);

            // Set before the ticker starts, so the first progress tick already has a denominator.
            mTotalSize = fileInfoBean.getFileSize();

            fileInputStream = new FileInputStream(file);
            fileChannel = fileInputStream.getChannel();

            mBeginTime = System.currentTimeMillis();
            if (mFileTransferListener != null) {
                mFileTransferListener.onSendBegin(fileInfoBean);
            }

            // The header goes out before any body byte, because the receiver reads it with
            // readString before it calls transferFrom.
            handleSendFileInfo(fileInfoBean);

            startStatusUpdateThread();

            // transferTo may move fewer bytes than asked, so the loop resumes from offset
            // mTransferred until the file's size is reached. Example: for a 10 MB file whose first
            // call moves 4 MB, the next call starts at 4 MB. The cancel flag is checked only
            // between calls.
            while (mTransferred < fileChannel.size() && !isCanceled) {
                mTransferred += fileChannel.transferTo(mTransferred, fileChannel.size(), mSocketChannel);
            }

            if (isCanceled) {
                LogUtils.i(TAG, "send file canceled: " + file.getName());

                // After a cancel the socket goes back to read mode. The byte counters are zeroed
                // later by the finally block.
                switchToReadMode();
                if (mFileTransferListener != null) {
                    mFileTransferListener.onTransferCancel();
                }
                // Cleared here so that the next transfer does not stop on its first loop check.
                isCanceled = false;
                return;
            }

            long endTime = System.currentTimeMillis();
            LogUtils.i(TAG, "send file end, file size: " + fileInfoBean.getFileSize() + ", cost time: "
                    + (endTime - mBeginTime));
            if (mFileTransferListener != null) {
                mFileTransferListener.onSendCompleted(fileInfoBean);
            }
        } catch (IOException e) {
            // The listener hears a failed send as a cancel, so the sender's state is cleared.
            LogUtils.e(TAG, "send file IOException");
            // The file is closed and the ticker is stopped by the finally block, on this path and
            // on the early cancel return alike.
            if (mFileTransferListener != null) {
                mFileTransferListener.onTransferCancel();
            }
        } finally {
            closeInputStream(fileChannel, fileInputStream);
            closeStatusUpdateThread();
        }
    }

    private void handleSendFileInfo(FileInfoBean fileInfoBean) {
        writeString(JSON.toJSONString(fileInfoBean));
    }

    /**
     * Mirrors the send side: it parses the header first, then picks the directory, then streams
     * the body. A null header returns without any listener callback; a body that fails or ends
     * early is deleted and reported as a receive cancel.
     */
    private void handleReceiveFile() {
        // Without a connected channel the method returns before any header is read, and no
        // callback is made.
        if (mSocketChannel == null || !mSocketChannel.isConnected()) {
            return;
        }
        LogUtils.i(TAG, "handleReceiveFile");
        FileOutputStream fileOutputStream = null;
        FileChannel fileChannel = null;
        FileInfoBean fileInfoBean = null;
        File file = null;
        try {
            // Taken before the header read, so the logged cost time includes the header.
            mBeginTime = System.currentTimeMillis();

            fileInfoBean = handleReceiveFileInfo();
            if (fileInfoBean == null) {
                LogUtils.w(TAG, "file info is null");
                return;
            }

            mTotalSize = fileInfoBean.getFileSize();
            if (mFileTransferListener != null) {
                mFileTransferListener.onReceiveBegin(fileInfoBean);
            }

            // 默认保存文件路径
            String savePath = Environment.getExternalStorageDirectory().toString();

            // 设置自定义保存路径
            if (mFileTransferListener != null) {
                // The listener may replace the default external storage directory; a null or empty
                // answer keeps the default.
                String customSavePath = mFileTransferListener.onCustomSavePath(fileInfoBean, savePath);
                if (!TextUtils.isEmpty(customSavePath)) {
                    savePath = customSavePath;
                }
            }

            // 只取对端文件名的最后一段，防止写到保存目录之外
            file = new File(savePath, new File(fileInfoBean.getFileName()).getName());
            // FileOutputStream creates the file, or truncates an existing one, so writing always
            // starts from an empty file.
            fileOutputStream = new FileOutputStream(file);
            fileChannel = fileOutputStream.getChannel();
            // The ticker starts only once the file is open, so an open failure never leaves a
            // ticker running.
            startStatusUpdateThread();
            // The count passed is always the bytes still missing, so no read goes past the size
            // announced in the header. The loop ends once that size is reached or a cancel is
            // seen, and the peer closing first ends it with an EOFException.
            ByteBuffer oneByte = ByteBuffer.allocate(1);
            while (mTransferred < fileInfoBean.getFileSize() && !isCanceled) {
                long count = fileChannel.transferFrom(mSocketChannel, mTransferred,
                        fileInfoBean.getFileSize() - mTransferred);
                // transferFrom returns 0 both when no byte is ready and at the end of the stream;
                // a one-byte read tells them apart.
                if (count == 0) {
                    // Example: at 500 of 1000 bytes transferFrom returns 0; the single byte read
                    // is written at offset 500 and count becomes 1. If no byte is ready either, an
                    // empty buffer is written, count stays 0 and the loop tries again.
                    oneByte.clear();
                    if (mSocketChannel.read(oneByte) < 0) {
                        throw new EOFException("peer closed before the whole file arrived");
                    }
                    oneByte.flip();
                    count = fileChannel.write(oneByte, mTransferred);
                }
                mTransferred += count;
            }

            // cancel
            if (isCanceled) {
                // receiveCancel deletes a partial file and clears the flag before returning.
                receiveCancel(fileInfoBean, file);
                return;
            }

            long endTime = System.currentTimeMillis();
            LogUtils.i(TAG, "receive file end, file size: " + fileInfoBean.getFileSize() + ", cost time: "
                    + (endTime - mBeginTime));
            if (mFileTransferListener != null) {
                // The listener gets the path the file was actually written to, custom or default.
                mFileTransferListener.onReceiveCompleted(fileInfoBean, file.getPath());
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "receive file IOException");
            // A non-null stream means the file was already created, so only then is there a
            // partial file to delete; file is set by that point.
            if (fileOutputStream != null) {
                file.delete();
            }
            // A failure while reading the header leaves fileInfoBean null, so no receive-cancel is
            // reported.
            if (fileInfoBean != null && mFileTransferListener != null) {
                mFileTransferListener.onReceiveCancel(fileInfoBean);
            }
        } finally {
            closeOutputStream(fileChannel, fileOutputStream);
            closeStatusUpdateThread();
        }
    }

    private void receiveCancel(FileInfoBean fileInfoBean, File file) {
        // A cancel that arrives after the last byte keeps the complete file; only a short file is
        // deleted.
        if (mTransferred != fileInfoBean.getFileSize()) {
            boolean isDelete = file.delete();
            LogUtils.i(TAG, "receive file canceled, delete: " + file.getName() + ", " + isDelete);
        }

        // The socket returns to write mode after a cancelled receive.
        switchToWriteMode();
        if (mFileTransferListener != null) {
            mFileTransferListener.onReceiveCancel(fileInfoBean);
        }
        // Zeroed here and again by closeStatusUpdateThread in the caller's finally block.
        mTransferred = 0;
        isCanceled = false;
    }

    private void startStatusUpdateThread() {
        // Both fields are checked, so a ticker left from an earlier transfer blocks a second one.
        if (mStatusUpdateThread != null || mHandler != null) {
            LogUtils.w(TAG, "handler thread already init");
            return;
        }

        mStatusUpdateThread = new HandlerThread(STATUS_UPDATE_THREAD_NAME, Thread.MAX_PRIORITY);
        mStatusUpdateThread.start();
        // HandlerThread.getLooper waits until the new thread has prepared its looper, so the
        // handler below never gets a null looper.
        Looper looper = mStatusUpdateThread.getLooper();

        mHandler = new MessageHandler(looper);
        // The first tick comes one PERIOD after the start, not at once.
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, PERIOD);
    }

    /**
     * Runs on the ticker thread and reads counters that the transfer thread writes.
     */
    private class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                LogUtils.w(TAG, "msg is null");
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_STATUS:

                    // 更新进度
                    // The transfer thread resets the size when it ends, so it is read once.
                    long totalSize = mTotalSize;
                    if (totalSize > 0 && mFileTransferListener != null) {
                        // The multiplication comes before the division so that integer division
                        // keeps the fraction; Math.toIntExact throws if the quotient does not fit
                        // in an int.
                        int progress = Math.toIntExact(mTransferred * FileShareConstant.PERCENTAGE / totalSize);
                        mFileTransferListener.onProgressUpdate(progress);
                    }

                    // 更新速度
                    long curTime = System.currentTimeMillis();
                    // Bytes per millisecond since the previous tick. Example: 2,000,000 bytes over
                    // 1000 ms gives 2000. On the first tick mLastTime is still 0, so the value is
                    // meaningless and the check below suppresses it.
                    long speed = (mTransferred - mLastTransferred) / (curTime - mLastTime);
                    if (mFileTransferListener != null && mLastTime > 0) {
                        mFileTransferListener.onSpeedUpdate(speed);
                    }

                    // These become the baseline for the next tick's speed.
                    mLastTime = curTime;
                    mLastTransferred = mTransferred;

                    // The tick reschedules itself every PERIOD until closeStatusUpdateThread
                    // removes it; it posts to itself, as the transfer thread may clear mHandler.
                    sendEmptyMessageDelayed(MSG_UPDATE_STATUS, PERIOD);
                    break;
                default:
                    break;
            }
        }
    }

    private FileInfoBean handleReceiveFileInfo() {
        // readString takes the header off the channel before the body is read; a result that
        // parses to null is passed back to the caller as null.
        FileInfoBean fileInfoBean = JSON.parseObject(readString(), FileInfoBean.class);
        if (fileInfoBean != null) {
            LogUtils.i(TAG, "handleReceiveFileName : " + fileInfoBean.getFileName());
        }
        return fileInfoBean;
    }

    /**
     * 取消文件传输接口
     */
    public void cancelTransferFile() {
        LogUtils.i(TAG, "cancel transfer file");
        // Only raises the flag. The copy loops see it between chunks, and the cancel branches or
        // destroy clear it.
        isCanceled = true;
    }

    private void closeInputStream(FileChannel fileChannel, FileInputStream fileInputStream) {
        try {
            // The channel is closed before the stream that it came from.
            if (fileChannel != null) {
                fileChannel.close();
            }

            if (fileInputStream != null) {
                fileInputStream.close();
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close channel or stream IOException");
        }
    }

    /**
     * The channel is closed before the stream that it came from.
     */
    private void closeOutputStream(FileChannel fileChannel, FileOutputStream fileOutputStream) {
        try {
            if (fileChannel != null) {
                fileChannel.close();
            }

            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close channel or stream IOException");
        }
    }

    @Override
    protected void destroy() {
        super.destroy();
        mFileTransferListener = null;
        // The listener is dropped after the base teardown, so no callback reaches it afterwards.
        isCanceled = false;
    }

    private void closeStatusUpdateThread() {
        if (mHandler != null) {
            // Pending ticks are removed before the looper quits, which ends the HandlerThread.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
            mHandler = null;
        }
        if (mStatusUpdateThread != null) {
            mStatusUpdateThread.interrupt();
            mStatusUpdateThread = null;
        }

        // The counters are zeroed so that the next transfer starts at offset 0 and its first speed
        // tick is suppressed.
        mLastTime = 0;
        mTransferred = 0;
        mLastTransferred = 0;
        mTotalSize = 0;
        mBeginTime = 0;
    }

    public void setFileTransferListener(FileTransferListener fileTransferListener) {
        mFileTransferListener = fileTransferListener;
    }
}
