/*
 * Process-wide holder for the log callbacks, the file callbacks and the Context that the host app
 * hands in. DfxWrapper reads the callbacks from this single instance on every call, so values set
 * later take effect at once. Every setter ignores null, so a value can be replaced once set but
 * never cleared. Only getInstance is synchronized; the setters and getters are not.
 */
package com.huawei.managementsdk.datasocket.dfx;

import android.content.Context;

import com.huawei.managementsdk.callback.DfxFileCallbackMethods;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;

/**
 * 接收SDK的回调方法，提供DFX能力
 *
 */
public class DfxCallbackAdapter {
    /**
     * Created lazily by the first getInstance call and then kept for the life of the process.
     */
    private static DfxCallbackAdapter sInstance = null;
    private DfxLogCallbackMethods mDfxLogCallbackMethods;
    private DfxFileCallbackMethods mDfxFileCallbackMethods;
    private Context mContext;

    /**
     * 获取单例对象
     *
     * @return DfxCallbackAdapter
     */
    public static synchronized DfxCallbackAdapter getInstance() {
        // The synchronized method keeps two threads from each creating an instance on first use.
        if (sInstance == null) {
            sInstance = new DfxCallbackAdapter();
        }
        return sInstance;
    }

    /**
     * DFX日志对象赋值
     *
     * @param dfxLogCallbackMethods dfxLogCallbackMethods
     */
    public void setDfxLogCallbackMethods(DfxLogCallbackMethods dfxLogCallbackMethods) {
        // A null argument is ignored, so any callbacks registered earlier stay in place.
        if (dfxLogCallbackMethods != null) {
            mDfxLogCallbackMethods = dfxLogCallbackMethods;
        }
    }

    /**
     * DFX文件对象赋值
     *
     * @param dfxFileCallbackMethods dfxFileCallbackMethods
     */
    public void setDfxFileCallbackMethods(DfxFileCallbackMethods dfxFileCallbackMethods) {
        if (dfxFileCallbackMethods != null) {
            mDfxFileCallbackMethods = dfxFileCallbackMethods;
        }
    }

    /**
     * 获取DFX日志
     *
     * @return DfxLogCallbackMethods
     */
    public DfxLogCallbackMethods getDfxLogCallbackMethods() {
        // Returns null until a non-null object has been set; DfxWrapper's log methods then do
        // nothing.
        return mDfxLogCallbackMethods;
    }

    /**
     * 获取DFX文件
     *
     * @return DfxFileCallbackMethods
     */
    public DfxFileCallbackMethods getDfxFileCallbackMethods() {
        // Returns null until a non-null object has been set; getUploadFileUri then returns null.
        return mDfxFileCallbackMethods;
    }

    /**
     * 获取SDK上下文
     *
     * @return Context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 设置SDK上下文
     *
     * @param context context
     */
    public void setContext(Context context) {
        // A null context is ignored, so the earlier one is kept.
        if (context != null) {
            mContext = context;
        }
    }
}
