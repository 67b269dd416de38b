/*
 * Exchanges JSON commands of the form {"cmdType":int,"cmdContent":string} over the framed channel
 * that BaseNioSocket provides. sendCmd builds the JSON, asks the peer to open its server, queues
 * the text and requests write mode, and the handler thread later writes it through onWrite. On
 * each readable event, onRead reads one frame and passes its type and content to the listener.
 */
package com.huawei.managementsdk.fileshare;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.managementsdk.common.LogUtils;

import java.nio.channels.SelectionKey;
import java.util.Objects;

/**
 * 远程文件控制nio socket类
 *
 */
public class ControlNioSocket extends BaseNioSocket {
    /**
     * 日志标识
     */
    private static final String TAG = "ControlNioSocket ";

    /**
     * 命令类型标识
     */
    private static final String CMD_TYPE = "cmdType";

    /**
     * 命令内容标识
     */
    private static final String CMD_CONTENT = "cmdContent";

    /**
     * 远程文件传输控制监听
     */
    private ControlListener mControlListener;

    /**
     * 构造方法
     *
     * @param portCmdId port命令
     */
    public ControlNioSocket(String portCmdId) {
        super(portCmdId);
    }

    @Override
    protected void onRead(SelectionKey selectionKey) {
        // 先读4字节长度，再读取对应长度的字符串
        String cmdString = readString();
        if (TextUtils.isEmpty(cmdString)) {
            return;
        }

        // One frame is parsed per readable event, and each frame is treated as a JSON object
        // carrying cmdType and cmdContent.
        JSONObject object = JSON.parseObject(cmdString);
        int cmdType = object.getInteger(CMD_TYPE);
        String cmdContent = object.getString(CMD_CONTENT);

        if (Objects.nonNull(mControlListener)) {
            // The listener runs on the handler thread, so a slow callback delays further reads and
            // writes.
            mControlListener.onCmdReceive(cmdType, cmdContent);
        }
    }

    @Override
    protected void onWrite(SelectionKey selectionKey, String message) {
        // The message is written on the handler thread as one length-prefixed frame.
        writeString(message);
    }

    /**
     * 发送指令
     *
     * @param cmdType 指令类型
     * @param cmdContent 指令内容
     */
    public void sendCmd(int cmdType, String cmdContent) {
        // Only negative types are rejected, so 0 is allowed.
        if (cmdType < 0) {
            LogUtils.w(TAG, "invalid params");
            return;
        }

        JSONObject object = new JSONObject();
        object.put(CMD_TYPE, cmdType);
        object.put(CMD_CONTENT, cmdContent);

        sendCmd(object.toJSONString());
    }

    /**
     * 发送指令，指令为json格式
     *
     * @param data 数据
     */
    private void sendCmd(String data) {
        if (TextUtils.isEmpty(data)) {
            LogUtils.w(TAG, "invalid params");
            return;
        }

        LogUtils.i(TAG, "sendCmd: " + data);

        // The order matters. The init request goes first, and the message is queued before
        // switchToWriteMode. If the channel is not yet connected, the switch does nothing and
        // handleConnectable chooses write mode because the queue is non-empty.
        notifyServerInit();
        addWriteMessage(data);
        switchToWriteMode();
    }

    @Override
    protected void destroy() {
        super.destroy();
        mControlListener = null;
    }

    /**
     * 设置远程文件控制监听器
     *
     * @param controlListener 远程文件控制监听器
     */
    public void setControlListener(ControlListener controlListener) {
        // With no listener set, received commands are parsed and then dropped.
        mControlListener = controlListener;
    }

    /**
     * 远程文件控制监听接口
     */
    public interface ControlListener {
        /**
         * 接收指令
         *
         * @param cmdType 指令类型
         * @param cmdContent 指令内容
         */
        void onCmdReceive(int cmdType, String cmdContent);
    }
}
