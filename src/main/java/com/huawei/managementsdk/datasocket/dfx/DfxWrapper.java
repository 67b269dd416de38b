/*
 * Static helpers that send logging, upload-file lookup and fallback crypto through the callbacks
 * held by DfxCallbackAdapter and through one shared DataCryptMethodsImpl. Each method reads the
 * adapter at call time rather than caching it. The crypto methods return an empty array instead of
 * throwing when their inputs are out of range. MsgCryptTool calls them on OS versions below M and
 * treats an empty result from encryption as failure. The log methods drop a call when no callback
 * is registered or when the tag or text is empty.
 */
package com.huawei.managementsdk.datasocket.dfx;

import android.net.Uri;
import android.text.TextUtils;

import com.huawei.authagent.service.common.crypto.DataCryptMethodsImpl;
import com.huawei.managementsdk.callback.DfxFileCallbackMethods;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;
import com.huawei.managementsdk.datasocket.tools.FileOperateTool;

/**
 * DFX化接口
 *
 */
public class DfxWrapper {
    private static final String TAG = "DfxWrapper ";

    private static final String CONTENT = "content";

    /**
     * One crypto object is created when the class loads and is used by every encrypt and decrypt
     * call.
     */
    private static DataCryptMethodsImpl sDataCryptMethods = new DataCryptMethodsImpl();

    private DfxWrapper() {
    }

    /**
     * 获取jar包提供的文件，该文件为APP中的日志文件
     *
     * @param logType 日志文件类型（0：log， 1：hievent）
     * @return 文件路径
     */
    public static Uri getUploadFileUri(int logType) {
        DfxFileCallbackMethods dfxFileCallbackMethods = DfxCallbackAdapter.getInstance().getDfxFileCallbackMethods();
        if (dfxFileCallbackMethods == null) {
            LogUtils.i(TAG, "file methods is null");
            return null;
        }
        // logType follows LOG_FILE_TYPE (0) and EVENT_FILE_TYPE (1) in DataSocketConstant; the
        // callback decides which file to return.
        Uri uri = dfxFileCallbackMethods.getUploadFile(logType);
        // Before the URI is logged, filterSensitiveInfos flattens tabs and line breaks and masks
        // long underscore-delimited tokens.
        LogUtils.i(TAG, "uri = " + FileOperateTool.filterSensitiveInfos(String.valueOf(uri)));
        // Only a content-scheme URI is returned, to be opened through a ContentResolver. For
        // example, a file: URI or a null from the callback both give null.
        if (uri != null && CONTENT.equals(uri.getScheme())) {
            return uri;
        }
        return null;
    }

    /**
     * 加密
     *
     * @param src  源数据
     * @param key 建链秘钥
     * @return 加密后的数据
     */
    public static byte[] encryptData(byte[] src, byte[] key) {
        // The key must be exactly 16 bytes. A 32-byte key returns an empty array without calling
        // the library.
        if (src == null || key == null || key.length != DataSocketConstant.SESSION_KEY_LENGTH) {
            LogUtils.w(TAG, "encryptData in parmas error");
            return new byte[0];
        }
        // On this path MsgCryptTool sends the result as it is, without putting an IV in front.
        return sDataCryptMethods.encryptData(src, key);
    }

    /**
     * 解密
     *
     * @param src  源数据
     * @param ivs  随机生成的ivs
     * @param key  建链协商秘钥
     * @return 解密后的字节数组
     */
    public static byte[] decryptData(byte[] src, byte[] ivs, byte[] key) {
        // The IV must be exactly 12 bytes, matching the prefix that MsgCryptTool.unPackMsgData
        // splits off.
        if (src == null || ivs == null || ivs.length != DataSocketConstant.MSG_HEAD_IV_LENGTH) {
            LogUtils.w(TAG, "decryptData in parmas error");
            return new byte[0];
        }
        if (key == null || key.length != DataSocketConstant.SESSION_KEY_LENGTH) {
            LogUtils.w(TAG, "session key length wrong");
            return new byte[0];
        }

        // The library returns the plaintext as a String, which is turned back into bytes here.
        return
            CommonUtils.stringToBytes(sDataCryptMethods.decryptData(src, ivs, key));
    }

    /**
     * 注册APP打印日志接口
     *
     * @param tag tag
     * @param log info
     */
    public static void logInfo(String tag, String log) {
        DfxLogCallbackMethods dfxLogCallbackMethods = DfxCallbackAdapter.getInstance().getDfxLogCallbackMethods();
        // The call is dropped without a message when there is no callback or when the tag or text
        // is null or empty.
        if (dfxLogCallbackMethods == null
            || TextUtils.isEmpty(tag) || TextUtils.isEmpty(log)) {
            return;
        }

        dfxLogCallbackMethods.logInfo(tag, log);
    }

    /**
     * 注册APP打印日志接口
     *
     * @param tag tag
     * @param log info
     */
    public static void logWarn(String tag, String log) {
        DfxLogCallbackMethods dfxLogCallbackMethods = DfxCallbackAdapter.getInstance().getDfxLogCallbackMethods();
        if (dfxLogCallbackMethods == null
            || TextUtils.isEmpty(tag) || TextUtils.isEmpty(log)) {
            return;
        }

        dfxLogCallbackMethods.logWarn(tag, log);
    }

    /**
     * 注册APP打印日志接口
     *
     * @param tag tag
     * @param log info
     */
    public static void logError(String tag, String log) {
        DfxLogCallbackMethods dfxLogCallbackMethods = DfxCallbackAdapter.getInstance().getDfxLogCallbackMethods();
        if (dfxLogCallbackMethods == null
            || TextUtils.isEmpty(tag) || TextUtils.isEmpty(log)) {
            return;
        }

        dfxLogCallbackMethods.logError(tag, log);
    }
}
