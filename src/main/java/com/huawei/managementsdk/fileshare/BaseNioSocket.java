/*
 * Keeps one non-blocking TCP client channel to a server whose port arrives in a JSON reply, and
 * carries strings on it as frames with a four-byte length prefix. A caller asks the peer over
 * ConnectionController to start its server (notifyServerInit), then passes the reply to
 * connectServer. connectServer decodes the port, binds the channel to a random port on the address
 * ConnectionController reports as remote, starts a connect to the address it reports as local, and
 * launches a background thread that loops on the selector. That thread finishes the connect, then
 * moves the channel's interest between read and write: on a writable event it polls one queued
 * message and hands it to onWrite, and on a readable event it calls onRead. Subclasses implement
 * onRead and onWrite and may use readString and writeString for the framed data; destroy stops the
 * thread before it closes the selector and the channel.
 */
package com.huawei.managementsdk.fileshare;

import android.os.Process;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 用于文件传输或远程控制中的nio socket基类
 *
 */
public abstract class BaseNioSocket {
    /**
     * 日志标识
     */
    private static final String TAG = "BaseNioSocket ";

    /**
     * selector超时时间
     */
    private static final int SELECTOR_TIMEOUT = 1000;

    /**
     * 靠谱性
     */
    private static final int IPTOS_RELIABILITY = 0x04;

    /**
     * 低延时
     */
    private static final int IPTOS_LOWDELAY = 0x10;

    /**
     * 无效长度
     */
    private static final int INVALID_LEN = -1;

    /**
     * 单次读取的缓冲区大小
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * 空串
     */
    private static final String EMPTY_STRING = "";

    /**
     * 选择器，用于监听等待事件
     */
    protected Selector mSelector;

    /**
     * socket channel
     */
    protected SocketChannel mSocketChannel;

    /**
     * 发送消息队列
     */
    private Queue<String> mWriteMessageQueue = new ConcurrentLinkedQueue<>();

    /**
     * handler线程
     */
    protected Thread mHandlerThread;

    /**
     * port命令标识
     */
    private String mPortCmdId;

    /**
     * 带参构造方法
     *
     * @param portCmdId port命令标识
     */
    public BaseNioSocket(String portCmdId) {
        // The id is sent by notifyServerInit and also matched against the cmdId of the reply in
        // decodePort; an empty id makes notifyServerInit send nothing.
        mPortCmdId = portCmdId;
    }

    /**
     * 通知端初始化
     */
    protected void notifyServerInit() {
        // Only a connected channel suppresses the request, so every call made before the
        // connection completes, or after the channel was closed on a peer hang-up, sends a fresh
        // init request.
        if (mSocketChannel != null && mSocketChannel.isConnected()) {
            return;
        }

        if (TextUtils.isEmpty(mPortCmdId)) {
            return;
        }

        LogUtils.i(TAG, "notify server init");
        // The request is a JSON object holding only cmdId, sent as UTF-8 bytes with the
        // hardware-manager data type; connectServer(String) parses a reply of the form
        // {"cmdId":...,"port":...}.
        JSONObject object = new JSONObject();
        object.put("cmdId", mPortCmdId);

        ConnectionController.getInstance()
            .sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                object.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 初始化客户端
     */
    private void initClient() {
        // Only a closed or absent channel gets a new selector and channel; an open one keeps its
        // registration and any port it is already bound to.
        if (mSocketChannel != null && mSocketChannel.isOpen()) {
            LogUtils.w(TAG, "client already init");
            return;
        }

        LogUtils.i(TAG, "init client");

        try {
            // A new selector replaces the field, and the handler loop re-reads that field on every
            // pass.
            mSelector = Selector.open();
            mSocketChannel = SocketChannel.open();
            // Non-blocking mode must be set before register, which throws for a blocking channel.
            mSocketChannel.configureBlocking(false);

            // 注册监听connect事件
            mSocketChannel.register(mSelector, SelectionKey.OP_CONNECT);

            // 绑定随机区间端口
            int port = bindAvailablePort(mSocketChannel.socket());
            // A zero port is only logged; connectServer still goes on to connect, and in that case
            // the system binds the channel itself.
            if (port <= 0) {
                LogUtils.w(TAG, "invalid port");
                return;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "init client IOException");
            return;
        }

        LogUtils.i(TAG, "init client success");
    }

    /**
     * 绑定一个可用端口
     *
     * @param socket socket实例
     * @return 端口号
     */
    private int bindAvailablePort(Socket socket) {
        // Every failure returns 0 rather than a port, and initClient treats that as invalid
        // through its port <= 0 check.
        if (Objects.isNull(socket)) {
            LogUtils.w(TAG, "socket is null");
            return 0;
        }

        // A socket that is already bound cannot be bound again, so it is refused here.
        if (socket.isBound()) {
            LogUtils.w(TAG, "socket already bound");
            return 0;
        }

        // 端口随机范围的开头值
        int clientPortRandomRangeStart = 30000;

        // 端口随机范围的结尾值
        int clientPortRandomRangeEnd = 60000;

        // 客户端的ip地址
        String clientIp = ConnectionController.getInstance().getRemoteIp();
        if (TextUtils.isEmpty(clientIp)) {
            LogUtils.w(TAG, "ip is empty");
            return 0;
        }

        // nextInt(30000) yields 0 to 29999, so candidates run from 30000 to 59999, and 60000
        // itself is never drawn. Each of the up to 1000 draws is independent, so the same port may
        // be tried more than once.
        SecureRandom random = new SecureRandom();

        // 最大重试次数
        int maxRetryTimes = 1000;

        // 有可用的端口重试次数
        for (int retryTime = 0; retryTime < maxRetryTimes; retryTime++) {
            // 尝试获取随机范围内的port
            int port = random.nextInt(clientPortRandomRangeEnd - clientPortRandomRangeStart)
                + clientPortRandomRangeStart;

            // 绑定指定端口
            try {
                socket.bind(new InetSocketAddress(clientIp, port));
            } catch (IOException e) {
                // A port already in use moves on to the next candidate.
                LogUtils.e(TAG, "bind port IOException");
                continue;
            }

            // 判断是否绑定成功
            if (socket.isBound()) {
                LogUtils.i(TAG, "bind success");
                // The returned port only signals success to initClient, which does not keep it.
                return port;
            }
        }

        // Reached only after all 1000 draws failed to bind.
        LogUtils.w(TAG, "bind failed");
        return 0;
    }

    /**
     * 解析出port
     *
     * @param portCmdString port命令字符串
     * @param targetPortCmdId 目标port命令标识
     * @return port
     */
    private int decodePort(String portCmdString, String targetPortCmdId) {
        // 0 means no usable port, and connectServer(int) rejects it through its serverPort <= 0
        // check.
        if (TextUtils.isEmpty(portCmdString) || TextUtils.isEmpty(targetPortCmdId)) {
            return 0;
        }

        JSONObject cmdObject = JSONObject.parseObject(portCmdString);
        String cmdId = cmdObject.getString("cmdId");
        // A reply with a different cmdId is ignored. For example, target "a" with
        // {"cmdId":"b","port":40000} gives 0, while {"cmdId":"a","port":40000} gives 40000.
        if (targetPortCmdId.equals(cmdId)) {
            return cmdObject.getInteger("port");
        }

        LogUtils.w(TAG, "invalid port");
        return 0;
    }

    /**
     * 连接服务器
     *
     * @param portCmdStr port命令
     */
    public void connectServer(String portCmdStr) {
        if (TextUtils.isEmpty(portCmdStr)) {
            LogUtils.w(TAG, "invalid command");
            return;
        }

        int serverPort = decodePort(portCmdStr, mPortCmdId);
        connectServer(serverPort);
    }

    /**
     * 连接服务器
     *
     * @param serverPort 服务端口
     */
    private void connectServer(int serverPort) {
        if (serverPort <= 0) {
            LogUtils.w(TAG, "invalid server port");
            return;
        }

        // A connected channel is left alone, so a repeated port reply does not reconnect.
        if (mSocketChannel != null && mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "client already connected");
            return;
        }

        // 设备端本机ip地址
        String serverIp = ConnectionController.getInstance().getLocalIp();
        if (TextUtils.isEmpty(serverIp)) {
            LogUtils.w(TAG, "ip is empty");
            return;
        }

        // initClient must run before connect so that the channel exists, is non-blocking and is
        // registered for OP_CONNECT.
        initClient();

        try {
            InetSocketAddress remoteAddress = new InetSocketAddress(serverIp, serverPort);
            LogUtils.i(TAG, "connect server " + remoteAddress);

            // In non-blocking mode connect normally returns at once with the connection still
            // pending; handleConnectable on the handler thread calls finishConnect.
            mSocketChannel.connect(remoteAddress);
        } catch (IOException e) {
            LogUtils.e(TAG, "connect server IOException");
        }

        // The handler thread starts selecting only once connect() is pending, so the OP_CONNECT
        // event is picked up and finished there; an unconnected channel polls as hung up, which
        // reports OP_CONNECT before any connection exists.
        startHandlerThread();
    }

    /**
     * 启动handler线程
     */
    private void startHandlerThread() {
        LogUtils.i(TAG, "init and start handler thread");

        // A running thread picks up the new selector itself; an ended one is replaced, since a
        // thread can be started only once.
        if (mHandlerThread == null || !mHandlerThread.isAlive()) {
            // The thread runs handleSelectorEvent until the selector is closed or null, select
            // throws, or the thread is interrupted.
            mHandlerThread = new Thread(this::handleSelectorEvent, TAG);
            mHandlerThread.start();
        }
    }

    /**
     * 处理selector事件
     */
    private void handleSelectorEvent() {
        // A thread started before any selector exists returns at once.
        if (mSelector == null) {
            return;
        }

        // Background priority keeps the select loop below foreground work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // The condition re-reads mSelector on each pass, so a selector replaced by initClient is
        // used from the next pass on. The 1000 ms timeout makes the loop recheck these conditions
        // at least about once a second.
        while (mSelector != null && mSelector.isOpen() && !mHandlerThread.isInterrupted()) {
            try {
                // A timeout or wakeup with no ready keys skips handling.
                if (mSelector.select(SELECTOR_TIMEOUT) == 0) {
                    continue;
                }

                handleEvent();
            } catch (IOException e) {
                LogUtils.e(TAG, "handle event IOException");
                // Any IOException from select or a handler ends the thread; startHandlerThread
                // creates a new one on the next connect.
                break;
            }
        }
    }

    /**
     * 对不同状态进行处理
     *
     * @throws IOException select异常
     */
    private void handleEvent() throws IOException {
        Set<SelectionKey> selectionKeys = mSelector.selectedKeys();
        Iterator<SelectionKey> iterator = selectionKeys.iterator();

        // Each key is removed before it is handled, because the selector never clears selectedKeys
        // itself and would report the key again.
        while (iterator.hasNext()) {
            SelectionKey key = iterator.next();

            // 准备移除当前key
            iterator.remove();

            // All three checks run on the same key, in the order connect, read, write. Each one
            // rechecks isValid, because a handler can cancel the key, for example when
            // readFourBytesData closes the channel.
            if (key.isValid() && key.isConnectable()) {
                handleConnectable(key);
            }

            if (key.isValid() && key.isReadable()) {
                handleReadable(key);
            }

            if (key.isValid() && key.isWritable()) {
                handleWritable(key);
            }
        }
    }

    /**
     * 处理connectiable事件
     *
     * @param selectionKey 选择器的key
     * @throws IOException socket异常
     */
    private void handleConnectable(SelectionKey selectionKey) throws IOException {
        SocketChannel socketChannel = null;
        if (selectionKey.channel() instanceof SocketChannel) {
            socketChannel = (SocketChannel) selectionKey.channel();
        }

        if (socketChannel == null) {
            return;
        }

        // 非阻塞
        socketChannel.configureBlocking(false);

        // Calling register on a channel already registered with this selector replaces the
        // interest set of the existing key and drops OP_CONNECT. A message queued before the
        // connection completed is therefore sent on the first writable event.
        if (mWriteMessageQueue.isEmpty()) {
            // 只监听read
            LogUtils.i(TAG, "initial mode is read");
            socketChannel.register(selectionKey.selector(), SelectionKey.OP_READ);
        } else {
            // 只监听write
            LogUtils.i(TAG, "initial mode is write");
            socketChannel.register(selectionKey.selector(), SelectionKey.OP_WRITE);
        }

        // 调用close()时立即关闭连接，未发送的数据被丢弃
        socketChannel.socket().setSoLinger(true, 0);

        // 关闭或开启Nagle算法。如果要求高响应性，适合要发送的数据只有很少字节的情况，可以关闭Nagle算法；反之，则可以通过充许Nagle算法来减少网络中报文段的数目
        socketChannel.socket().setTcpNoDelay(true);

        // 是否开启心跳检查
        socketChannel.socket().setKeepAlive(true);

        // 性能偏好：连接时间、延迟、带宽
        socketChannel.socket().setPerformancePreferences(0, 1, 0);

        // 设置IP头部“服务类型”字段（8位），一般情况下并不支持，可以通过查询getTrafficClass()来确定实际使用的值
        int ipTypeOfService = IPTOS_RELIABILITY | IPTOS_LOWDELAY;
        // 0x04 | 0x10 gives 0x14.
        socketChannel.socket().setTrafficClass(ipTypeOfService);

        // 是否连接中
        if (socketChannel.isConnectionPending()) {
            LogUtils.w(TAG, "connection is pending, finish");
            // finishConnect throws an IOException if the connection was refused, and that ends the
            // handler loop.
            socketChannel.finishConnect();
        }
    }

    /**
     * 处理readable事件
     *
     * @param selectionKey 选择器key
     */
    private void handleReadable(SelectionKey selectionKey) {
        // Reading is left entirely to onRead, which decides how much data to consume per readable
        // event.
        onRead(selectionKey);
    }

    /**
     * 处理writable事件
     *
     * @param selectionKey 选择器key
     */
    private void handleWritable(SelectionKey selectionKey) {
        if (mWriteMessageQueue.isEmpty()) {
            // Nothing to send: back to read, or the selector reports writable again at once.
            switchToReadMode();
            return;
        }

        // Only one message is sent per writable event, and the mode then returns to read. Any
        // other queued messages wait until switchToWriteMode is called again or the next connect
        // chooses write mode.
        String message = mWriteMessageQueue.poll();
        // poll returns null if the queue was emptied between the check and the poll, for example
        // by destroy.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        onWrite(selectionKey, message);

        // 写完后立即切换到只读模式
        switchToReadMode();
    }

    /**
     * 读取selectionKey
     *
     * @param selectionKey SelectionKey实例
     */
    protected abstract void onRead(SelectionKey selectionKey);

    /**
     * 写入selectionKey
     *
     * @param selectionKey SelectionKey实例
     * @param message 消息
     */
    protected abstract void onWrite(SelectionKey selectionKey, String message);

    /**
     * 添加消息
     *
     * @param message 消息
     */
    protected void addWriteMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // ConcurrentLinkedQueue lets callers on other threads add messages while the handler
        // thread polls.
        mWriteMessageQueue.add(message);
    }

    /**
     * 切换到只读模式
     */
    protected void switchToReadMode() {
        // Before the connection completes, the key is left unchanged and handleConnectable decides
        // the first mode.
        if (mSocketChannel == null || !mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "socket is null or not connected");
            return;
        }

        // keyFor returns the key registered with the current selector, so selectionKey.selector()
        // is mSelector itself.
        SelectionKey selectionKey = mSocketChannel.keyFor(mSelector);

        try {
            // 切换到只读模式
            LogUtils.i(TAG, "switch to read mode");
            mSocketChannel.register(selectionKey.selector(), SelectionKey.OP_READ);
        } catch (ClosedChannelException e) {
            LogUtils.e(TAG, "switchToReadMode ClosedChannelException");
        }
    }

    /**
     * 切换到只写模式
     */
    protected void switchToWriteMode() {
        // When the channel is not yet connected, this returns without change; the queued message
        // then goes out because handleConnectable sees a non-empty queue.
        if (mSocketChannel == null || !mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "socket is null or not connected");
            return;
        }

        SelectionKey selectionKey = mSocketChannel.keyFor(mSelector);

        try {
            // 切换到只写模式
            LogUtils.i(TAG, "switch to write mode");
            // A change to the interest set takes effect at the next selection operation, so a
            // write requested during a running select may wait for its timeout of up to 1000 ms.
            mSocketChannel.register(selectionKey.selector(), SelectionKey.OP_WRITE);
        } catch (ClosedChannelException e) {
            LogUtils.e(TAG, "switchToWriteMode ClosedChannelException");
        }
    }

    /**
     * 写字符串
     *
     * @param data 写入的数据
     */
    public void writeString(String data) {
        if (TextUtils.isEmpty(data)) {
            LogUtils.w(TAG, "invalid params");
            return;
        }

        if (mSocketChannel == null || !mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "writeString socket not connected");
            return;
        }

        LogUtils.i(TAG, "write string: " + data);
        // A frame is the 4-byte length from CommonUtils.intToFourByte followed by the UTF-8 bytes.
        // For example, "hé" is 3 bytes, so the prefix holds 3 rather than the character count 2.
        final byte[] sendBytes = data.getBytes(StandardCharsets.UTF_8);

        // 先写入4字节的长度
        writeFourBytesData(sendBytes.length);
        ByteBuffer byteBuffer = ByteBuffer.wrap(sendBytes);

        try {
            // 由于byte较多，需要循环
            while (byteBuffer.hasRemaining()) {
                // In non-blocking mode write may take only part of the buffer, or nothing, so this
                // spins until every byte is accepted.
                mSocketChannel.write(byteBuffer);
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "socket channel write data IOException");
        }
    }

    /**
     * 读取字符串数据
     *
     * @return 字符串
     */
    public String readString() {
        if (mSocketChannel == null || !mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "readString socket not connected");
            return EMPTY_STRING;
        }

        // store the length of byteBuffer
        // 返回值可能为 -1
        int bufferSize = readFourBytesData();
        // -1 means the channel is not connected, or the peer closed it or a read failed before a
        // full length arrived.
        if (bufferSize < 0) {
            return EMPTY_STRING;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The buffer is capped at 8192 bytes, and each limit is set to what remains, so no byte of
        // the next frame is consumed. A 20000-byte frame is read as at most 8192, 8192 and 3616
        // bytes. A zero length allocates an empty buffer, skips the loop and returns an empty
        // string.
        ByteBuffer byteBuffer = ByteBuffer.allocate(Math.min(bufferSize, READ_CHUNK_SIZE));
        int remaining = bufferSize;

        try {
            // 由于char较多，需要循环
            while (remaining > 0) {
                byteBuffer.clear();
                byteBuffer.limit(Math.min(remaining, byteBuffer.capacity()));

                // 对端已关闭连接
                if (mSocketChannel.read(byteBuffer) < 0) {
                    return EMPTY_STRING;
                }

                // read may return 0 in non-blocking mode; the loop then retries at once until
                // bytes arrive.
                int readLen = byteBuffer.position();
                outputStream.write(byteBuffer.array(), 0, readLen);
                remaining -= readLen;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "socket channel read data IOException");
            // The bytes read before the error are not a whole frame.
            return EMPTY_STRING;
        }

        String data = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        LogUtils.i(TAG, "read string: " + data);

        return data;
    }

    /**
     * 写4字节数据
     *
     * @param data int类型数据
     */
    private void writeFourBytesData(int data) {
        if (mSocketChannel == null || !mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "socket not connected");
            return;
        }

        byte[] frameByte = CommonUtils.intToFourByte(data);
        ByteBuffer byteBuffer = ByteBuffer.wrap(frameByte);

        try {
            // 由于byte较多，需要循环
            while (byteBuffer.hasRemaining()) {
                mSocketChannel.write(byteBuffer);
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "socket channel write data IOException");
        }
    }

    /**
     * 读取4字节数据
     *
     * @return int类型数据
     */
    private int readFourBytesData() {
        if (mSocketChannel == null || !mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "socket not connected");
            return INVALID_LEN;
        }

        // Exactly 4 bytes are read. A partial length keeps the loop running, and a read that
        // returns 0 simply retries.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);

        try {
            // 由于byte较多，需要循环
            while (byteBuffer.hasRemaining()) {
                // 对端已关闭连接
                if (mSocketChannel.read(byteBuffer) < 0) {
                    // Closed, so the next send asks the phone for a new port and connects again.
                    mSocketChannel.close();
                    return INVALID_LEN;
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "socket channel read data IOException");
            return INVALID_LEN;
        }

        // fourByteToInt is the counterpart of the intToFourByte call in writeFourBytesData.
        return CommonUtils.fourByteToInt(byteBuffer.array());
    }

    /**
     * 销毁
     */
    protected void destroy() {
        LogUtils.i(TAG, "destroy");
        // The handler thread is interrupted and joined first, so it never meets a closed or
        // cleared selector; then the selector and channel are closed.
        closeHandlerThread();
        closeSocketChannel();

        // Clearing the id stops notifyServerInit from sending requests after destroy.
        mPortCmdId = null;

        // Clearing the queue drops any messages not yet sent.
        mWriteMessageQueue.clear();
        mWriteMessageQueue = null;
    }

    /**
     * 先关闭selector，再关闭socket channel
     */
    private void closeSocketChannel() {
        try {
            // 关闭selector，其会把所有关联的key取消掉
            if (mSelector != null && mSelector.isOpen()) {
                LogUtils.i(TAG, "close selector");
                mSelector.close();
                mSelector = null;
            }

            // 关闭socket channel
            if (mSocketChannel != null && mSocketChannel.isOpen()) {
                LogUtils.i(TAG, "close socket channel");
                mSocketChannel.close();
                mSocketChannel = null;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close socket channel IOException");
        }
    }

    /**
     * 停止handler线程
     */
    private void closeHandlerThread() {
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            LogUtils.i(TAG, "interrupt handler thread");
            // The interrupt wakes a select in progress, and the loop condition sees isInterrupted
            // on its next check.
            mHandlerThread.interrupt();

            try {
                mHandlerThread.join();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, " Interrupt error!");
            }
            mHandlerThread = null;
        }
    }
}
