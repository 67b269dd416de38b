/*
 * Keeps one TCP data connection to a remote server and hands each decrypted frame it receives to
 * the registered listeners. connectServer and sendSupportInfo only post messages to a background
 * handler thread, which runs them one at a time in posting order. To connect, the handler thread
 * reads the server port from a JSON command, binds the socket to a random local port, reports that
 * port through ConnectionController, connects, and builds a MsgCryptTool from the session key. A
 * separate read thread then loops over frames made of a type, a length and an encrypted body until
 * the stream ends or a frame is invalid. That thread then closes the stream and socket so a later
 * connect can start over.
 */
package com.huawei.managementsdk.datasocket;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;
import com.huawei.managementsdk.datasocket.tools.MsgCryptTool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于Socket的数据通道，连接服务端并将接收到的数据分发给注册的监听
 */
public class SocketDataChannel {
    private static final String TAG = "SocketDataChannel ";
    /**
     * Message codes for MessageHandler; each posted request carries one of them in Message.what.
     */
    private static final int MSG_CONNECT_SERVER = 1;
    private static final int MSG_SEND_SUPPORT_INFO = 2;
    /**
     * Bundle key under which connectServer stores the raw JSON command for the handler thread.
     */
    private static final String KEY_COMMAND = "command";
    /**
     * 处理连接和发送消息的线程
     */
    private static final String CLIENT_HANDLER_THREAD_NAME = "clientHandlerThread";

    /**
     * 读取服务端数据的线程
     */
    private static final String CLIENT_READ_THREAD_NAME = "clientReadThread";

    /**
     * 从服务端接收到数据的最大长度
     */
    private static final int ILLEGAL_LENGTH = 10 * 1024 * 1024;

    /**
     * socket连接超时时间
     */
    private static final int SOCKET_TIMEOUT = 10 * 1000;

    /**
     * IP服务类型：高可靠性
     */
    private static final int IPTOS_RELIABILITY = 0x04;

    /**
     * IP服务类型：低延迟
     */
    private static final int IPTOS_LOWDELAY = 0x10;

    /**
     * 记录实现了{@link DataListener}的类，在接收服务器数据时，遍历集合，使注册成功的对象都能接收到服务器数据
     */
    private CopyOnWriteArrayList<DataListener> mDataListenerList = new CopyOnWriteArrayList<>();

    /**
     * Written by the handler thread and cleared by closeSocket, which may run on the read thread,
     * so readers take a local copy first.
     */
    private Socket mSocket;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private BufferedInputStream mBufferedInputStream;
    /**
     * Built from the session key on each successful connect; readMsgBody needs it to decrypt every
     * frame body.
     */
    private MsgCryptTool mMsgCryptTool;

    /**
     * 读取和销毁进行同步读取的锁对象
     */
    private final Object mReadLock = new Object();

    /**
     * Creates the handler thread on first use, then posts the request, so the JSON is built and
     * sent on that thread and not on the caller's.
     */
    public void sendSupportInfo() {
        if (mHandler == null) {
            initHandler();
        }

        mHandler.sendEmptyMessage(MSG_SEND_SUPPORT_INFO);
    }

    /**
     * Sends {"cmdId": SUPPORT_INFO_COMMAND} as UTF-8 bytes through ConnectionController under
     * DATA_TYPE_HARDWARE_MANAGER; it does not use mSocket, so it works whether or not the socket
     * is connected.
     */
    private void executeSendSupportInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", DataSocketConstant.SUPPORT_INFO_COMMAND);
        } catch (JSONException e) {
            LogUtils.e(TAG, "sendSupportInfo JSONException");
        }
        String jsonStr = jsonObject.toString();
        if(!TextUtils.isEmpty(jsonStr)){
            LogUtils.i(TAG, "send support info to remote device");
            ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                    jsonStr.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * 单例对象
     */
    private static volatile SocketDataChannel sInstance;

    /**
     * 获取SocketDataChannel实例
     *
     * @return SocketDataChannel实例
     */
    public static SocketDataChannel getInstance() {
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads. release synchronizes on the same class monitor, so creation and release cannot
        // overlap.
        if (sInstance == null) {
            synchronized (SocketDataChannel.class) {
                if (sInstance == null) {
                    sInstance = new SocketDataChannel();
                }
            }
        }
        return sInstance;
    }

    /**
     * An empty command is rejected here; anything else is queued as it is, and its JSON is only
     * parsed later in executeConnectServer on the handler thread.
     */
    public void connectServer(String command) {
        if (TextUtils.isEmpty(command)) {
            LogUtils.w(TAG, "invalid command");
            return;
        }

        if (mHandler == null) {
            initHandler();
        }

        Message message = Message.obtain();
        message.what = MSG_CONNECT_SERVER;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_COMMAND, command);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Both fields are null at first and again after closeThread, so a connect or send after a
     * failed connect starts a fresh handler thread.
     */
    private void initHandler() {
        if (mHandlerThread != null || mHandler != null) {
            LogUtils.w(TAG, "handler thread already init");
            return;
        }

        mHandlerThread = new HandlerThread(CLIENT_HANDLER_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new MessageHandler(looper);
    }

    /**
     * 消息处理器
     * step 1 MSG_CONNECT_SERVER 连接服务端
     * step 2 MSG_SEND_SUPPORT_INFO 发送客户端能力信息
     */
    private class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on mHandlerThread, so connect and support-info requests never run at the same time
         * and run in the order they were posted.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                LogUtils.w(TAG, "msg is null");
                return;
            }

            switch (msg.what) {
                case MSG_CONNECT_SERVER:
                    LogUtils.i(TAG, "receive msg connect server");
                    executeConnectServer(msg.getData());
                    break;
                case MSG_SEND_SUPPORT_INFO:
                    LogUtils.i(TAG, "receive msg send support info");
                    executeSendSupportInfo();
                    break;
                default:
                    LogUtils.i(TAG, "unknown msg: " + msg.what);
                    break;
            }
        }
    }

    /**
     * 开始执行连接服务端
     * 校验传入的bundle对象是否为空
     *
     * @param bundle 包含服务端发送的连接信息
     */
    private void executeConnectServer(Bundle bundle) {
        // A command whose cmdId is not META_DATA_PORT_COMMAND, or that is not valid JSON, decodes
        // to 0 and is dropped here without touching the socket.
        if (bundle == null) {
            return;
        }
        String command = bundle.getString(KEY_COMMAND);
        int serverPort = decodePort(command);
        if (serverPort <= 0){
            LogUtils.w(TAG, "invalid server port");
            return;
        }
        executeConnectServer(serverPort);
    }

    /**
     * 连接服务端
     * 校验socket连接状态
     * 校验ip是否为空
     * 封装InetAddress以获取ip地址和数据请求的端口号
     * 连接服务端
     *
     * @param serverPort 服务端的端口
     */
    private void executeConnectServer(final int serverPort) {
        // A second connect request while a socket is open is ignored, so a connected session is
        // never replaced.
        if (serverPort <= 0) {
            return;
        }
        if (isConnected()) {
            LogUtils.w(TAG, "client already connected");
            return;
        }
        try {
            // The socket is bound to the address from getRemoteIp and connects to the address from
            // getLocalIp; both must be non-empty before a socket is created.
            String clientIp = ConnectionController.getInstance().getRemoteIp();
            String serverIp = ConnectionController.getInstance().getLocalIp();
            if (TextUtils.isEmpty(clientIp) || TextUtils.isEmpty(serverIp)) {
                LogUtils.i(TAG, "ip is empty");
                return;
            }
            mSocket = new Socket();

            // The socket must be bound before connect so the chosen port is known and can be sent
            // to the peer in notifyPort before the connection is made.
            int port = bindAvailablePort(clientIp);
            if (port <= 0) {
                closeSocket();
                return;
            }
            notifyPort(port);

            LogUtils.i(TAG, "connect to server");
            // Blocks the handler thread for up to SOCKET_TIMEOUT (10,000 ms); a timeout or refusal
            // throws IOException and goes to the catch below.
            mSocket.connect(new InetSocketAddress(serverIp, serverPort), SOCKET_TIMEOUT);
            LogUtils.i(TAG, "server connected");
            if (!isConnected()) {
                return;
            }
            // Linger on with a timeout of 0 makes close drop unsent data and reset the connection
            // at once instead of waiting.
            mSocket.setSoLinger(true, 0);
            // Turns off Nagle's algorithm so small frames are sent without waiting to be merged.
            mSocket.setTcpNoDelay(true);
            // The traffic class set below combines 0x04 and 0x10 into 0x14.
            mSocket.setKeepAlive(true);
            /**
             * 设置连接时间、延迟时间和带宽的相对重要性
             */
            mSocket.setPerformancePreferences(0, 1, 0);
            /**
             * 设置TCP_IP包的传输模式
             */
            mSocket.setTrafficClass(IPTOS_RELIABILITY | IPTOS_LOWDELAY);

            // The buffered stream is what readMsgHead and readMsgBody read from; closeStream
            // closes it and sets it to null under mReadLock.
            mBufferedInputStream = new BufferedInputStream(mSocket.getInputStream());

            byte[] sessionKey = ConnectionController.getInstance().getSessionKey();
            // Without a session key no frame can be decrypted, so reading never starts and the
            // connection is closed, which lets a later connectServer try again.
            if (sessionKey == null || sessionKey.length == 0) {
                LogUtils.w(TAG, "session key is empty");
                closeStream();
                closeSocket();
                return;
            }

            // A new crypt tool is built per connection from the current session key, so a new
            // session after a reconnect uses the new key.
            mMsgCryptTool = new MsgCryptTool(sessionKey);
            /**
             * 保持在线，等待接收服务端消息
             * 读取在独立线程上阻塞，处理线程仍可发送客户端能力信息
             */
            new Thread(() -> {
                try {
                    readData();
                } catch (IOException e) {
                    LogUtils.e(TAG, "read data IOException");
                }
                // However reading ended, the connection is closed, so a later connectServer can
                // connect again.
                closeStream();
                closeSocket();
            }, CLIENT_READ_THREAD_NAME).start();
        } catch (IOException e) {
            // The handler thread is stopped too; since closeThread nulls both handler fields, the
            // next connectServer or sendSupportInfo starts a new thread.
            LogUtils.e(TAG, "connect server IOException");
            closeStream();
            closeSocket();
            closeThread();
        }
    }

    /**
     * For example, {"cmdId": META_DATA_PORT_COMMAND, "port": 8080} gives 8080; a different cmdId,
     * a missing cmdId or port key, or bad JSON gives 0.
     */
    private int decodePort(String command){
        if (TextUtils.isEmpty(command)) {
            return 0;
        }
        try {
            JSONObject cmdObject = new JSONObject(command);
            String cmdId = cmdObject.getString("cmdId");
            if (DataSocketConstant.META_DATA_PORT_COMMAND.equals(cmdId)) {
                return cmdObject.getInt("port");
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "decodePort JSONException");
        }
        LogUtils.w(TAG,"invalid port");
        return 0;
    }

    /**
     * Returns the bound port, or 0 when the socket is already bound, absent, the IP is empty, or
     * every attempt failed; callers treat 0 as failure.
     */
    private int bindAvailablePort(String clientIp){
        if(isBound()){
            LogUtils.w(TAG,"server already bound");
            return 0;
        }

        if(mSocket == null) {
            return 0;
        }

        if(TextUtils.isEmpty(clientIp)){
            return 0;
        }

        SecureRandom random = new SecureRandom();
        // Each attempt picks a fresh random port, so a port already in use only costs one try out
        // of BIND_RETRY_TIME.
        for(int retryTime = 0; retryTime < DataSocketConstant.BIND_RETRY_TIME; retryTime++) {
            // 端口生成范围：30000-59999
            int port = random.nextInt(DataSocketConstant.SOCKET_PORT_RANGE) + DataSocketConstant.SOCKET_PORT_START;
            try {
                mSocket.bind(new InetSocketAddress(clientIp, port));
                if(!mSocket.isBound()){
                    continue;
                }
                LogUtils.i(TAG, "bind success");
                return port;
            } catch (IOException e) {
                LogUtils.e(TAG, "bind port IOException");
            }
        }
        LogUtils.w(TAG, "bind failed");
        return 0;
    }

    /**
     * Sends {"cmdId": META_DATA_PORT_COMMAND, "port": port}, the same shape decodePort reads, over
     * ConnectionController rather than the socket.
     */
    private void notifyPort(int port){
        if(port <= 0){
            LogUtils.w(TAG, "invalid port");
            return;
        }

        JSONObject portObject = new JSONObject();
        try {
            portObject.put("cmdId", DataSocketConstant.META_DATA_PORT_COMMAND);
            portObject.put("port", port);
        } catch (JSONException e) {
            LogUtils.e(TAG, "notifyPort JSONException");
        }
        String portStr = portObject.toString();
        if(!TextUtils.isEmpty(portStr)){
            LogUtils.i(TAG, "notify port to remote device");
            ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                    portStr.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * 读取服务端数据
     * 校验socket已连接，且解密工具mMsgCryptTool不为null
     * 循环读取服务端数据
     * 若读取到的数据不为空 将结果回调给注册的监听
     *
     * @throws IOException 读取流失败
     */
    private void readData() throws IOException {
        if (!isConnected()) {
            LogUtils.w(TAG, "client not connected");
            return;
        }

        if (mMsgCryptTool == null) {
            LogUtils.w(TAG, "crypt tool is null");
            return;
        }

        // The whole read loop holds mReadLock, and closeSocket and the stream closing in
        // closeStream take the same lock, so they wait until this loop ends. The shutdownInput in
        // closeStream comes before its lock: it makes the blocked read return end of stream, which
        // ends the loop and frees the lock. That is why destroy calls closeStream before
        // closeSocket.
        synchronized (mReadLock) {
            // The loop also stops when closeStream or closeSocket has nulled the stream or socket,
            // or input was shut down.
            while (mBufferedInputStream != null && mSocket != null && !mSocket.isInputShutdown()) {
                // The first four bytes give the data type; 0 from a short read at end of stream,
                // or any negative value, ends the loop.
                int dataType = readMsgHead();
                if (dataType <= 0) {
                    LogUtils.w(TAG,"invalid data type: " + dataType);
                    break;
                }

                // The second four bytes give the body length. For example, 10,485,760
                // (ILLEGAL_LENGTH) is accepted, but 10,485,761, 0 or a negative value stops
                // reading, since the stream cannot be resynchronised after a bad header.
                int msgBodyLen = readMsgHead();
                if (msgBodyLen > ILLEGAL_LENGTH || msgBodyLen <= 0) {
                    LogUtils.w(TAG,"invalid msg len: " + msgBodyLen);
                    break;
                }
                LogUtils.i(TAG,"data type: " + dataType + ", msg len: " + msgBodyLen);
                // The body is read and decrypted before any listener sees it; an empty result
                // skips this frame but keeps the connection.
                String data = readMsgBody(msgBodyLen);
                if (TextUtils.isEmpty(data)) {
                    LogUtils.w(TAG, "readMsgBody data is empty");
                    continue;
                }
                // Iterates over a snapshot of the list, so listeners added or removed during a
                // callback do not affect this pass. Callbacks run on the read thread while
                // mReadLock is held.
                for (DataListener dataListener:mDataListenerList) {
                    dataListener.onDataReceive(dataType,data);
                }
            }
        }
    }

    /**
     * Reads 4 bytes, over several reads if the stream delivers them split. End of stream before
     * all 4 gives 0, which both callers treat as invalid and use to stop the loop.
     */
    private int readMsgHead() throws IOException{
        byte[] head = new byte[DataSocketConstant.MSG_HEAD];
        int pos = 0;
        int readLen = 0;
        // Loops because one read may return fewer bytes. For example, reads of 3 then 1 move pos
        // from 0 to 3 to 4; reads of 2 then -1 leave pos at 2, so 0 is returned.
        while (pos < head.length && readLen != -1) {
            readLen = mBufferedInputStream.read(head, pos, head.length - pos);
            if(readLen > 0) {
                pos += readLen;
            }
        }
        if(pos < head.length){
            return 0;
        }
        // The four bytes are turned into an int by CommonUtils.fourByteToInt, so the byte order is
        // the one that method uses.
        return CommonUtils.fourByteToInt(head);
    }

    /**
     * Fills the buffer until msgBodyLen bytes have arrived or the stream ends; the length was
     * already limited to ILLEGAL_LENGTH, which bounds this allocation.
     */
    private String readMsgBody(int msgBodyLen) throws IOException {
        byte[] body = new byte[msgBodyLen];
        int pos = 0;
        int readLen = 0;
        while (pos < msgBodyLen && readLen != -1) {
            readLen = mBufferedInputStream.read(body, pos, msgBodyLen - pos);
            if(readLen > 0) {
                pos += readLen;
            }
        }
        // The whole buffer is decrypted with the session-key tool and then decoded as UTF-8 text
        // for the listeners.
        byte[] decodeBody = mMsgCryptTool.unPackMsgData(body);
        return new String(decodeBody, CommonUtils.UTF_8);
    }

    private boolean isConnected(){
        // A local copy, as the read thread may clear the field meanwhile.
        Socket socket = mSocket;
        return !(socket == null || socket.isClosed() || !socket.isConnected());
    }

    private boolean isBound(){
        // A freshly created socket is not bound, so this is false right after executeConnectServer
        // makes a new Socket.
        return !(mSocket == null || !mSocket.isBound());
    }

    /**
     * 对外部提供接口，释放数据连接
     * 将单例对象销毁，以使占用的资源得到释放
     */
    public static synchronized void release() {
        // After release, the next getInstance builds a new instance with an empty listener list,
        // so listeners must register again.
        LogUtils.i(TAG, "release resources");
        if (sInstance != null) {
            sInstance.destroy();
            sInstance = null;
        }
    }

    /**
     * 销毁单例对象
     */
    private void destroy() {
        LogUtils.i(TAG, "destroy");
        // Stream before socket: shutdownInput in closeStream wakes the blocked reader so it gives
        // up mReadLock, which closeSocket then needs.
        closeStream();
        closeSocket();
        closeThread();
        if (mDataListenerList != null) {
            mDataListenerList.clear();
        }
        // With the list null, register and unregister on a reference to this old instance return
        // false.
        mDataListenerList = null;
        mMsgCryptTool = null;
    }

    /**
     * 关闭socket
     */
    private void closeSocket() {
        // Takes mReadLock, so a socket is never closed under a read loop that still holds the
        // lock.
        synchronized (mReadLock) {
            try {
                if (mSocket != null && !mSocket.isClosed()) {
                    LogUtils.i(TAG, "close socket");
                    // Cleared before closing, so a connect that sees the closed socket has not yet
                    // put its new one in the field.
                    Socket socket = mSocket;
                    mSocket = null;
                    socket.close();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "close socket IOException");
            }
        }
    }

    /**
     * 关闭流
     */
    private void closeStream() {
        try {
            // A local copy, as closeSocket on another thread may clear the field meanwhile.
            Socket socket = mSocket;
            if (socket != null && !socket.isInputShutdown()) {
                LogUtils.i(TAG, "shutdown input");
                socket.shutdownInput();
            }

            synchronized (mReadLock) {
                if (mBufferedInputStream != null) {
                    mBufferedInputStream.close();
                    mBufferedInputStream = null;
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close stream IOException");
        }
    }

    /**
     * 关闭线程
     */
    private void closeThread() {
        // Pending connect or send messages are dropped before the looper quits, so none of them
        // runs after this point.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
            mHandler = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.interrupt();
            mHandlerThread = null;
        }
    }

    /**
     * sdk提供注册接口，任意实现了{@link DataListener}并注册的实例都能接收到服务端的返回数据
     * 校验类成员变量mDataListenerList不为null，传参listener有效，且mDataListenerList不包含listener
     * 然后将listener注册到mDataListenerList上
     *
     * @param dataListener 实现了SocketDataChannel.DataListener接口的对象，用以接收服务端数据
     * @return 注册结果状态，true注册成功，false注册失败
     */
    public boolean registerDataListener(DataListener dataListener) {
        // Returns false once the instance has been destroyed, when the listener fails
        // CallbackVerification, or when an equal listener is already registered, so each listener
        // is called at most once per frame.
        if (mDataListenerList == null) {
            return false;
        }
        if (!CallbackVerification.isValidCallBack(dataListener)) {
            return false;
        }
        if (mDataListenerList.contains(dataListener)) {
            return false;
        }
        LogUtils.i(TAG, "add data listener");
        mDataListenerList.add(dataListener);
        return true;
    }

    /**
     * 注销监听
     * 校验类成员变量mDataListenerList是否为null，传参listener是否有效，且listener必须包含在mDataListenerList中
     * 然后将传参listener从mDataListenerList中删除
     *
     * @param dataListener 实现了SocketDataChannel.DataListener接口的对象，用以接收服务端数据
     * @return 删除监听结果状态，true删除成功，false删除失败
     */
    public boolean unregisterDataListener(DataListener dataListener) {
        // Returns false when the listener was never registered, so the result tells the caller
        // whether anything was removed.
        if (mDataListenerList == null) {
            return false;
        }
        if (!CallbackVerification.isValidCallBack(dataListener)) {
            return false;
        }
        if (!mDataListenerList.contains(dataListener)) {
            return false;
        }
        LogUtils.i(TAG, "remove data listener");
        // A read pass already iterating the list still calls a listener removed during that pass.
        mDataListenerList.remove(dataListener);
        return true;
    }

    /**
     * 服务端返回数据的监听接口
     * 接收服务端发送的数据，并将数据回调至类成员变量mDataListenerList中
     *
     */
    public interface DataListener {

        /**
         * 刷新数据
         *
         * @param dataType 数据类型
         * @param responseBean 响应报文
         */
        void onDataReceive(int dataType, String responseBean);

        /**
         * 获取当前对象名称
         *
         * @return 当前对象名称
         */
        String getCurrentName();
    }
}
