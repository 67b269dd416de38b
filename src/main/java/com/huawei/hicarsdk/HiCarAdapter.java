/*
 * Serves as the entry point a car unit uses to reach the phone-side service. The static init
 * checks a CarConfig, stores it and the Context in static fields, and starts InitHiCarThread. That
 * thread binds the service through DmsdpAdapter, waits up to 30 s on a ResultListener, sets the
 * shared init state and hands a new instance to the caller's callback. Every instance reads the
 * same static state, so most instance methods check isInitSuccess under HI_CAR_LOCK before
 * delegating to DmsdpAdapter, CarAuthentication or BluetoothLeServer. They return 0 or a negative
 * code, and real outcomes arrive later through CarListener.
 */
package com.huawei.hicarsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.text.TextUtils;

import com.huawei.authagent.impl.HiCarAuthenticationImpl;
import com.huawei.hicarsdk.bluetooth.BluetoothLeServer;
import com.huawei.hicarsdk.hiview.HiViewWrapper;
import com.huawei.hicarsdk.hiview.HwLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * hicar sdk入口类，由该类提供HiCarSdk的能力。
 */
public class HiCarAdapter {
    /**
     * Log tag shared by every message in this class and its nested threads.
     */
    private static final String TAG = "HiCarAdapter";
    /**
     * Milliseconds InitHiCarThread waits for the service bind result, 30 s; a timeout is treated
     * as a failed init.
     */
    private static final int MAX_WAIT_TIME = 30000;

    /**
     * Init状态枚举
     */
    private enum InitState {
        /**
         * NOT_INIT moves to INITIALIZING in init, then to INIT_SUCCESS or back to NOT_INIT in
         * InitHiCarThread; resetInitStatus returns any state to NOT_INIT.
         */
        NOT_INIT, INITIALIZING, INIT_SUCCESS
    }

    /**
     * 初始化HiCarAdapter的过程中同步的lock
     */
    private static final Object HI_CAR_LOCK = new Object();

    /**
     * 数据类型：最小取值
     */
    private static final int HICAR_MIN_DATA_TYPE = 500;

    /**
     * 数据类型：最大取值
     */
    private static final int HICAR_MAX_DATA_TYPE = 599;

    /**
     * 启动蓝牙广播key event值
     */
    private static final int START_ADV = 2000;

    /**
     * 停止蓝牙广播key event值
     */
    private static final int STOP_ADV = 2001;

    /**
     * byte[] 长度所占数组的位数
     */
    private static final int LENGTH_POS = 2;

    /**
     * CarConfig内部保存类变量，在HiCarAdapter初始化时赋值
     */
    private static CarConfig mCarConfig;

    /**
     * Context保留类变量，在HiCarAdapter初始化时赋值
     */
    private static Context mContext;

    /**
     * 当前Init状态
     */
    private static InitState mInitState = InitState.NOT_INIT;

    /**
     * 车机侧事件回调接口
     */
    private static CarListener mCarListener;

    /**
     * 车机侧音频数据回调接口
     */
    private static CarAudioListener mCarAudioListener;

    /**
     * 车机侧音频数据录制回调接口
     */
    private static CarAudioCustomListener mCarAudioCustomListener;

    /**
     * Ability value put in the QR string when the config does not support USB.
     */
    private static final String SUPPORT_QR_ONLY = "4";

    /**
     * Ability value put in the QR string instead when CarConfig.isSupportUsb() is true.
     */
    private static final String SUPPORT_USB_AND_QC = "6";

    /**
     * Log prefix for sendKeyEvent refusals, followed by the key code and the reason.
     */
    private static final String SEND_ADV_KEY_EVENT = "send adv key event ";

    /**
     * Instances are created only by InitHiCarThread after a successful bind and reach callers
     * through onInitSuccess; all state lives in static fields.
     */
    private HiCarAdapter() {}

    /**
     * 初始化sdk
     * <p>
     * 本接口完成Hicar的sdk初始化，包括拉起DMSDP服务端，同时将车机配置设置到服务端。
     * 初始化时，校验入参carConfig 若有误或缺失将导致初始化失败。
     * <p>
     * 初始化成功后通过initCallBack#onInitSuccess回调出hicarAdapter实例，所有指令的下发均由hicarAdapter实例完成。
     * <p>
     * 当sdk初始化失败（无论是接口执行异常 还是拉起服务端异常），客户都需要重新拉起初始化流程。
     *
     * @param context      Android的上下文
     * @param carConfig    车机配置，由客户在sdk拉起前创建并填充
     * @param initCallBack 初始化结果回调，客户需要检查该消息，以确定接下来的动作
     */
    public static synchronized void init(Context context, CarConfig carConfig, HiCarInitCallback initCallBack) {
        // Runs on every call, including repeated calls that are refused below because init is
        // already running or done.
        HiViewWrapper.onCreate(context);
        HwLog.info(TAG, "start init");

        // Only NOT_INIT starts a new init; the method is synchronized on the class, so two
        // concurrent calls cannot both pass this check.
        if (mInitState == InitState.NOT_INIT) {
            // The state stays INITIALIZING after this method returns, until InitHiCarThread stores
            // the result, so calls in between only log "already initializing".
            mInitState = InitState.INITIALIZING;
            // With no callback there is nobody to report to, so the state is rolled back and the
            // call returns silently; each later failure path also resets to NOT_INIT so init can
            // be retried.
            if (initCallBack == null) {
                HwLog.error(TAG, "callback is null");
                mInitState = InitState.NOT_INIT;
                return;
            }
            // Error codes reported to the callback: -1 for a null context, -2 for a null config,
            // and otherwise the checkConfig result, which is always -2 on failure.
            if (context == null) {
                HwLog.error(TAG, "context is null when start init");
                mInitState = InitState.NOT_INIT;
                initCallBack.onInitFail(-1);
                return;
            }
            if (carConfig == null) {
                HwLog.error(TAG, "carConfig is null when start init");
                mInitState = InitState.NOT_INIT;
                initCallBack.onInitFail(-2);
                return;
            }
            // check检查modelId、mac和硬件信息,如有更多需要检查的项，在该函数内增加
            int ret = checkConfig(carConfig);
            if (ret != 0) {
                mInitState = InitState.NOT_INIT;
                initCallBack.onInitFail(ret);
                return;
            }

            // The config is stored before the thread starts, because InitHiCarThread pushes
            // mCarConfig to the service once the bind succeeds.
            mCarConfig = carConfig;
            DmsdpAdapter.getInstance().setCarConfig(carConfig);

            // The device id is derived from the model id and BR MAC that checkConfig has just
            // validated.
            DeviceId.setDeviceId(mCarConfig.getModelId(), mCarConfig.getBrMac());

            mContext = context;
            Util.setContext(context);
            // The bind runs on its own thread so this synchronized method returns at once; the
            // callback is wrapped so a binder death can also reset the init state.
            new InitHiCarThread(mContext, new HiCarInitCallbackTransport(initCallBack)).start();
        } else if (mInitState == InitState.INITIALIZING) {
            HwLog.error(TAG, "already initializing");
        } else {
            HwLog.error(TAG, "already init success");
        }
    }

    /**
     * 逆初始化sdk
     * <p>
     * 逆初始化后，所有接口回调均不可使用，直到再次调用init接口。
     *
     * @see HiCarInitCallback#onInitFail(int) 逆初始化触发后不会回调该接口
     */
    public void deInit() {
        // Unlike the other calls, this runs without HI_CAR_LOCK or an init check, and it clears
        // only the listener and the state; the audio listeners, mCarConfig and mContext stay set.
        HwLog.info(TAG, "deInit");
        if (mCarListener != null) {
            unRegisterCarListener(mCarListener);
        }
        // The listener is unregistered before the reset. unRegisterCarListener refuses with -1
        // once the state is no longer INIT_SUCCESS.
        resetInitStatus();
        DmsdpAdapter.getInstance().releaseAdapter();
        HiViewWrapper.onDestroy();
    }

    /**
     * 启用多音频
     */
    public void enableMultiAudioBusPolicy() {
        // Delegates without an init check.
        HwLog.info(TAG, "enableMultiAudioBusPolicy");
        DmsdpAdapter.getInstance().setMultiAudioPolicy();
    }

    /**
     * Builds a one-shot latch. onExecutionResult stores the bind result and wakes waiters,
     * waitingNotify blocks for up to the given time unless a result is already in, and
     * getExecutionResult reads the stored flag, which stays false if nothing was reported.
     */
    private static ResultListener getResultListener() {

        return new ResultListener() {
            private final Object mLock = new Object();
            private boolean mIsInitDmsdpSuccess = false;
            private boolean mIsReported = false;

            @Override
            public void onExecutionResult(boolean resultData) {
                // The result is stored under the lock before notifyAll, so a waiter woken by this
                // call reads the new value through getExecutionResult().
                synchronized (mLock) {
                    mIsInitDmsdpSuccess = resultData;
                    mIsReported = true;
                    mLock.notifyAll();
                }
                HwLog.info(TAG, "onExecutionResult");
            }

            @Override
            public void waitingNotify(int time) {
                // The reported flag is read under the same lock the wait holds, so a result
                // reported before the wait begins is not missed.
                synchronized (mLock) {
                    waitNotify(mLock, mIsReported, time);
                }
            }

            @Override
            public boolean getExecutionResult() {
                return mIsInitDmsdpSuccess;
            }

            @Override
            public void resetResult() {
                // Clears both flags so the same listener can wait for a new result.
                mIsInitDmsdpSuccess = false;
                mIsReported = false;
            }
        };
    }

    /**
     * Receives isReported by value; this is correct only because the caller reads the flag while
     * already holding the same lock, which is re-entered here.
     */
    private static void waitNotify(Object lock, boolean isReported, int time) {
        synchronized (lock) {
            try {
                HwLog.info(TAG, "wait begin");
                // If a result was already reported, this returns without waiting. Otherwise
                // wait(time) returns on notifyAll or after time ms. An interrupt is only logged,
                // and the caller then reads whatever result is stored.
                if (!isReported) {
                    lock.wait(time);
                }
                HwLog.info(TAG, "wait end ");
            } catch (InterruptedException e) {
                HwLog.error(TAG, "wait lock exception ");
            }
        }
    }

    /**
     * 更新车机本端配置，成功初始化以后才可调用。
     *
     * @param carConfig  新的车机配置
     * @param isInitSDK  是否调用服务端的initSDK，仅供sdk内部使用，客户端不要调用
     * @return 更改结果，不为0时标记着失败
     */
    public int updateCarConfig(CarConfig carConfig, boolean isInitSDK) {
        // Throughout this method, -1 means not initialised or a null config, -2 means checkConfig
        // failed, and any other value is the DmsdpAdapter result.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "update car config is not allowed wait for init done");
                return -1;
            }
            HwLog.info(TAG, "updateCarInfo, isInitSDK = " + isInitSDK);
            if (carConfig == null) {
                HwLog.error(TAG, "carConfig is null when updateCarInfo");
                return -1;
            }
            int ret = checkConfig(carConfig);
            if (ret == 0) {
                // The local copy is replaced before the service call, so mCarConfig holds the new
                // config even if updateDeviceInfo returns non-zero.
                mCarConfig = carConfig;
                return DmsdpAdapter.getInstance().updateDeviceInfo(carConfig, isInitSDK);
            } else {
                HwLog.error(TAG, "update car config check fail");
                return -2;
            }
        }
    }

    /**
     * 车机侧注册接口，完成注册则初始化完毕，可以开始车机相关操作
     *
     * @param listener 车机侧事件回调接口
     * @return 注册结果，非0即失败
     */
    public int registerCarListener(CarListener listener) {
        // Steps run in order: authentication init, DMSDP listener registration, then nearby
        // registration; any failure returns -1.
        HwLog.info(TAG, "registerCarListener with version " + getVersion());
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "register car listener is not allowed wait for init done");
                return -1;
            }
            if (mCarConfig == null) {
                HwLog.error(TAG, "registerCarListener fail :mCarConfig is null");
                return -1;
            }
            // The class monitor is taken inside HI_CAR_LOCK around authentication init; init holds
            // the same class monitor, so the two cannot overlap.
            synchronized (HiCarAdapter.class) {
                if (!CarAuthentication.getInstance().initCarAuth(mContext, listener, mCarConfig)) {
                    HwLog.error(TAG, "initCarAuth fail");
                    return -1;
                }
            }
            int ret = DmsdpAdapter.getInstance().registerDmsdpListener(listener);
            if (ret != 0) {
                HwLog.error(TAG, "registerCarListener fail :" + ret);
                return -1;
            }
            if (DmsdpAdapter.getInstance().registerNearby() == 0) {
                HwLog.info(TAG, "register nearby success");
            } else {
                HwLog.error(TAG, "register nearby fail");
                return -1;
            }
            // The listener is stored only after all three steps succeed, so after a failed
            // registration unRegisterCarListener returns -1.
            mCarListener = listener;
            return 0;
        }
    }

    /**
     * 车机侧注销接口
     *
     * @param listener 车机侧事件回调接口
     * @return 注销结果，非0即失败
     */
    public int unRegisterCarListener(CarListener listener) {
        synchronized (HI_CAR_LOCK) {
            // Codes: -1 when nothing is registered or init is not done, -2 for a null listener or
            // one that is not the registered instance, compared by identity.
            if (mCarListener == null) {
                HwLog.error(TAG, "unRegisterCarListener failed as mCarListener is null");
                return -1;
            }
            if (!isInitSuccess()) {
                HwLog.error(TAG, "unRegisterCarListener is not allowed wait for init done");
                return -1;
            }
            if (listener == null) {
                HwLog.error(TAG, "unRegisterCarListener listener is null");
                return -2;
            }
            if (mCarListener != listener) {
                HwLog.error(TAG, "unRegisterCarListener is not same as register");
                return -2;
            }

            HwLog.info(TAG, "unRegisterCarListener");
            DmsdpAdapter.getInstance().unRegisterDmsdpListener(listener);
            CarAuthentication.getInstance().unRegisterAuthentication(listener);
            // Clearing the field lets deInit skip a second unregister and lets the recommend
            // thread stop calling onShowStartPage.
            mCarListener = null;

            return 0;
        }
    }

    /**
     * 车机侧音频注册接口
     *
     * @param listener 车机侧音频事件回调接口
     * @return 注册结果，非0即失败
     */
    public int registerCarAudioListener(CarAudioListener listener) {
        HwLog.info(TAG, "registerCarAudioListener with version " + getVersion());
        // No init check or lock here; the listener is kept only when DmsdpAdapter accepts it with
        // 0.
        int ret = DmsdpAdapter.getInstance().registerDmsdpCarAudioListener(listener);
        if (ret != 0) {
            HwLog.error(TAG, "registerCarListener fail for car audio:" + ret);
            return -1;
        }
        mCarAudioListener = listener;
        return 0;
    }

    /**
     * 车机侧音频数据录制的注册接口
     *
     * @param listener 车机侧音频数据录制的事件回调接口
     * @return 注册结果，非0即失败
     */
    public int registerCarAudioCustomListener(CarAudioCustomListener listener) {
        HwLog.info(TAG, "registerCarAudioRecordListener with version " + getVersion());
        // Same pattern as the audio listener: no init check, and the field is set only on a 0
        // result.
        int ret = DmsdpAdapter.getInstance().registerDmsdpCarAudioCustomListener(listener);
        if (ret != 0) {
            HwLog.error(TAG, "registerCarListener fail for car audio:" + ret);
            return -1;
        }
        mCarAudioCustomListener = listener;
        return 0;
    }

    /**
     * 车机侧音频注销接口
     *
     * @param listener 车机侧音频事件回调接口
     * @return 注销结果，非0即失败
     */
    public int unRegisterCarAudioListener(CarAudioListener listener) {
        // Returns -1 with nothing registered, and -2 when the argument is not the exact registered
        // instance.
        if (mCarAudioListener == null) {
            HwLog.error(TAG, "unRegisterCarAudioListener failed as mCarAudioListener is null");
            return -1;
        }
        if (mCarAudioListener != listener) {
            HwLog.error(TAG, "unRegisterCarAudioListener is not same as register");
            return -2;
        }
        HwLog.info(TAG, "unRegisterCarAudioListener");
        DmsdpAdapter.getInstance().unRegisterDmsdpCarAudioListener(listener);
        mCarAudioListener = null;
        return 0;
    }

    /**
     * 车机侧音频数据录制的去注册接口
     *
     * @param listener 车机侧音频数据录制的事件回调接口
     * @return 注销结果，非0即失败
     */
    public int unRegisterCarAudioCustomListener(CarAudioCustomListener listener) {
        // Same identity rules as unRegisterCarAudioListener: -1 with nothing registered, -2 for a
        // different instance.
        if (mCarAudioCustomListener == null) {
            HwLog.error(TAG, "unRegisterCarAudioRecordListener failed as mCarAudioRecord Listener is null");
            return -1;
        }
        if (mCarAudioCustomListener != listener) {
            HwLog.error(TAG, "unRegisterCarAudioRecordListener is not same as register");
            return -2;
        }
        HwLog.info(TAG, "unRegisterCarAudioRecordListener");
        DmsdpAdapter.getInstance().unRegisterDmsdpCarAudioCustomListener(listener);
        mCarAudioCustomListener = null;
        return 0;
    }

    /**
     * 蓝牙广播启动接口
     * <p>
     * 该接口仅负责在客户的车机开启广播，不关心具体是否开启广播成功，该动作的异步回调为
     * {@link CarListener#onDeviceChange}
     *
     * @return 调用结果，非0即为执行失败
     */
    public int startAdv() {
        // The checks run in a fixed order and the first match wins: -1 not initialised, -50
        // connected, -51 reconnecting, -54 wireless unsupported. So a connected car that is also
        // reconnecting returns -50.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "start adv is not allowed wait for init done");
                return -1;
            }
            if (DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.error(TAG, "start adv is not allowed because of car is connected");
                return -50;
            }
            if (DmsdpAdapter.getInstance().isReconnecting()) {
                HwLog.error(TAG, "start adv is not allowed because of reconnecting");
                return -51;
            }
            if (!mCarConfig.isSupportWireless()) {
                HwLog.error(TAG, "start adv is not allowed because of wireless not support");
                return -54;
            }
            HwLog.info(TAG, "start ble adv");
            // Advertising is started before pin authentication and stopped again when it fails.
            // The BLE server is initialised only when authentication succeeds. Its init result is
            // only logged and does not change the returned 0.
            DmsdpAdapter.getInstance().startAdv();
            if (CarAuthentication.getInstance().startPinAuthentication()) {
                HwLog.info(TAG, "PinAuthentication success");
                boolean isSucceed = BluetoothLeServer.getInstance().init(mContext, mCarConfig.getBrMac(),
                        mCarConfig.getModelId());
                HwLog.info(TAG, "BluetoothLeServer init, isSucceed:" + isSucceed);
                return 0;
            } else {
                HwLog.error(TAG, "PinAuthentication fail");
                DmsdpAdapter.getInstance().stopAdv();
                boolean isSucceed = BluetoothLeServer.getInstance().release();
                HwLog.info(TAG, "BluetoothLeServer release, isSucceed:" + isSucceed);
                return -1;
            }
        }
    }

    /**
     * 蓝牙广播停止接口，同{@link HiCarAdapter#startAdv()}
     *
     * @return 调用结果，非0即为执行失败
     * @see HiCarAdapter#startAdv()
     */
    public int stopAdv() {
        // Uses the same refusal codes and order as startAdv. On success it stops advertising,
        // releases pin authentication and the BLE server, and returns 0 whatever the release
        // result is.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "stop adv is not allowed wait for init done");
                return -1;
            }
            if (DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.error(TAG, "stop adv is not allowed because of car is connected");
                return -50;
            }
            if (DmsdpAdapter.getInstance().isReconnecting()) {
                HwLog.error(TAG, "stop adv is not allowed because of reconnecting");
                return -51;
            }
            if (!mCarConfig.isSupportWireless()) {
                HwLog.error(TAG, "stop adv is not allowed because of wireless not support");
                return -54;
            }
            HwLog.info(TAG, "stop ble adv");
            DmsdpAdapter.getInstance().stopAdv();
            CarAuthentication.getInstance().releasePinAuthentication();
            boolean isSucceed = BluetoothLeServer.getInstance().release();
            HwLog.info(TAG, "BluetoothLeServer release, isSucceed:" + isSucceed);
            return 0;
        }
    }

    /**
     * 开始投屏接口
     * <p>
     * 当车机与手机已建连之后可调用，开始投屏
     * 异步接口，需等待{@link CarListener#onDeviceChange(String, int, int)} 事件回调，并在其中获取最终结果
     *
     * @return 调用结果，非0即为执行失败
     */
    public int startProjection() {
        // Returns -1 before init and -50 when no car is connected; otherwise returns the
        // DmsdpAdapter code.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "start projection is not allowed wait for init done");
                return -1;
            }
            if (!DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.error(TAG, "start projection is not allowed because of car is not connected");
                return -50;
            }
            HwLog.info(TAG, "start projection");
            return DmsdpAdapter.getInstance().startProjection();
        }
    }

    /**
     * 停止投屏接口。
     * <p>
     * 若车机设别与手机已建连接并已处于投屏状态，可调用该接口停止投屏
     * 异步接口，需等待{@link CarListener#onDeviceChange(String, int, int)} 事件回调，并在其中获取最终结果
     *
     * @return 调用结果，非0即为执行失败
     */
    public int stopProjection() {
        // Same gating as startProjection: -1 before init, -50 when not connected.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "stop projection is not allowed wait for init done");
                return -1;
            }
            if (!DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.error(TAG, "stop projection is not allowed because of car is not connected");
                return -50;
            }
            HwLog.info(TAG, "stop projection");
            return DmsdpAdapter.getInstance().stopProjection();
        }
    }

    /**
     * 暂停投屏接口。
     * <p>
     * 若车机设别与手机已建连接并已处于投屏状态，可调用该接口暂停投屏
     * 异步接口，需等待{@link CarListener#onDeviceChange(String, int, int)} 事件回调，并在其中获取最终结果
     *
     * @return 调用结果，非0即为执行失败
     */
    public int pauseProjection() {
        // Same gating as startProjection: -1 before init, -50 when not connected.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "pause projection is not allowed wait for init done");
                return -1;
            }
            if (!DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.error(TAG, "pause projection is not allowed because of car is not connected");
                return -50;
            }
            HwLog.info(TAG, "pause projection");
            return DmsdpAdapter.getInstance().pauseProjection();
        }
    }

    /**
     * 开始蓝牙重连的接口{@link HiCarAdapter#startReconnect(String, boolean)}
     *
     * @param bluetoothMac 蓝牙Mac地址
     * @return 执行结果，非0即为执行失败，建连结果由{@link CarListener#onDeviceChange(String, int, int)} 事件回调返回
     * @see HiCarAdapter#startReconnect(String, boolean)
     */
    public int startReconnect(String bluetoothMac) {
        // Treated as an automatic reconnect.
        return startReconnect(bluetoothMac, false);
    }

    /**
     * 开始蓝牙重连的接口
     * <p>
     * 若车机设别符合重连信任设备列表，可调用该接口进行重连操作。
     * 异步接口，需等待{@link CarListener#onDeviceChange(String, int, int)} 事件回调，并在其中获取最终结果
     *
     * @param bluetoothMac 蓝牙Mac地址
     * @param isManualReconnect true-手动重连 false-自动重连
     * @return 执行结果，非0即为执行失败，建连结果由{@link CarListener#onDeviceChange(String, int, int)} 事件回调返回
     * @see HiCarAdapter#startReconnect(String)
     */
    public int startReconnect(String bluetoothMac, boolean isManualReconnect) {
        // Codes differ from startAdv: -50 connected, -51 reconnect not supported by the config,
        // -52 while advertising, and -1 both before init and for a MAC that CarAuthentication does
        // not accept.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "start reconnect is not allowed wait for init done");
                return -1;
            }
            if (DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.error(TAG, "start reconnect is not allowed because of car is connected");
                return -50;
            }
            if (!mCarConfig.isSupportReconnect()) {
                HwLog.error(TAG, "start reconnect is not allowed because of reconnect not support");
                return -51;
            }
            if (DmsdpAdapter.getInstance().isAdvertising()) {
                HwLog.info(TAG, "start reconnect is not allowed because ble advertising");
                return -52;
            }
            if (!CarAuthentication.getInstance().isAuthHiCar(bluetoothMac)) {
                HwLog.info(TAG, "start reconnect is not allowed because mac address is not hicar auth valid");
                return -1;
            }
            HwLog.info(TAG, "start reconnect manualOrAuto");
            return DmsdpAdapter.getInstance().startReconnect(bluetoothMac, isManualReconnect);
        }
    }

    /**
     * 发送数据接口
     * <p>
     * 调用该接口的时机为，手机信道已建连。为隔离其他业务，dataType需与其他业务区分，取值范围为500-599。
     *
     * @param dataType   业务数据，取值范围500-599
     * @param dataStream 由客户自定义的数据
     * @return 调用结果，非0即为失败。该接口仅为下发成功，并不代表数据已在对端产生回调。
     */
    public int sendCarData(int dataType, byte[] dataStream) {
        // The bounds are inclusive: 500 and 599 pass, while 499 or 600 return -2. These argument
        // checks run before the lock and the init check, so bad input returns -2 even before init.
        if (dataType < HICAR_MIN_DATA_TYPE || dataType > HICAR_MAX_DATA_TYPE) {
            HwLog.error(TAG, "dataType out of range");
            return -2;
        }

        if (dataStream == null || dataStream.length == 0) {
            HwLog.error(TAG, "dataType stream is invalid");
            return -2;
        }

        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "send car data is not allowed, wait for init done");
                return -1;
            } else {
                return DmsdpAdapter.getInstance().sendCarData(dataType, dataStream);
            }
        }
    }

    /**
     * 发送关键词
     * <p>
     * 若手机与车机已建连完成，可调用该接口发送关键词数据。
     *
     * @param hotWordIndex 关键词对应的索引号(HiCar定义)
     * @return 调用结果，非0即为失败。该接口仅为下发成功，并不代表数据已在对端产生回调。
     */
    public int sendHotWord(String hotWordIndex) {
        // The hot word index is passed on unchecked; only the init state gates the call.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "send hot word is not allowed wait for init done");
                return -1;
            }
            HwLog.info(TAG, "send hot word");
            return DmsdpAdapter.getInstance().sendHotWord(hotWordIndex);
        }
    }

    /**
     * 发送按键事件
     * <p>
     * 当需要操控手机侧UI元素（例如点击按钮）时，由本接口实现。keyCode为2000/2001时用于启动/停止蓝牙广播。
     *
     * @param keyEvent  发送的事件
     * @param touchType 点击类型
     * @return 调用结果，非0即为失败。该接口仅为下发成功，并不代表数据已在对端产生回调。
     */
    public int sendKeyEvent(int keyEvent, int touchType) {
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "send key event is not allowed wait for init done");
                return -1;
            }
            HwLog.info(TAG, "send key event");
            // Only key codes 2000 and 2001 get the startAdv refusal checks and codes. They are
            // then forwarded like any other key, without the pin authentication or BLE server
            // steps that startAdv performs.
            if (keyEvent == START_ADV || keyEvent == STOP_ADV) {
                if (DmsdpAdapter.getInstance().isDeviceConnected()) {
                    HwLog.error(TAG, SEND_ADV_KEY_EVENT + keyEvent + " is not allowed because of car is connected");
                    return -50;
                }
                if (DmsdpAdapter.getInstance().isReconnecting()) {
                    HwLog.error(TAG, SEND_ADV_KEY_EVENT + keyEvent + " is not allowed because of reconnecting");
                    return -51;
                }
                if (!mCarConfig.isSupportWireless()) {
                    HwLog.error(TAG, SEND_ADV_KEY_EVENT + keyEvent + " is not allowed because of wireless not support");
                    return -54;
                }
            }
            return DmsdpAdapter.getInstance().sendKeyEvent(keyEvent, touchType);
        }
    }

    /**
     * 获取已存在的信任设备
     *
     * @return 信任列表。若在sdk未初始化成功时调用，返回emptyList对象，无法区分为sdk异常或当前真的没有已存在的信任设备！！！
     * @see CarAuthentication#getTrustDeviceList()
     */
    public List<TrustPhoneInfo> getTrustDeviceList() {
        // The empty list returned before init is immutable.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "get trust device list is not allowed wait for init done");
                return Collections.emptyList();
            }
            HwLog.info(TAG, "getTrustDeviceList");
            return CarAuthentication.getInstance().getTrustDeviceList();
        }
    }

    /**
     * 删除已存在的信任设备
     * <p>
     * 仅能删除存在于信任列表中的设备
     *
     * @return 调用结果
     * @see CarAuthentication#deleteTrustDevice(String)
     */
    public int deleteTrustDevice(String deviceId) {
        // The device id is passed to CarAuthentication unchecked.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "delete trust device is not allowed wait for init done");
                return -1;
            }
            HwLog.info(TAG, "deleteTrustDevice");
            return CarAuthentication.getInstance().deleteTrustDevice(deviceId);
        }
    }

    /**
     * 手机侧断开接口
     *
     * @return 调用结果
     */
    public int disconnectDevice(String deviceId) {
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "disconnect device is not allowed wait for init done");
                return -1;
            }
            // Only null and empty ids are refused; DmsdpAdapter.disconnect() takes no id, so any
            // non-empty value leads to the same disconnect.
            if (deviceId == null || deviceId.length() == 0) {
                HwLog.error(TAG, "disconnectDevice deviceId is invalid");
                return -1;
            }
            HwLog.info(TAG, "disconnectDevice");
            return DmsdpAdapter.getInstance().disconnect();
        }
    }

    /**
     * 获取连接类型，仅类型5和4为有效值，其他类型均返回-1。
     *
     * @return 当前连接类型：-1-非法，否则为5或4。
     */
    public int getConnectionType() {
        synchronized (HI_CAR_LOCK) {
            // The type is read before the init check. Both an uninitialised SDK and a raw -1 give
            // the same log line and -1, and any value other than 4 or 5, such as 3, also maps to
            // -1.
            int type = DmsdpAdapter.getInstance().getConnectionType();
            if (!isInitSuccess() || type == -1) {
                HwLog.error(TAG, "get connection type is not allowed wait for init done");
                return -1;
            }
            if ((type != 5) && (type != 4)) {
                HwLog.error(TAG, "connection type is invalid");
                return -1;
            }
            HwLog.info(TAG, "getConnectionType");
            return type;
        }
    }

    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public String getVersion() {
        return DmsdpAdapter.getInstance().getVersion();
    }

    /**
     * 生成二维码
     * <p>
     * 调用该接口时，要求{@link CarConfig#getHardwareInfo()}中的车型、蓝牙mac、modelId以及pin码均不能缺失，
     * 否则校验不过，返回空字符串。
     *
     * @return 空-失败 其他-成功
     */
    public String generateQrCode() {
        // Each failed check below returns an empty string rather than null.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.error(TAG, "generate qr code is not allowed wait for init done");
                return "";
            }

            if (mCarConfig == null) {
                HwLog.error(TAG, "generate qr code is not allowed config is null");
                return "";
            }

            // getHardwareInfo() is non-null here because checkConfig refuses configs without it.
            String deviceName = mCarConfig.getHardwareInfo().getCarModel();
            if (deviceName == null || deviceName.isEmpty()) {
                HwLog.error(TAG, "generate qr code but device name is null");
                return "";
            }

            String brMac = mCarConfig.getBrMac();
            if (brMac == null || brMac.isEmpty()) {
                HwLog.error(TAG, "generate qr code but br mac is null");
                return "";
            }

            String modelId = mCarConfig.getModelId();
            String moduleId = null;
            String submoduleId = null;
            if (modelId == null || modelId.isEmpty()) {
                HwLog.error(TAG, "generate qr code but model id is null");
                return "";
            }

            // The model id is split before its last two characters. For "ABC123", moduleId is
            // "ABC1" and submoduleId is "23". A one-character id makes substring(0, -1) throw,
            // which maps to an empty result.
            try {
                moduleId = modelId.substring(0, modelId.length() - 2);
                submoduleId = modelId.substring(modelId.length() - 2, modelId.length());
            } catch (StringIndexOutOfBoundsException e) {
                HwLog.error(TAG, "generate qr code but model id is invalid");
                return "";
            }

            // The pin comes from the authentication implementation, not from CarConfig, so it must
            // already have been produced there.
            String pinCode = HiCarAuthenticationImpl.getInstance().getQrPinCode();
            if (pinCode == null || pinCode.isEmpty()) {
                HwLog.error(TAG, "generate qr code but pin code is null");
                return "";
            }

            String channelParams = SUPPORT_QR_ONLY;
            if (mCarConfig.isSupportUsb()) {
                channelParams = SUPPORT_USB_AND_QC;
            }

            // 组装格式为：hicar://car/connect?devicename=&mac=&moduleid=&submoduleid=&pin=&ability=
            String qrInfo = String.format(Locale.ENGLISH, "hicar://car/connect?devicename=%s&mac=%s"
                            + "&moduleid=%s&submoduleid=%s&pin=%s&ability=%s",
                    deviceName, brMac, moduleId, submoduleId, pinCode, channelParams);
            HwLog.info(TAG, "generateQrCode success");

            return qrInfo;
        }
    }

    /**
     * 指定MAC地址是否兼容hicar
     *
     * @param bluetoothMac 目标设备的蓝牙地址
     * @return 是否兼容，TRUE为兼容
     */
    public boolean isSupportHiCar(String bluetoothMac) {
        // Answers from the MAC addresses that HiCarRecommendThread saves after a successful
        // start-page request.
        return HiCarSupportAdapter.getInstance().isMacExist(bluetoothMac);
    }

    /**
     * 提供给车机的开启蓝牙推荐的接口
     * <p>
     * 开启一个监听线程监听手机连接的socket进行交互（手机侧send <code>BtData</code>数据包），具体流程为：
     * <ol>
     * <li>车机根据资源中配置的uuid，启动一个bluetooth的监听服务，等待手机侧连接；</li>
     * <li>手机侧连接并且send数据type为2的<code>BtData</code>数据包之后，车机会回复一个type为2的数据包，内容是<code>SdkVersion,ModelID</code>;</li>
     * <li>手机侧send type为1、内容为<code>showStartPage</code>的数据包给车机，车机收到这个数据包之后，会回调给应用侧<code>onShowStartPage</code>的方法，由应用侧跳转hicar提供的开机页;</li>
     * <li>由车机侧主动断开该bluetooth socket。</li>
     * </ol>
     */
    public void startBlueToothRecommend() {
        // Not run under HI_CAR_LOCK; each call that passes these checks starts a new listener
        // thread.
        if (!isInitSuccess()) {
            HwLog.warn(TAG, "start blueTooth recommend is not allowed wait for init done");
            return;
        }
        if (mCarConfig == null || mContext == null) {
            HwLog.warn(TAG, "start blueTooth recommend mCarConfig or mContext is null");
            return;
        }
        if (!mCarConfig.isSupportWireless()) {
            HwLog.warn(TAG, "start blueTooth recommend car not support wireless connect");
            return;
        }
        HwLog.info(TAG, "startBluetoothRecommend");
        new HiCarRecommendThread().start();
    }

    /**
     * 开启bluetooth socket监听线程的线程类
     */
    private class HiCarRecommendThread extends Thread {
        /**
         * Fixed tail of the service UUID; the rest comes from two string resources joined in front
         * of it.
         */
        private static final String UUID_SEG3 = "0800200C9A66";
        /**
         * Milliseconds accept() blocks before failing with an IOException, which ends the thread.
         */
        private static final int RFCOMM_LISTENING_TIMEOUT = 30000;
        private BluetoothSocket connectionSocket;
        private BluetoothServerSocket btServerSocket;
        private OutputStream outputStream;
        private InputStream inputStream;
        private String secureUuid;

        HiCarRecommendThread() {
            super.setName("HiCarRecommendThread");
            HwLog.info(TAG, "HiCarRecommendThread Created");
            // With no context, secureUuid stays null; startBlueToothRecommend refuses a null
            // mContext before creating this thread.
            if (mContext != null) {
                secureUuid = mContext.getString(R.string.uuid_seg1) + mContext.getString(R.string.uuid_seg2)
                        + UUID_SEG3;
            }
        }

        @Override
        public void run() {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            try {
                // The server socket is opened in run(), so a failure surfaces as an IOException on
                // this thread and is only logged.
                btServerSocket = btAdapter.listenUsingRfcommWithServiceRecord("Rf-Recommend",
                        UUID.fromString(secureUuid));
                HwLog.info(TAG, "socket start listening");
                // 等待手机侧来主动连接,若30s内未连接成功，直接抛出异常退出线程。
                connectionSocket = btServerSocket.accept(RFCOMM_LISTENING_TIMEOUT);
                // Only one phone connection is served, so the listening socket is closed at once
                // and nulled so closeConnectionSocket does not close it again.
                btServerSocket.close();
                HwLog.info(TAG, "socket create success");
                btServerSocket = null;
                inputStream = connectionSocket.getInputStream();
                outputStream = connectionSocket.getOutputStream();
                if (inputStream == null || outputStream == null) {
                    HwLog.warn(TAG, "inputStream or outputStream is null");
                    closeConnectionSocket();
                    return;
                }
                // Returns when the peer closes or after the start-page request; the finally block
                // then closes the streams and socket.
                processData();
            } catch (IOException | JSONException e) {
                HwLog.error(TAG, "init socket exception or io exception");
                closeConnectionSocket();
            } finally {
                // On an exception closeConnectionSocket runs twice, once in the catch and once
                // here; each close is caught separately.
                closeConnectionSocket();
            }
        }

        private void processData() throws IOException, JSONException {
            // Each read is parsed as one complete JSON object, so a packet must arrive whole in a
            // single read of at most 1024 bytes. A split or merged packet raises JSONException and
            // ends the session.
            byte[] recvData = new byte[1024];
            while (true) {
                // read blocks until data arrives; -1 means the phone closed the link.
                int len = inputStream.read(recvData);
                HwLog.info(TAG, "read data len: " + len);
                // 对端关闭连接
                if (len < 0) {
                    return;
                }
                String recvDataString = new String(recvData, 0, len, StandardCharsets.UTF_8).trim();
                JSONObject jsonObject = new JSONObject(recvDataString);
                // A packet missing dataType or dataContent, or with a non-integer dataType, throws
                // JSONException and ends the session.
                int type = jsonObject.getInt("dataType");
                String content = jsonObject.getString("dataContent");
                // A type 1 packet with other content, or arriving with no registered CarListener,
                // is ignored, and the loop keeps reading.
                if (type == 1) {
                    if (TextUtils.equals(content, "showStartPage") && mCarListener != null) {
                        HwLog.info(TAG, "showStartPage");
                        mCarListener.onShowStartPage();
                        // 保存手机的蓝牙地址，供isSupportHiCar查询
                        HiCarSupportAdapter.getInstance().saveDeviceMac(connectionSocket.getRemoteDevice().getAddress());
                        // Leaving the loop ends the exchange, so the car side closes the socket
                        // after the start page is shown.
                        break;
                    }
                } else if (type == 2) {
                    // 回复sdk版本号和modelId
                    BtData sendData = new BtData(2,
                            getVersion() + "," + mCarConfig.getModelId());
                    // The reply content is getVersion(), a comma, then the model id, encoded as
                    // UTF-8 JSON.
                    byte[] sendDataStream = sendData.toJsonString().getBytes(StandardCharsets.UTF_8);
                    outputStream.write(sendDataStream);
                    outputStream.flush();
                } else {
                    HwLog.warn(TAG, "error dataType");
                }
            }
        }

        /**
         * Each resource is closed in its own try, so a failing close does not skip the rest. The
         * fields are not cleared, so a second call closes the same objects again.
         */
        private void closeConnectionSocket() {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    HwLog.error(TAG, "close input stream ioException");
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException exception) {
                    HwLog.error(TAG, "close output stream ioException");
                }
            }

            if (connectionSocket != null) {
                try {
                    connectionSocket.close();
                } catch (IOException exception) {
                    HwLog.error(TAG, "close socket ioException");
                }
            }

            if (btServerSocket != null) {
                try {
                    btServerSocket.close();
                } catch (IOException ioException) {
                    HwLog.error(TAG, "close btServerSocket ioException");
                }
            }
        }
    }

    /**
     * 车机配置检查，检查modelId、mac地址和硬件信息
     *
     * @param config 车机配置
     * @return 检查结果，0为成功
     */
    private static int checkConfig(CarConfig config) {
        // Checks run in the order model id, BR MAC, hardware info, and every failure returns the
        // same -2, so callers cannot tell which one failed.
        if (config == null) {
            HwLog.error(TAG, "car config is null");
            return -2;
        }
        if (!DeviceId.isModeIdValid(config.getModelId())) {
            HwLog.error(TAG, "ModelId invalid");
            return -2;
        }
        if (!DeviceId.isBrMacValid(config.getBrMac())) {
            HwLog.error(TAG, "mac address invalid");
            return -2;
        }
        if (config.getHardwareInfo() == null) {
            HwLog.error(TAG, "hardware info invalid");
            return -2;
        }
        return 0;
    }

    /**
     * Static nested class, so mContext below is its own field and mCarConfig is the outer static
     * set by init.
     */
    private static class InitHiCarThread extends Thread {
        private Context mContext;
        private HiCarInitCallbackTransport mInitCallback;
        private ResultListener mResultListener;

        InitHiCarThread(Context context, HiCarInitCallbackTransport initCallBack) {
            super.setName("InitHiCarThread");
            mContext = context;
            mInitCallback = initCallBack;
        }

        @Override
        public void run() {
            HwLog.info(TAG, "Init hiCar start");
            // A fresh latch per run, so a result from an earlier init cannot satisfy this wait.
            mResultListener = getResultListener();
            DmsdpAdapter.getInstance().initDmsdpService(mContext, mResultListener, mInitCallback);

            // Returns when the service reports or after 30 s; a timeout leaves getExecutionResult
            // false and takes the failure branch.
            mResultListener.waitingNotify(MAX_WAIT_TIME);
            if (mResultListener.getExecutionResult()) {
                HwLog.info(TAG, "bind DMSDPAdapter success");
                // The state must be INIT_SUCCESS before updateCarConfig, which returns -1
                // otherwise; the result of that update is not checked.
                mInitState = InitState.INIT_SUCCESS;
                HiCarAdapter hiCar = new HiCarAdapter();
                //在初始化sdk时，将CarConfig设置到服务端
                if (mCarConfig != null) {
                    hiCar.updateCarConfig(mCarConfig,true);
                } else {
                    HwLog.error(TAG,"mCarConfig is null when update config");
                }
                // The caller receives the instance only after the config has been pushed with
                // isInitSDK true.
                mInitCallback.onInitSuccess(hiCar);
            } else {
                HwLog.error(TAG, "bind DMSDPAdapter fail");
                // Resetting to NOT_INIT lets the client call init again, as the init contract
                // requires after a failure.
                mInitState = InitState.NOT_INIT;
                mInitCallback.onInitFail(-1);
            }
        }
    }

    /**
     * Wraps the client callback so that a binder death also resets the init state, letting init
     * run again.
     */
    static class HiCarInitCallbackTransport {
        HiCarInitCallback mInitCallback;

        HiCarInitCallbackTransport(HiCarInitCallback callback) {
            mInitCallback = callback;
        }

        void onInitSuccess(HiCarAdapter adapter) {
            mInitCallback.onInitSuccess(adapter);
        }

        void onInitFail(int errCode) {
            mInitCallback.onInitFail(errCode);
        }

        void onBinderDied() {
            mInitCallback.onBinderDied();
            // Runs after the client callback, so init called from inside onBinderDied still sees
            // the old state and is refused.
            resetInitStatus();
        }
    }

    /**
     * Forwards each call unchanged to the wrapped listener, returning its results; a null listener
     * throws NullPointerException on the first call.
     */
    class CarListenerTransport {
        CarListener mCarListener;

        CarListenerTransport(CarListener carListener) {
            mCarListener = carListener;
        }

        void onDeviceChange(String deviceId, int eventType, int errorCode) {
            mCarListener.onDeviceChange(deviceId, eventType, errorCode);
        }

        void onDeviceServiceChange(String serviceId, int state) {
            mCarListener.onDeviceServiceChange(serviceId, state);
        }

        void onDataReceive(String deviceId, int dataType, byte[] data) {
            mCarListener.onDataReceive(deviceId, dataType, data);
        }

        void onPinCode(String pinCode) {
            mCarListener.onPinCode(pinCode);
        }

        long getSecureFileSize(String fileName) {
            return mCarListener.getSecureFileSize(fileName);
        }

        byte[] readSecureFile(String fileName) {
            return mCarListener.readSecureFile(fileName);
        }

        boolean writeSecureFile(String filepath, byte[] data) {
            return mCarListener.writeSecureFile(filepath, data);
        }

        boolean removeSecureFile(String filepath) {
            return mCarListener.removeSecureFile(filepath);
        }
    }

    /**
     * The single gate used by the instance API and by InitHiCarThread's config push.
     */
    private static boolean isInitSuccess() {
        return mInitState == InitState.INIT_SUCCESS;
    }

    /**
     * Package-visible so the callback wrapper can reset on binder death; it leaves mCarConfig,
     * mContext and the audio listeners as they are.
     */
    static void resetInitStatus() {
        mInitState = InitState.NOT_INIT;
        mCarListener = null;
    }
}
