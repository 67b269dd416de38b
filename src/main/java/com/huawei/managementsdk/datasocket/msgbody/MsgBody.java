/*
 * Frames a payload behind a four-byte flag and a four-byte length. The constructor copies the
 * caller's array, so later changes to that array do not alter the frame.
 */
package com.huawei.managementsdk.datasocket.msgbody;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;

/**
 * 消息数据包
 *
 */
public class MsgBody {
    private static final String TAG = "MsgBody ";

    /**
     * This is the size of each header field. It is also the size of the all-zero array returned
     * when there is no payload.
     */
    private static final int BYTE_INIT_SIZE = 4;

    private int mFlag;

    private byte[] mByteData;

    public MsgBody(int flag, byte[] byteData) {
        mFlag = flag;
        if (byteData != null) {
            mByteData = new byte[byteData.length];
            System.arraycopy(byteData, 0, mByteData, 0, byteData.length);
        }
    }

    /**
     * 获取消息包
     *
     * @return 消息包
     */
    public byte[] getMsgBody() {
        // A null payload gives four zero bytes instead of a header. A non-null empty payload still
        // gets a header with length 0.
        if (mByteData == null) {
            return new byte[BYTE_INIT_SIZE];
        }
        byte[] flag = CommonUtils.intToFourByte(mFlag);
        byte[] length = CommonUtils.intToFourByte(mByteData.length);

        LogUtils.i(TAG, "length = " + mByteData.length + ", trans length = " + CommonUtils.fourByteToInt(length));

        // The flag bytes come first, then the length bytes, and then the payload is appended after
        // them.
        byte[] commandMsg = CommonUtils.byteMerger(flag, length, BYTE_INIT_SIZE);
        commandMsg = CommonUtils.byteMerger(commandMsg, mByteData, mByteData.length);

        return commandMsg;
    }
}
