/*
 * Holds one process-wide manager that owns the app-data processor and the list of listeners told
 * about app info changes. init must run once with a non-null Context before the processor is used;
 * it passes that Context on to the processor and then marks the manager as set up. The protected
 * notify methods send each non-empty batch of AppInfoBean to every registered listener, tagged
 * with its device id. release tears the instance down, so the next getInstance call builds a fresh
 * one with empty state.
 */
package com.huawei.managementsdk.launcher;

import android.content.Context;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.PreferenceUtils;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.dfx.DfxCallbackAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App综合管理类
 *
 */
public class AppTransManager {
    private static final String TAG = "AppTransManager: ";

    /**
     * Suffix added to the linked device's MAC to form the preference key that isRemoteSupport
     * reads.
     */
    private static final String SUPER_LAUNCHER = "_launcher";

    private static AppTransManager sInstance;

    private AppDataProcessor mAppDataProcessor;

    // 监听回调的集合
    private List<AppInfoChangeListener> mAppInfoChangeListeners = new CopyOnWriteArrayList<>();

    private ICarDataSendExecutor mCarDataSendExecutor;

    private Context mContext;

    /**
     * Set only after the processor has been initialised and cleared by destroy, so a null-context
     * init leaves it false and a later init can try again.
     */
    private AtomicBoolean mIsInit = new AtomicBoolean(false);

    private AppTransManager() {
        if (mAppDataProcessor == null) {
            mAppDataProcessor = new AppDataProcessor();
        }
    }

    /**
     * 获取实例
     *
     * @return AppTransManager
     */
    public static synchronized AppTransManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppTransManager();
        }
        return sInstance;
    }

    /**
     * 初始化
     *
     * @param context Context
     */
    public void init(Context context) {
        // A second init is ignored even when it passes a different Context; the first Context
        // stays in use until release.
        if (mIsInit.get()) {
            LogUtils.w(TAG, "already init");
            return;
        }

        if (context == null) {
            LogUtils.w(TAG, "context is null");
            return;
        }
        LogUtils.i(TAG, "init");
        mContext = context;
        // 初始化数据处理类
        getAppDataProcessor().init(mContext);
        // Set last, so the flag never reports readiness before the processor's init has returned.
        mIsInit.set(true);
    }

    /**
     * 释放资源
     */
    public static void release() {
        LogUtils.i(TAG, "release resource");
        if (sInstance != null) {
            // destroy empties and drops the listener list and releases the processor; clearing
            // sInstance afterwards means this object is never handed out again.
            sInstance.destroy();
            sInstance = null;
        }
    }

    private void destroy() {
        if (mAppInfoChangeListeners != null) {
            mAppInfoChangeListeners.clear();
            mAppInfoChangeListeners = null;
        }

        if (mAppDataProcessor != null) {
            mAppDataProcessor.release();
            mAppDataProcessor = null;
        }
        mContext = null;
        mIsInit.set(false);
    }

    /**
     * 外部传递给SDK的数据发送类
     *
     * @return ICarDataSendExecutor
     */
    public ICarDataSendExecutor getCarDataSendExecutor() {
        // Created on first request and reused after that; destroy does not reset it, but release
        // discards the whole instance.
        if (mCarDataSendExecutor == null) {
            mCarDataSendExecutor = new AppInfoDataExecutorProxy();
        }
        return mCarDataSendExecutor;
    }

    /**
     * 注册App信息变化监听
     *
     * @param listener AppInfoChangeListener
     */
    public void registerAppInfoChangeListener(AppInfoChangeListener listener) {
        if (listener == null) {
            LogUtils.w(TAG, "registerCallback, listener is null");
            return;
        }

        // A duplicate registration is rejected, so a listener is never called twice for the same
        // event.
        if (mAppInfoChangeListeners.contains(listener)) {
            LogUtils.w(TAG, "registerCallback, listener is already in");
            return;
        }

        LogUtils.i(TAG, "register appInfoChange listener");
        mAppInfoChangeListeners.add(listener);
    }

    /**
     * 手机是否支持
     *
     * @return boolean
     */
    public boolean isRemoteSupport() {
        // Example: for a link MAC m, the key looked up is m followed by "_launcher"; if nothing
        // was stored under it, the answer is false.
        Context context = DfxCallbackAdapter.getInstance().getContext();
        String bluetoothMac = ConnectionController.getInstance().getLinkDeviceMac();
        // The Context comes from DfxCallbackAdapter rather than mContext, so this does not depend
        // on init having run.
        return PreferenceUtils.getBoolean(context, bluetoothMac + SUPER_LAUNCHER, false);
    }

    /**
     * 解注册App信息变化监听
     *
     * @param listener AppInfoChangeListener
     */
    public void unregisterAppInfoChangeListener(AppInfoChangeListener listener) {
        if (listener == null) {
            LogUtils.w(TAG, "unRegisterCallback, listener is null");
            return;
        }

        if (!mAppInfoChangeListeners.contains(listener)) {
            LogUtils.w(TAG, "unRegisterCallback, listener is not in");
            return;
        }

        LogUtils.i(TAG, "unRegister appInfoChange listener");
        // Removal happens only after contains succeeds, so an unknown listener only causes a log
        // line.
        mAppInfoChangeListeners.remove(listener);
    }

    /**
     * 获取App信息处理对象
     *
     * @return AppDataProcessor
     */
    protected AppDataProcessor getAppDataProcessor() {
        // Also builds a new processor if the field has been cleared, so init after a destroy gets
        // a working processor.
        if (mAppDataProcessor == null) {
            mAppDataProcessor = new AppDataProcessor();
        }

        return mAppDataProcessor;
    }

    /**
     * 加载所有app数据通知
     *
     * @param deviceId     String
     * @param appInfoBeans List<AppInfoBean>
     */
    protected void notifyAllAppInfoData(String deviceId, List<AppInfoBean> appInfoBeans) {
        // Empty or null batches stop here, so listeners only ever receive non-empty lists.
        if (CommonUtils.isListEmpty(appInfoBeans)) {
            LogUtils.w(TAG, "notifyAllAppInfoData appInfoBeans is nul");
            return;
        }

        LogUtils.i(TAG, "notifyAllAppInfoData listener size : " + mAppInfoChangeListeners.size());
        // The copy-on-write list lets a listener register or unregister from inside its callback
        // without disturbing this loop, which runs over a snapshot.
        mAppInfoChangeListeners.forEach(listener -> listener.onLoadAllAppInfo(deviceId, appInfoBeans));
    }

    /**
     * 新增App数据通知
     *
     * @param deviceId     String
     * @param appInfoBeans List<AppInfoBean>
     */
    protected void notifyNewAppInfoData(String deviceId, List<AppInfoBean> appInfoBeans) {
        if (CommonUtils.isListEmpty(appInfoBeans)) {
            LogUtils.w(TAG, "notifyNewAppInfoData appInfoBeans is nul");
            return;
        }

        // Same fan-out as the full load, but it calls onAppInfoAdd; listeners run one after
        // another on the caller's thread, in registration order.
        mAppInfoChangeListeners.forEach(listener -> listener.onAppInfoAdd(deviceId, appInfoBeans));
    }

    /**
     * 删除App数据通知
     *
     * @param deviceId     String
     * @param appInfoBeans List<AppInfoBean>
     */
    protected void notifyRemoveAppInfoData(String deviceId, List<AppInfoBean> appInfoBeans) {
        if (CommonUtils.isListEmpty(appInfoBeans)) {
            LogUtils.w(TAG, "notifyRemoveAppInfoData appInfoBeans is nul");
            return;
        }

        // Calls onAppInfoRemove on each listener; a listener removed during a callback is still
        // called in this pass because the loop uses a snapshot.
        mAppInfoChangeListeners.forEach(listener -> listener.onAppInfoRemove(deviceId, appInfoBeans));
    }

    /**
     * App数据更新通知
     *
     * @param deviceId     String
     * @param appInfoBeans List<AppInfoBean>
     */
    protected void notifyUpdateAppInfoData(String deviceId, List<AppInfoBean> appInfoBeans) {
        if (CommonUtils.isListEmpty(appInfoBeans)) {
            LogUtils.w(TAG, "notifyUpdateAppInfoData appInfoBeans is nul");
            return;
        }

        // Every listener gets the same list instance, so a listener that changes the list alters
        // what later listeners see.
        mAppInfoChangeListeners.forEach(listener -> listener.onAppInfoUpdate(deviceId, appInfoBeans));
    }
}
