/*
 * Serves log and event files to a connected peer over TCP. init takes the remote and local IPs and
 * a session key from ConnectionController and posts SocketServerThread on an accept thread, which
 * binds a ServerSocket to the remote IP on a random port, announces that port in two JSON replies,
 * then accepts sockets. setHiLogPort and setHiEventPort record the source ports the peer will
 * connect from; an accepted socket from the local IP whose source port matches one of them becomes
 * that channel's client, read by a per-channel handler thread. On a request flag the file from
 * DfxWrapper is encrypted with a MsgCryptTool built from the session key, framed by MsgBody,
 * written back and followed by an end flag. closeClients tears down sockets, threads and cipher
 * helpers so init can run again.
 */
package com.huawei.managementsdk.datasocket;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;
import com.huawei.managementsdk.datasocket.dfx.DfxCallbackAdapter;
import com.huawei.managementsdk.datasocket.dfx.DfxWrapper;
import com.huawei.managementsdk.datasocket.msgbody.MsgBody;
import com.huawei.managementsdk.datasocket.tools.FileOperateTool;
import com.huawei.managementsdk.datasocket.tools.MsgCryptTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述 :此类为管理数据Socket通道连接和传输的管理类
 */
public class DataSocketMgr {
    private static final String TAG = "DataSocketMgr ";
    private static final String SUB_TAG = "socket--";

    private static final String ACCEPT_HANDLER_NAME = "acceptHandler";
    private static final String HILOG_HANDLER_NAME = "hilogHandler";
    private static final String HIEVENT_HANDLER_NAME = "hieventHandler";
    /**
     * Created lazily by getInstance and cleared by release; sockets and threads are stopped only
     * through closeClients.
     */
    private static DataSocketMgr sInstance;

    /**
     * One handler thread each for accepting, serving the log client and serving the event client;
     * closeClients quits their loopers and nulls them.
     */
    private Handler mAcceptHandler = null;
    private Handler mLogHandler = null;
    private Handler mEventHandler = null;
    private ServerSocket mServerSocket;
    private Socket mHiLogClient;
    private Socket mHiEventClient;
    private String mServerIp;
    private String mClientIp;
    /**
     * Taken from ConnectionController in init and used by prepareForLog and prepareForEvent to
     * build the cipher helpers.
     */
    private byte[] mSessionKey;
    /**
     * Zero means no port is bound yet; set by bindServerPort and reset by closeClients.
     * setHiLogPort and setHiEventPort reply at once only when it is non-zero.
     */
    private int mServerPort = 0;
    /**
     * Source ports announced by the peer; waitClientConnect compares each accepted socket's port
     * with them to tell the log client from the event client.
     */
    private int mLogClientPort;
    private int mEventClientPort;
    /**
     * Keeps init from running twice; closeClients clears it so a later init can rebuild the
     * server.
     */
    private boolean mIsInitDone;
    private MsgCryptTool mLogCryptTool;
    private MsgCryptTool mEventCryptTool;
    private SocketServerThread mSocketServerThread;
    /**
     * Posted to mLogHandler each time a log client is accepted; it reads mHiLogClient when it
     * runs, not when it is posted.
     */
    private Runnable mLogCommandRunnable = new Runnable() {
        @Override
        public void run() {
            receiveLogCommand(mHiLogClient, FileOperateTool.LogType.HILOG);
        }
    };
    private Runnable mEventCommandRunnable = new Runnable() {
        @Override
        public void run() {
            receiveLogCommand(mHiEventClient, FileOperateTool.LogType.HIEVENT);
        }
    };

    /**
     * 描述: 创建实例
     */
    private DataSocketMgr() {
    }

    /**
     * 描述: 单例初始化
     *
     * @return 实例
     */
    public static synchronized DataSocketMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DataSocketMgr();
        }
        return sInstance;
    }

    /**
     * 描述: 初始化
     */
    public void init() {
        if (mIsInitDone) {
            LogUtils.i(TAG, "has init");
            return;
        }

        String serverIp = ConnectionController.getInstance().getRemoteIp();
        String clientIp = ConnectionController.getInstance().getLocalIp();
        byte[] sessionKey = ConnectionController.getInstance().getSessionKey();

        // All three inputs are checked before any is stored; with an empty IP or a key whose
        // length differs from SESSION_KEY_LENGTH, init returns without setting mIsInitDone, so a
        // later call can try again.
        if (TextUtils.isEmpty(serverIp) || TextUtils.isEmpty(clientIp) || sessionKey.length != DataSocketConstant.SESSION_KEY_LENGTH) {
            LogUtils.i(TAG, "ip or session key wrong");
            return;
        }

        mServerIp = serverIp;
        mClientIp = clientIp;
        mSessionKey = sessionKey;

        LogUtils.i(TAG, SUB_TAG + "get params");
        // accept blocks, so the server task runs on its own handler thread; if no looper is
        // obtained no server starts, yet init still counts as done.
        mAcceptHandler = createHandler(ACCEPT_HANDLER_NAME);
        if (mAcceptHandler != null) {
            mSocketServerThread = new SocketServerThread();
            mAcceptHandler.post(mSocketServerThread);
        }

        mIsInitDone = true;
    }

    /**
     * 描述: 设置Hilog日志传服务端参数
     *
     * @param jsonObject 解析的json
     */
    public void setHiLogPort(JSONObject jsonObject) {
        // Ports outside 30000 to 59999 decode to zero and are ignored, leaving any earlier value
        // in place.
        int port = decodePort(jsonObject);
        if (port == 0) {
            LogUtils.w(TAG, "hi log port error");
            return;
        }
        LogUtils.i(TAG, "set log port");
        mLogClientPort = port;

        // If the server is already bound, this announcement is answered with the server port now;
        // otherwise SocketServerThread sends both replies once binding succeeds.
        if (mServerPort != 0) {
            replyToClient(DataSocketConstant.LOG_PORT_COMMAND, mServerPort);
        }
    }

    /**
     * 描述: 设置Hievent日志传服务端参数
     */
    public void setHiEventPort(JSONObject jsonObject) {
        // Same flow as setHiLogPort, for the event channel.
        int port = decodePort(jsonObject);

        if (port == 0) {
            LogUtils.w(TAG, "hi event port error");
            return;
        }
        LogUtils.i(TAG, "set event port");
        mEventClientPort = port;

        if (mServerPort != 0) {
            replyToClient(DataSocketConstant.EVENT_PORT_COMMAND, mServerPort);
        }
    }

    /**
     * 描述: 解析客户端服务端通道
     *
     * @param jsonObject 解析的json
     * @return int
     */
    private int decodePort(JSONObject jsonObject) {
        if (jsonObject == null) {
            return 0;
        }
        // Expects a shape like {"info":{"port":45000}}; a missing port reads as 0 through optInt
        // and fails the range check below.
        JSONObject jsonInfo = jsonObject.optJSONObject("info");
        if (jsonInfo == null) {
            return 0;
        }
        int port = jsonInfo.optInt("port");
        // Half-open range: 30000 and 59999 pass, while 29999 and 60000 return 0.
        if (port < 30000 || port >= 60000) {
            LogUtils.w(TAG, "illegal port");
            return 0;
        }
        return port;
    }

    /**
     * 描述: 创建Handler
     *
     * @return Handler
     */
    private Handler createHandler(String name) {
        // Starts a background-priority looper thread; getLooper waits until the thread has
        // prepared its looper and returns null only if the thread is no longer alive.
        HandlerThread handlerThread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        if (looper == null) {
            return null;
        }
        return new Handler(looper);
    }

    /**
     * 描述: 创建ServerSocket
     */
    private void createServer() {
        bindServerPort();
        if (mServerSocket == null || mServerPort == 0) {
            return;
        }

        LogUtils.i(TAG, SUB_TAG + "server create success,"
                + "close status : " + mServerSocket.isClosed()
                + " ,bind status : " + mServerSocket.isBound());
    }

    /**
     * 描述: ServerSocket绑定端口
     */
    private void bindServerPort() {
        // Each attempt picks a random port in [SOCKET_PORT_START, SOCKET_PORT_START +
        // SOCKET_PORT_RANGE) and tries to bind it on mServerIp, for at most BIND_RETRY_TIME
        // attempts.
        SecureRandom random = new SecureRandom();
        try {
            mServerSocket = new ServerSocket();
        } catch (IOException e) {
            LogUtils.e(TAG, "create socket error");
        }
        for (int retryTime = 0; retryTime < DataSocketConstant.BIND_RETRY_TIME; retryTime++) {
            int port = random.nextInt(DataSocketConstant.SOCKET_PORT_RANGE) + DataSocketConstant.SOCKET_PORT_START;
            try {
                if (mServerSocket == null) {
                    return;
                }
                mServerSocket.bind(new InetSocketAddress(mServerIp, port));
                if (!mServerSocket.isBound()) {
                    continue;
                }
                LogUtils.i(TAG, SUB_TAG + "bind success");
                // On success the loop ends with the actually bound port stored; if every attempt
                // fails mServerPort stays 0, which SocketServerThread treats as no server.
                mServerPort = mServerSocket.getLocalPort();
                return;
            } catch (IOException e) {
                LogUtils.e(TAG, "bind error");
            }
        }
    }

    /**
     * 描述: 回复Json给客户端
     *
     * @param cmdId Hilog和HiEvent的日志类型
     * @param serverPort 服务端端口
     */
    private void replyToClient(String cmdId, int serverPort) {
        // Sends the server port to the peer as UTF-8 JSON through ConnectionController, typed as a
        // hardware-manager message.
        LogUtils.i(TAG, SUB_TAG + "reply client = " + cmdId);
        String jsonString = getLogPortJson(cmdId, serverPort).toString();
        if (!TextUtils.isEmpty(jsonString)) {
            ConnectionController.getInstance().sendDataToDevice(
                    ManagementConstant.DATA_TYPE_HARDWARE_MANAGER, jsonString.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * 描述: 拼接Json给客户端
     *
     * @param cmdId Hilog和HiEvent的日志类型
     * @param port 服务端端口
     * @return　JSONObject
     */
    private JSONObject getLogPortJson(String cmdId, int port) {
        // Builds, for example,
        // {"cmdId":LOG_PORT_COMMAND,"version":VERSION_2,"info":{"port":45000,"protocol":"TCP","hiviewAbility":true}},
        // with hiviewAbility added only for the log command; on a JSON error the partly filled
        // object is still returned.
        JSONObject portJson = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            portJson.put("port", port);
            portJson.put("protocol", "TCP");

            if (DataSocketConstant.LOG_PORT_COMMAND.equals(cmdId)) {
                LogUtils.i(TAG, "set support hiview ability");
                portJson.put("hiviewAbility", true);
            }

            jsonObject.put("cmdId", cmdId);
            jsonObject.put("version", ManagementConstant.VERSION_2);
            jsonObject.put("info", portJson);
        } catch (JSONException e) {
            LogUtils.e(TAG, "json error");
        }

        return jsonObject;
    }

    /**
     * 描述: 监听和处理命令
     *
     * @param client Socket实例
     * @param logType 发送的日志类型
     */
    private void receiveLogCommand(Socket client, FileOperateTool.LogType logType) {
        // This runs on the log type's handler thread and blocks in read() until the peer closes or
        // an I/O error occurs.
        if (!isServerOpen() || !isClientConnecting(client) || logType == null) {
            return;
        }
        int flag = 0;
        int msgLength = 0;

        try {
            // Each read takes up to 128 bytes and only its first MSG_HEAD bytes are examined as
            // the command flag; the rest of that read is ignored.
            byte[] buf = new byte[128];
            LogUtils.i(TAG, logType.toString() + " begin accept command");
            InputStream inputStream = client.getInputStream();
            if (inputStream == null) {
                LogUtils.w(TAG, "receive command input stream is null");
                return;
            }
            while ((msgLength = inputStream.read(buf)) != -1) {
                // A read shorter than 4 bytes carries no command.
                flag = msgLength >= DataSocketConstant.MSG_HEAD ? extractMsgFlag(buf) : 0;
                // A request flag makes this thread resend the whole current file before the next
                // command is read; any other flag is ignored.
                if (flag == DataSocketConstant.REQUEST_LOG_FLAG) {
                    sendLogData(client, logType);
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "receive io error");
        }
    }

    /**
     * 描述: 判断命令类型
     *
     * @param buf 表示命令类型
     * @return 命令类型
     */
    private int extractMsgFlag(byte[] buf) {
        // Converts the leading MSG_HEAD bytes through CommonUtils.fourByteToInt; the caller has
        // already checked that the read was long enough.
        byte[] bytes = new byte[DataSocketConstant.MSG_HEAD];
        System.arraycopy(buf, 0, bytes, 0, DataSocketConstant.MSG_HEAD);
        return CommonUtils.fourByteToInt(bytes);
    }

    /**
     * 描述: 发送日志数据流程
     *
     * @param client Socket实例
     * @param logType 表示命令类型
     */
    private void sendLogData(Socket client, FileOperateTool.LogType logType) {
        // The log channel sends the file data directly; the event channel first sends the
        // encrypted file name and sends the data only if that succeeded. Both channels end with an
        // end flag even when no file URI was found, so the peer can tell the reply is over.
        if (logType == FileOperateTool.LogType.HILOG) {
            Uri uri = DfxWrapper.getUploadFileUri(DataSocketConstant.LOG_FILE_TYPE);
            readCryptSend(uri, mLogCryptTool, client);
            sendLogEndFlag(client, mLogCryptTool);
        } else {
            Uri uri = DfxWrapper.getUploadFileUri(DataSocketConstant.EVENT_FILE_TYPE);
            if (sendFileName(uri, mEventCryptTool, client)) {
                readCryptSend(uri, mEventCryptTool, client);
            }
            sendLogEndFlag(client, mEventCryptTool);
        }
    }

    /**
     * 描述: 发送文件名称.返回发送状态
     *
     * @param uri 文件uri
     * @param msgCryptTool 加解密类
     * @param client Socket实例
     * @return 发送文件名称状态
     */
    private boolean sendFileName(Uri uri, MsgCryptTool msgCryptTool, Socket client) {
        if (uri == null) {
            LogUtils.i(TAG, "uri is null");
            return false;
        }
        // The URI string is treated as a path and only its last segment is sent, encrypted with
        // the channel's cipher helper and framed with LOG_FILE_NAME_FLAG; false comes back on a
        // missing URI, an empty name, a failed encryption or a failed write.
        String fileName = new File(uri.toString()).getName();
        if (TextUtils.isEmpty(fileName)) {
            LogUtils.i(TAG, "file name is null");
            return false;
        }
        LogUtils.i(TAG, "file name = " + FileOperateTool.filterSensitiveInfos(fileName));
        byte[] cryptName = msgCryptTool.packMsgData(CommonUtils.stringToBytes(fileName));
        return cryptName != null && sendOutData(client, DataSocketConstant.LOG_FILE_NAME_FLAG, cryptName);
    }

    /**
     * 描述: 读取发送加密Socket
     *
     * @param uri 文件uri
     * @param msgCryptTool　加解密类
     * @param client Socket实例
     */
    private void readCryptSend(Uri uri, MsgCryptTool msgCryptTool, Socket client) {
        InputStream inputStream = null;

        try {
            if (uri == null) {
                LogUtils.w(TAG, "uri is null");
                return;
            }
            // The file goes out in chunks of at most MAX_LOG_DATA_BUF_SIZE bytes, each encrypted
            // on its own and framed with LOG_START_FLAG.
            byte[] sendBuf = new byte[DataSocketConstant.MAX_LOG_DATA_BUF_SIZE];
            inputStream = FileOperateTool.getInputStream(uri, DfxCallbackAdapter.getInstance().getContext());
            if (inputStream == null) {
                LogUtils.w(TAG, "stream is null");
                return;
            }
            long countBytes = 0L;
            int len;
            while ((len = inputStream.read(sendBuf)) != -1) {
                // A short read is copied into an exactly sized array so only the bytes read are
                // encrypted; for example, a 300-byte tail yields a 300-byte array.
                if (len < DataSocketConstant.MAX_LOG_DATA_BUF_SIZE) {
                    byte[] temp = new byte[len];
                    System.arraycopy(sendBuf, 0, temp, 0, len);
                    sendBuf = temp;
                }
                byte[] cryptData = msgCryptTool.packMsgData(sendBuf);
                if (cryptData != null) {
                    sendOutData(client, DataSocketConstant.LOG_START_FLAG, cryptData);
                }
                countBytes += len;
            }
            LogUtils.i(TAG, SUB_TAG + "send data length = " + countBytes);
        } catch (IOException e) {
            LogUtils.i(TAG, "file not found");
        } finally {
            // Runs on every path, including the early returns, so the file stream is closed.
            FileOperateTool.closeInputStreamQuietly(inputStream);
        }
    }

    /**
     * 描述: 数据传输结束标志
     *
     * @param client Socket实例
     * @param msgCryptTool　加解密类
     */
    private void sendLogEndFlag(Socket client, MsgCryptTool msgCryptTool) {
        // The end marker's payload is four zero bytes, encrypted like any other chunk and framed
        // with LOG_END_FLAG.
        byte[] cryptEnd = msgCryptTool.packMsgData(new byte[4]);
        if (cryptEnd == null) {
            return;
        }
        LogUtils.i(TAG, "send end flag");
        sendOutData(client, DataSocketConstant.LOG_END_FLAG, cryptEnd);
    }

    /**
     * 描述: 发送数据.
     *
     * @param logBuf 发送的文件byte数组
     * @param socket Socket实例
     * @param flag 传输标志位
     * @return 发送状态
     */
    private boolean sendOutData(Socket socket, int flag, byte[] logBuf) {
        try {
            // MsgBody combines the flag and the encrypted payload into the bytes written, and the
            // flush pushes each message out at once; any I/O error comes back as false rather than
            // being thrown.
            OutputStream outputStream = socket.getOutputStream();
            MsgBody msgBody = new MsgBody(flag, logBuf);
            outputStream.write(msgBody.getMsgBody());
            outputStream.flush();
            return true;
        } catch (IOException e) {
            LogUtils.i(TAG, "send io error");
            return false;
        }
    }

    /**
     * 描述: ServerSocket是否已建立
     *
     * @return Boolean
     */
    private boolean isServerOpen() {
        return mServerSocket != null && !mServerSocket.isClosed();
    }

    /**
     * 描述: Socket是否连接合法
     *
     * @param client Socket实例
     * @return Boolean
     */
    private boolean isClientConnecting(Socket client) {
        return client != null && !client.isClosed() && client.isConnected();
    }

    /**
     * 描述: 关闭Socket
     *
     * @param socket　Socket实例
     */
    private void closeClient(Socket socket) {
        if (socket == null) {
            LogUtils.w(TAG, "client is null");
            return;
        }

        try {
            socket.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "close client error");
        }
    }

    /**
     * 描述: SocketServer线程
     */
    private class SocketServerThread implements Runnable {
        @Override
        public void run() {
            createServer();
            // Without a bound port there is nothing to announce or accept.
            if (mServerPort == 0) {
                return;
            }

            // Both announcements carry the same server port, because the two clients share one
            // listening socket and are told apart by source port.
            replyToClient(DataSocketConstant.LOG_PORT_COMMAND, mServerPort);
            replyToClient(DataSocketConstant.EVENT_PORT_COMMAND, mServerPort);

            waitClientConnect();
        }
    }

    /**
     * 描述: 检查客户端连接端口,并打开Hilog和Hievent功能
     */
    private void waitClientConnect() {
        try {
            while (true) {
                // The loop runs until accept throws, which closing mServerSocket in closeClients
                // causes; that ends this task and lets the accept thread's looper quit.
                if (mServerSocket == null) {
                    LogUtils.w(TAG, "server socket is null.");
                    return;
                }
                LogUtils.i(TAG, SUB_TAG + "begin accept");
                Socket client = mServerSocket.accept();
                // Only connections from mClientIp are kept; any other source address is closed and
                // the loop waits for the next connection.
                if (client == null || client.getInetAddress() == null
                        || client.getInetAddress().getHostAddress() == null
                        || !client.getInetAddress().getHostAddress().equals(mClientIp)) {
                    LogUtils.w(TAG, "accept wrong client");
                    closeClient(client);
                    continue;
                }
                // A client is identified by its source port, which must equal the port announced
                // through setHiLogPort or setHiEventPort. A reconnect on the same port closes and
                // replaces the earlier socket.
                if (mLogClientPort == client.getPort()) {
                    LogUtils.i(TAG, SUB_TAG + "log client success");
                    // Closing the previous socket makes its reader task on the log handler fail
                    // out of read and return, so the task posted for this socket can run.
                    closeClient(mHiLogClient);
                    mHiLogClient = client;
                    mHiLogClient.setKeepAlive(true);
                    prepareForLog();
                } else if (mEventClientPort == client.getPort()) {
                    LogUtils.i(TAG, SUB_TAG + "event client success");
                    closeClient(mHiEventClient);
                    mHiEventClient = client;
                    mHiEventClient.setKeepAlive(true);
                    prepareForEvent();
                } else {
                    LogUtils.w(TAG, "illegal client");
                    closeClient(client);
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "accept client error");
        }
    }

    /**
     * 描述: 打开Hilog功能
     */
    private void prepareForLog() {
        LogUtils.i(TAG, "prepare for log");
        // The cipher helper is built once from mSessionKey and reused on every reconnect until
        // closeClients.
        if (mLogCryptTool == null) {
            mLogCryptTool = new MsgCryptTool(mSessionKey);
        }
        // One handler thread serves every accepted connection until closeClients quits it.
        if (mLogHandler == null) {
            mLogHandler = createHandler(HILOG_HANDLER_NAME);
        }
        if (mLogHandler != null) {
            mLogHandler.post(mLogCommandRunnable);
        }
    }

    /**
     * 描述: 打开Hievent功能
     */
    private void prepareForEvent() {
        LogUtils.i(TAG, "prepare for event");
        // Mirrors prepareForLog for the event channel: the cipher helper and handler thread are
        // made once, and a reader task is posted for each accepted socket.
        if (mEventCryptTool == null) {
            mEventCryptTool = new MsgCryptTool(mSessionKey);
        }
        if (mEventHandler == null) {
            mEventHandler = createHandler(HIEVENT_HANDLER_NAME);
        }
        if (mEventHandler != null) {
            mEventHandler.post(mEventCommandRunnable);
        }
    }

    /**
     * 描述: 关闭连接
     */
    public void closeClients() {
        LogUtils.i(TAG, "close clients");
        // Cleared first so init can run again after teardown.
        mIsInitDone = false;
        if (mAcceptHandler != null) {
            LogUtils.i(TAG, "remove accept task");
            // Removes the server task only if it has not started; a running accept loop is ended
            // by closing mServerSocket below.
            mAcceptHandler.removeCallbacks(mSocketServerThread);
            mSocketServerThread = null;
        }
        // Closing the client sockets ends reader tasks blocked in read, so their handler threads
        // can finish and quit.
        closeClient(mHiLogClient);
        closeClient(mHiEventClient);

        mHiLogClient = null;
        mHiEventClient = null;
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close server io error");
        }
        // Back to zero, so setHiLogPort and setHiEventPort stop replying until a new server is
        // bound.
        mServerPort = 0;
        // The next init and connections get cipher helpers built from the session key they see.
        mLogCryptTool = null;
        mEventCryptTool = null;
        for (Handler handler : new Handler[] {mAcceptHandler, mLogHandler, mEventHandler}) {
            if (handler != null) {
                // The thread ends once the task it is running returns.
                handler.getLooper().quit();
            }
        }
        mAcceptHandler = null;
        mLogHandler = null;
        mEventHandler = null;
    }

    /**
     * 描述: 释放连接
     */
    public static synchronized void release() {
        // Only the singleton reference is cleared; sockets and threads are stopped by
        // closeClients, and the next getInstance builds a fresh instance.
        LogUtils.i(TAG, "release");
        sInstance = null;
    }
}
