/*
 * Connects the app to the car-side CarAdapter and keeps the connection, projection, advertising
 * and reconnect state that those calls depend on. initDmsdpService gets the adapter
 * asynchronously; until onAdapterGet runs, and again after releaseAdapter or a binder death,
 * methods that need the adapter return -2 or return early. SDK device and service events pass
 * through onDeviceChanged and onServiceChange, which update the shared static state first and then
 * notify the CarListener, so registerDmsdpListener must be called for events to reach the app.
 * CarConfig values become DeviceInfo properties in convertDeviceInfo and are pushed with
 * setDeviceInfo, while reconnect and advertising timeouts run as messages on a private
 * HandlerThread. reportData sends call results only after a CarConfig has been stored.
 */
package com.huawei.hicarsdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.alibaba.fastjson.JSON;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPCarAudioCustomListener;
import com.huawei.dmsdpsdk.DMSDPCarAudioListener;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.camera.CameraCustomDefine;
import com.huawei.dmsdpsdk.devicevirtualization.AudioCapabilities;
import com.huawei.dmsdpsdk.devicevirtualization.AudioProfile;
import com.huawei.dmsdpsdk.hicar.CarAdapter;
import com.huawei.hicarsdk.hiview.HwLog;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datasocket.SocketDataChannel;
import com.huawei.managementsdk.fileshare.FileShareManager;
import com.huawei.managementsdk.launcher.AppTransManager;
import com.huawei.managementsdk.launcher.ICarDataSendExecutor;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reached only through getInstance. Most of its state is static, and getInstance, onBinderDied,
 * registerDmsdpListener and updateDeviceInfo lock on DmsdpAdapter.class.
 */
class DmsdpAdapter {
    private static final String TAG = "DmsdpAdapter";

    /**
     * Frame index that getCurrentMethodName reads so that reportData gets the name of the method
     * that asked for it.
     */
    private static final int STACK_TRACE_INDEX = 3;

    /**
     * 重连的次数
     */
    private static final int MAX_RECONNECT_TIMES = 3;

    /**
     * 开始广播
     */
    private static final int START_ADV = 2000;

    /**
     * 结束广播
     */
    private static final int STOP_ADV = 2001;

    /**
     * 无效的power value。当不设置广播功率时传递该值。
     */
    private static final int ADV_POWER_INVALID = -1000;

    /**
     * 重连超时
     */
    private static final int MESSAGE_RECONNECT_TIMEOUT = 2;

    /**
     * 广播超时
     */
    private static final int MESSAGE_ADV_TIMEOUT = 3;

    /**
     * 重连
     */
    private static final int MESSAGE_RECONNECT_DEVICE = 4;


    /**
     * 重连超时时间
     */
    private static final int RECONNECT_TIMEOUT = 12000;


    /**
     * 广播超时时间
     */
    private static final int ADV_TIMEOUT = 120000;


    private static final float INCH_MM = 25.4f;

    /**
     * 单位所扩大的平方
     */
    private static final int SQUARE = 2;

    private static final int DEFAULT_CONTENT_TYPE = -1;

    private static final int SCREEN_FAIL = -1;

    private static final int PHYSICS_FAIL = -1;

    /**
     * 保留精度
     */
    private static final int BIG_DECIMAL_DIGITS = 3;

    /**
     * 包名前缀
     */
    private static final String PACKAGE_NAME_HICAR = "hicarsdk_";

    /**
     * 服务名
     */
    private static final String SERVICE_NAME_HICAR = "com.huawei.hicarsdk";

    /**
     * 包名
     */
    private static final String PARAM_NAME_PACKAGE = "package";

    /**
     * 服务名
     */
    private static final String PARAM_NAME_SERVICE = "service";

    /**
     * 版本名
     */
    private static final String PARAM_NAME_VERSION = "version";

    /**
     * 接口名
     */
    private static final String PARAM_NAME_API_NAME = "apiName";

    /**
     * 返回值
     */
    private static final String PARAM_NAME_RESULT = "result";

    /**
     * 更新车信息
     */
    private static final String UPDATE_CAR_CONFIG = "updateCarConfig";

    /**
     * 车机多音频通路能力对应的key
     */
    private static final String MULT_AUDIO_BUS_CAP = "MultiAudioBusCap";

    /**
     * 多音频通路策略对应的key
     */
    private static final String MULT_AUDIO_BUS_POLICY = "MultiAudioBusPolicy";

    /**
     * 默认音频格式
     */
    private static final String DEFAULT_AUDIO_FORMAT = "default_audio_format";

    /**
     * 连接类型
     */
    private static final String CONNECT_TYPE = "CONNECT_TYPE";

    /**
     * Service id of the type-8 projection service that deviceConnect builds for each connected
     * device.
     */
    private static final String DISPLAY_SERVICE_ID = "display1";

    /**
     * Value written under MultiAudioBusPolicy by setMultiAudioPolicy; passed through as is.
     */
    private static final String DEFAULT_MULTI_AUDIO_BUS_POLICY = "8:4096:1";

    /**
     * Written under MultiAudioBusCap by setMultiAudioPolicy to declare the multi-bus audio
     * ability.
     */
    private static final String DEFAULT_MULTI_AUDIO_BUS_CAP = "true";

    /**
     * Created lazily by getInstance under the class lock and never replaced afterwards.
     */
    private static DmsdpAdapter mDmsdpAdapter = null;

    /**
     * Set by event 101 and cleared by event 102. It is the target of executeSendCarData and
     * disconnect, and it supplies the device key for socket data.
     */
    private static DMSDPDevice mConnectedDevice;

    /**
     * Built in deviceConnect and set to null on disconnect, releaseAdapter and binder death. While
     * it is null the projection calls send nothing to the SDK.
     */
    private static DMSDPDeviceService mProjectionService;

    /**
     * App listener that receives device, service and data events. While it is null, events are
     * only logged and stopReconnect reports no outcome.
     */
    private static CarListener mCarListener;

    /**
     * Filled asynchronously by onAdapterGet. It is null before that and after releaseAdapter or
     * onBinderDied, which is why so many methods begin with a null check.
     */
    private static CarAdapter mCarAdapter;

    private static DMSDPListener mDmsdpListener;

    private static CarAudioListener mCarAudioListener;

    private static DMSDPCarAudioListener mDmsdpCarAudioListener;

    private static CarAudioCustomListener mCarAudioCustomListener;

    private static DMSDPCarAudioCustomListener mDmsdpCarAudioCustomListener;

    /**
     * Last config passed to updateDeviceInfo or setCarConfig. reportData and setMultiAudioPolicy
     * do nothing while it is null.
     */
    private static CarConfig mCarConfig;

    /**
     * True between events 101 and 102. releaseAdapter and binder death also clear it. While it is
     * true, convertDeviceInfo refuses to change mIsSupportUsb.
     */
    private static boolean mIsConnected = false;

    /**
     * Set by event 106 and cleared by event 107, by the 120 s advertising timeout and when a
     * device connects.
     */
    private static boolean mIsAdvertising = false;

    /**
     * True from startReconnect until the reconnect either times out, fails or ends in a connect.
     */
    private static boolean mIsReconnecting = false;

    /**
     * Makes registerNearby connect only once. releaseAdapter and binder death clear it, so the
     * next call connects again.
     */
    private static boolean mIsNearbyRegistered = false;

    /**
     * Copied from CarConfig only while no device is connected. When true, connect, disconnect and
     * the reconnect steps switch property 5007 between false and true.
     */
    private static boolean mIsSupportUsb = false;

    /**
     * Copied from CarConfig in updateDeviceInfo and only read back by isSupportReconnect.
     */
    private static boolean mIsSupportReconnect = false;

    /**
     * Four projection flags of which the set* helpers keep exactly one true: starting, playing,
     * paused or none.
     */
    private static boolean mIsProjectionStarting = false;

    private static boolean mIsProjectionPlaying = false;

    private static boolean mIsProjectionPaused = false;

    private static boolean mIsProjectionNone = true;

    /**
     * Channel type read from the CONNECT_TYPE argument of event 101, or -1 when nothing is
     * connected. Only type 4 qualifies for automatic reconnect after an abnormal disconnect.
     */
    private int mConnectedType = -1;

    /**
     * Zero unless an automatic reconnect run is active. handleDeviceChangeEvent resets it on every
     * device event and holds back the event from the listener while it is non-zero.
     */
    private int mReconnectTimes = 0;

    /**
     * Bluetooth MAC of the device that dropped abnormally. MESSAGE_RECONNECT_DEVICE retries use
     * it.
     */
    private String mDeviceMac = null;

    /**
     * Device key saved at the abnormal disconnect, so the 102 that is reported after the last
     * failed retry names the right device.
     */
    private String mDisconnectDeviceId = null;

    /**
     * Listener given to the SDK for data type 1 on each connect; set to null again in
     * unRegisterDmsdpListener.
     */
    private DataListener mDataListener;

    /**
     * Started in the constructor. Its looper runs every timeout and retry message, so that work
     * does not run on the caller's thread.
     */
    private final HandlerThread mMessageThread;

    /**
     * Kept from initDmsdpService so that device events 121 and 122 can also reach onBinderDied.
     */
    private HiCarAdapter.HiCarInitCallbackTransport mInitCallback = null;

    private Handler mHandler;

    /**
     * Created on first use for every data type except DATA_TYPE_REQUEST_APP_INFO, then reused.
     */
    private ICarDataSendExecutor mCarDataSendExecutor;

    /**
     * Registered with SocketDataChannel on event 101 and unregistered on 102. String payloads are
     * handed to the listener as UTF-8 bytes, keyed by the connected device.
     */
    private SocketDataChannel.DataListener mSocketDataListener = new SocketDataChannel.DataListener() {
        @Override
        public String getCurrentName() {
            return DmsdpAdapter.this.getClass().getName();
        }

        @Override
        public void onDataReceive(int dataType, String data) {
            // A type of zero or less, or a null or empty string, is dropped before any listener is
            // called.
            if (dataType <= 0 || TextUtils.isEmpty(data)) {
                HwLog.warn(TAG, "invalid data");
                return;
            }
            if (mCarListener == null || mConnectedDevice == null) {
                HwLog.warn(TAG, "car listener or connected device is null");
                return;
            }
            // Goes through DeviceIdManager so the app sees the same device key that it gets with
            // device events.
            String key = DeviceIdManager.getDeviceIdKey(mConnectedDevice.getDeviceId());
            mCarListener.onDataReceive(key, dataType, data.getBytes(StandardCharsets.UTF_8));
        }
    };

    /**
     * Returns a new wrapper on each call. Null payloads are logged and never reach dataReceive.
     */
    private DataListener getDataListener() {
        return new DataListener() {
            @Override
            public void onDataReceive(DMSDPDevice device, int type, byte[] data) {
                if (data == null) {
                    HwLog.info(TAG, "data type: " + type + ", data: null");
                } else {
                    dataReceive(device, type, data);
                }
            }
        };
    }

    /**
     * Hands the bytes on unchanged to CarListener.onDataReceive with the DeviceIdManager key of
     * the sending device. Type 1 is only logged differently, as a hot word.
     */
    private void dataReceive(DMSDPDevice device, int type, byte[] data) {
        try {
            new String(data, "UTF-8");
            if (type == 1) {
                HwLog.info(TAG, "onDataReceive type: hotWord");
            } else {
                HwLog.info(TAG, "onDataReceive data type: " + type);
            }

            // Without a registered CarListener the data is logged and dropped.
            if (mCarListener == null) {
                HwLog.error(TAG, "mCarListener is null when onDataReceive");
                return;
            }

            if (device != null) {
                String key = DeviceIdManager.getDeviceIdKey(device.getDeviceId());
                mCarListener.onDataReceive(key, type, data);
            } else {
                HwLog.error(TAG, "device is null when onDataReceive");
            }
        } catch (UnsupportedEncodingException e) {
            HwLog.info(TAG, "It does't support this encode charset");
        }
    }

    /**
     * The class lock guards creation, so concurrent first calls still share one instance.
     */
    public static DmsdpAdapter getInstance() {
        synchronized (DmsdpAdapter.class) {
            if (mDmsdpAdapter == null) {
                mDmsdpAdapter = new DmsdpAdapter();
            }
            return mDmsdpAdapter;
        }
    }

    /**
     * Private so the single instance from getInstance owns the thread and the handler. The handler
     * is bound to the new thread's looper, so MessageCallback runs there.
     */
    private DmsdpAdapter() {
        mMessageThread = new HandlerThread("DmsdpMessageThread");
        mMessageThread.start();
        mHandler = new Handler(mMessageThread.getLooper(), new MessageCallback());
    }

    /**
     * Handles three delayed or queued messages: the reconnect timeout ends the current attempt
     * through stopReconnect(false), which may queue the next retry; the advertising timeout clears
     * the advertising flag and reports event 124 with no device; the retry message restarts
     * reconnection with the saved MAC as a non-manual attempt.
     */
    private final class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            HwLog.info(TAG, String.format(Locale.ENGLISH, "handleMessage what=%d arg1=%d arg2=%d", msg.what, msg.arg1, msg.arg2));
            switch (msg.what) {
                case MESSAGE_RECONNECT_TIMEOUT: {
                    HwLog.info(TAG, "set reconnecting false");
                    stopReconnect(false);
                    break;
                }
                case MESSAGE_ADV_TIMEOUT: {
                    HwLog.info(TAG, "set adv state false");
                    setAdvertising(false);
                    if (mCarListener != null) {
                        mCarListener.onDeviceChange(null, 124, 0);
                    } else {
                        HwLog.error(TAG, "mCarListener is null when start adv");
                    }
                    break;
                }
                case MESSAGE_RECONNECT_DEVICE: {
                    startReconnect(mDeviceMac, false);
                    break;
                }
                default: {
                    HwLog.info(TAG, "mHandler.handleMessage unknown msg " + msg.what);
                    break;
                }
            }
            // Returns true for every message, unknown ones included, so the Handler does no
            // further handling.
            return true;
        }
    }

    private void sendMessage(int what, Object obj, int arg1) {
        Message msg = mHandler.obtainMessage(what, obj);
        msg.arg1 = arg1;
        if (!mHandler.sendMessage(msg)) {
            HwLog.info(TAG, "sendMessage fail with msg=" + msg.toString());
        }
    }

    /**
     * Keeps the local projection flags in step with service events. 205 resets the state only for
     * a type-8 service while a projection service exists and is first echoed back to the adapter;
     * 207 marks playing; 208 marks none. Other codes change nothing.
     */
    private void deviceServiceChangeHandler(DMSDPDeviceService deviceService, int eventCode, Map<String, Object> arg) {
        switch (eventCode) {
            case 205: {
                if (deviceService.getServiceType() == 8) {
                    HwLog.info(TAG, "Projection stop");
                    if (mProjectionService != null) {
                        mCarAdapter.updateDeviceService(deviceService, 205);
                        setNotProjection();
                    }
                }
                break;
            }
            case 207: {
                setProjectionPlaying();
                break;
            }
            case 208: {
                setNotProjection();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Refuses a start while a start is pending or the projection is playing; the paused and none
     * states let the start go through.
     */
    private boolean isIgnoreErrorStateStartProjection() {
        if (mIsProjectionStarting) {
            HwLog.warn(TAG, "the state is projection starting,ignore start projection");
            return true;
        }
        if (mIsProjectionPlaying) {
            HwLog.warn(TAG, "the state is projection playing,ignore start projection");
            return true;
        }
        return false;
    }

    /**
     * Refuses a pause while a start is pending or the projection is already paused.
     */
    private boolean isIgnoreErrorStatePausedProjection() {
        if (mIsProjectionStarting) {
            HwLog.warn(TAG, "the state is projection starting,ignore stop projection");
            return true;
        }
        if (mIsProjectionPaused) {
            HwLog.warn(TAG, "the state is projection paused,ignore stop projection");
            return true;
        }
        return false;
    }

    /**
     * Each of these four setters writes all four flags, which keeps exactly one state true.
     */
    private void setProjectionStarting() {
        mIsProjectionPaused = false;
        mIsProjectionStarting = true;
        mIsProjectionPlaying = false;
        mIsProjectionNone = false;
    }

    private void setProjectionPlaying() {
        mIsProjectionPaused = false;
        mIsProjectionStarting = false;
        mIsProjectionPlaying = true;
        mIsProjectionNone = false;
    }

    private void setProjectionPaused() {
        mIsProjectionPaused = true;
        mIsProjectionStarting = false;
        mIsProjectionPlaying = false;
        mIsProjectionNone = false;
    }

    private void setNotProjection() {
        mIsProjectionPaused = false;
        mIsProjectionStarting = false;
        mIsProjectionPlaying = false;
        mIsProjectionNone = true;
    }

    /**
     * The result comes asynchronously: the listener hears true once onAdapterGet supplies a
     * non-null adapter. The callback is stored for events 121 and 122 and is also called directly
     * from onBinderDied.
     */
    public void initDmsdpService(Context context, ResultListener listener,
            HiCarAdapter.HiCarInitCallbackTransport callback) {
        mInitCallback = callback;
        CarAdapter.createInstance(context, new CarAdapter.CarAdapterCallback() {
            @Override
            public void onAdapterGet(CarAdapter adapter) {
                mCarAdapter = adapter;
                HwLog.info(TAG, "init DMSDPService done");
                if (listener != null) {
                    listener.onExecutionResult(mCarAdapter != null);
                }
            }

            @Override
            public void onBinderDied() {
                // Takes the class lock used by getInstance and registerDmsdpListener while it
                // clears the adapter and every connection flag, so those calls see either the old
                // state or the cleared one.
                synchronized (DmsdpAdapter.class) {
                    HwLog.info(TAG, "onBinderDied");
                    mCarAdapter = null;
                    mIsAdvertising = false;
                    mIsNearbyRegistered = false;
                    mIsReconnecting = false;
                    mIsConnected = false;
                    mProjectionService = null;
                    // Clears the running flag that deviceConnect sets, since no device session
                    // survives the binder.
                    CarAuthentication.getInstance().setIsShowRunning(false);
                    mConnectedType = -1;
                    callback.onBinderDied();
                }
            }
        });
    }

    /**
     * Called from deviceConnect for each new device. It replaces mDataListener and registers it
     * for data type 1, or returns -2 when there is no adapter.
     */
    private int registerDmsdpDataListener(DMSDPDevice device) {
        HwLog.info(TAG, "start register data listener");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "registerDmsdpDataListener CarAdapter is null");
            return -2;
        }
        mDataListener = getDataListener();
        return mCarAdapter.registerDataListener(device, 1, mDataListener);
    }

    /**
     * 通知底层车机设备信息
     *
     * @param deviceInfo 车机设备信息
     * @return 通知底层车信息结果
     */
    public int setDeviceInfo(DeviceInfo deviceInfo) {
        HwLog.info(TAG, "setDeviceInfo");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "setDeviceInfo CarAdapter is null");
            return -2;
        }
        return mCarAdapter.setDeviceInfo(deviceInfo);
    }

    /**
     * 向手机侧发送keyEvent
     *
     * @param keyCode 消息码
     * @param type    消息类型
     * @return 发送keyEvent结果
     */
    public int sendKeyEvent(int keyCode, int type) {
        // Goes straight to the adapter and reports the result under this method's name.
        HwLog.info(TAG, "sendKeyEvent");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "sendKeyEvent CarAdapter is null");
            return -2;
        }
        int result = mCarAdapter.sendKeyEvent(keyCode, type);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * 发送hotWord
     *
     * @param hotWord 语音唤醒词
     * @return 发送hotWord结果
     */
    public int sendHotWord(String hotWord) {
        HwLog.info(TAG, "sendHotWord");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "sendHotWord CarAdapter is null");
            return -2;
        }
        int result = mCarAdapter.sendHotWord(hotWord);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * 发送车机数据
     *
     * @param dataType 数据类型
     * @param data     数据
     * @return 发送车机数据结果
     */
    public int sendCarData(int dataType, byte[] data) {
        // The executor is picked by data type and its result is reported under "sendCarData". -2
        // means no executor was found.
        ICarDataSendExecutor carDataSendExecutor = selectDataSendExecutorByDataType(dataType);
        if (carDataSendExecutor == null) {
            HwLog.warn(TAG, "sendCarData carDataSendExecutor is null");
            return -2;
        }

        int result = carDataSendExecutor.sendCarData(dataType, data);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * 具体的执行发送车机数据
     *
     * @param dataType 数据类型
     * @param data     数据
     * @return 具体发送车机数据结果
     */
    protected int executeSendCarData(int dataType, byte[] data) {
        // Needs both the adapter and a connected device with a non-empty id, and returns -2
        // otherwise.
        HwLog.info(TAG, "executeSendCarData dataType = " + dataType);
        if (mCarAdapter == null) {
            HwLog.error(TAG, "executeSendCarData CarAdapter is null");
            return -2;
        }

        if (mConnectedDevice == null || mConnectedDevice.getDeviceId() == null
                || mConnectedDevice.getDeviceId().isEmpty()) {
            HwLog.error(TAG, "executeSendCarData device or deviceId is null");
            return -2;
        }

        return mCarAdapter.sendData(mConnectedDevice, dataType, data);
    }

    /**
     * 开始投屏
     *
     * @return 开始投屏结果
     */
    public int startProjection() {
        // Returns -2 without an adapter and -53 when the state forbids a start. Without a
        // projection service it logs, sends nothing and returns 0.
        if (mCarAdapter == null) {
            HwLog.error(TAG, "start projection CarAdapter is null");
            return -2;
        }
        if (isIgnoreErrorStateStartProjection()) {
            return -53;
        }
        int result = 0;
        if (mProjectionService != null) {
            HwLog.info(TAG, "start projection");
            // On success the state only moves to starting; the move to playing waits for service
            // event 207 in deviceServiceChangeHandler.
            result = mCarAdapter.updateDeviceService(mProjectionService, 204);
            if (result == 0) {
                HwLog.info(TAG, "start projection success");
                setProjectionStarting();
            }
            reportData(getCurrentMethodName(), result);
        } else {
            HwLog.error(TAG, "start projection ProjectionService is null");
        }
        return result;
    }

    /**
     * 结束投屏
     *
     * @return 结束投屏结果
     */
    public int stopProjection() {
        // Returns -53 when no projection is active. Otherwise it sends 205, sets the state to none
        // at once and returns 0 whatever the adapter returns.
        if (mCarAdapter == null) {
            HwLog.error(TAG, "stop projection CarAdapter is null");
            return -2;
        }
        if (mIsProjectionNone) {
            HwLog.error(TAG, "start projection is not allowed because not projecting now");
            return -53;
        }
        if (mProjectionService != null) {
            mCarAdapter.updateDeviceService(mProjectionService, 205);
            setNotProjection();
        } else {
            HwLog.error(TAG, "stop projection ProjectionService is null");
        }
        return 0;
    }

    /**
     * 暂停投屏
     *
     * @return 暂停投屏结果
     */
    public int pauseProjection() {
        // Code 202 is sent to the adapter, and the state becomes paused only when the adapter
        // returns 0.
        if (mCarAdapter == null) {
            HwLog.error(TAG, "pause projection CarAdapter is null");
            return -2;
        }
        if (isIgnoreErrorStatePausedProjection()) {
            return -53;
        }
        int result = 0;
        if (mProjectionService != null) {
            result = mCarAdapter.updateDeviceService(mProjectionService, 202);
            if (result == 0) {
                HwLog.info(TAG, "pause projection success");
                setProjectionPaused();
            }
            reportData(getCurrentMethodName(), result);
        } else {
            HwLog.error(TAG, "pause projection ProjectionService is null");
        }
        return result;
    }

    /**
     * 开始重连
     *
     * @param mac               手机侧的mac
     * @param isManualReconnect 是否手动重连
     * @return 开始重连结果
     */
    public int startReconnect(String mac, boolean isManualReconnect) {
        // The order matters: with USB support, property 5007 is first set to false; the
        // reconnecting flag is set before the peer connect begins. On success a 12 s timeout is
        // scheduled; deviceConnect cancels it on connect, otherwise MessageCallback calls
        // stopReconnect(false). If the connect cannot start, stopReconnect(false) runs at once and
        // -1 is returned.
        if (mCarAdapter == null) {
            HwLog.error(TAG, "start reconnect CarAdapter is null");
            return -2;
        }
        HwLog.info(TAG, "start reconnecting");
        if (mIsSupportUsb) {
            HwLog.info(TAG, "start reconnect then disable usb");
            DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
            deviceInfo.setDeviceType(4);
            deviceInfo.addProperties(2003, DeviceId.getModeId());
            deviceInfo.addProperties(5007, false);
            setDeviceInfo(deviceInfo);
        }
        setReconnecting(true);
        boolean isSuccess = CarAuthentication.getInstance().startConnectTrustPeerDevice(mac, isManualReconnect);
        if (!isSuccess) {
            // message and reconnecting state is removed
            stopReconnect(false);
            return -1;
        }

        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_RECONNECT_TIMEOUT), RECONNECT_TIMEOUT);
        reportData(getCurrentMethodName(), 0);
        return 0;
    }

    /**
     * 停止重连
     *
     * @param connectSuccess 是否连接成功
     */
    public void stopReconnect(boolean connectSuccess) {
        // With USB support, property 5007 is set back to true each time. State cleanup and retries
        // happen only when connectSuccess is false and a CarListener is registered.
        HwLog.info(TAG, "stop reconnecting");
        if (mIsSupportUsb) {
            HwLog.info(TAG, "stop reconnect then enable usb");
            DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
            deviceInfo.setDeviceType(4);
            deviceInfo.addProperties(2003, DeviceId.getModeId());
            deviceInfo.addProperties(5007, true);
            setDeviceInfo(deviceInfo);
        }
        if (!connectSuccess && mCarListener != null) {
            setReconnecting(false);
            mHandler.removeMessages(MESSAGE_RECONNECT_TIMEOUT);
            // Worked count: after an abnormal disconnect the count starts at 1. A timeout at 1
            // raises it to 2 and retries, and a timeout at 2 raises it to 3 and retries. A timeout
            // at 3 sends the listener event 102 with type 1 and resets the count to 0 (and the
            // connection type to -1, as a reported 102 does in handleDeviceChangeEvent), so there
            // are three attempts in all. A manual reconnect runs with count 0 and ends in event
            // 103 on failure. A null MAC at count 1 or 2 also ends in 103.
            if (mReconnectTimes > 0 && mReconnectTimes < MAX_RECONNECT_TIMES && mDeviceMac != null) {
                mReconnectTimes++;
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RECONNECT_DEVICE));
            } else if (mReconnectTimes == MAX_RECONNECT_TIMES) {
                mConnectedType = -1;
                mCarListener.onDeviceChange(mDisconnectDeviceId, 102, 1);
                mReconnectTimes = 0;
            } else {
                mCarListener.onDeviceChange(null, 103, 0);
            }
        }
    }

    /**
     * 开始监听广播
     */
    public void startAdvMonitor() {
        // Removing before sending restarts the 120 s window from the latest call instead of
        // stacking timeouts.
        if (mHandler != null) {
            HwLog.info(TAG, "start adv monitor");
            mHandler.removeMessages(MESSAGE_ADV_TIMEOUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_ADV_TIMEOUT), ADV_TIMEOUT);
        }
    }

    /**
     * 停止监听广播
     */
    public void stopAdvMonitor() {
        // Cancels the pending advertising timeout so MessageCallback does not report event 124.
        if (mHandler != null) {
            HwLog.info(TAG, "stop adv monitor");
            mHandler.removeMessages(MESSAGE_ADV_TIMEOUT);
        }
    }

    /**
     * 获取当前版本号
     *
     * @return 当前版本号
     */
    public String getVersion() {
        // Returns an empty string when there is no context, no resources or no versionName
        // resource; reportData sends that value as the version.
        try {
            Context context = Util.getContext();
            if (context == null) {
                return "";
            }
            Resources resources = context.getResources();
            if (resources == null) {
                return "";
            }
            return resources.getString(R.string.versionName);
        } catch (Resources.NotFoundException e) {
            HwLog.error(TAG, " get app version name fail");
            return "";
        }
    }

    /**
     * 注册车机监听
     *
     * @param carListener 车机监听
     * @return 注册车机监听结果
     */
    public int registerDmsdpListener(CarListener carListener) {
        // Under the class lock it replaces any earlier CarListener and registers a new SDK
        // listener. It returns -2 for a missing adapter or a null argument.
        HwLog.info(TAG, "start register DMSDPListener");
        synchronized (DmsdpAdapter.class) {
            if (mCarAdapter == null) {
                HwLog.error(TAG, "CarAdapter is null when registerDmsdpListener ");
                return -2;
            }
            if (carListener == null) {
                HwLog.error(TAG, "listener is null when registerDmsdpListener ");
                return -2;
            }
            mCarListener = carListener;
            mDmsdpListener = getDmsdpListener();
            return mCarAdapter.registerDMSDPListener(mDmsdpListener);
        }
    }

    /**
     * 注销车机监听
     *
     * @param carListener 车机监听
     */
    public void unRegisterDmsdpListener(CarListener carListener) {
        // The argument is not used. Because mCarListener is cleared before the device is
        // disconnected, events raised by the disconnect are only logged. After that, 205 goes to
        // any projection service and the type-1 data listener is unregistered.
        HwLog.info(TAG, "start unregister DMSDPListener");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "CarAdapter is null when unregister DmsdpListener ");
            return;
        }
        mCarAdapter.unRegisterDMSDPListener(mDmsdpListener);
        mCarListener = null;
        if (mConnectedDevice != null) {
            mCarAdapter.disconnectDevice(mConnectedType, mConnectedDevice);
        }
        if (mProjectionService != null) {
            mCarAdapter.updateDeviceService(mProjectionService, 205);
        }
        mCarAdapter.unRegisterDataListener(mConnectedDevice, 1);
        mDataListener = null;
    }

    /**
     * 注册车机muix通信监听
     *
     * @param carAudioListener 车机muix通信监听
     * @return 注册车机muix通信监听结果
     */
    public int registerDmsdpCarAudioListener(CarAudioListener carAudioListener) {
        // Stores the app listener, then registers a new SDK wrapper that calls it for audio
        // attributes and recording status.
        HwLog.info(TAG, "start register DmsdpCarAudioListener");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "CarAdapter is null when registerDmsdpCarAudioListener ");
            return -2;
        }
        if (carAudioListener == null) {
            HwLog.error(TAG, "listener is null when registerDmsdpCarAudioListener ");
            return -2;
        }
        mCarAudioListener = carAudioListener;
        mDmsdpCarAudioListener = getDmsdpCarAudioListener();
        return mCarAdapter.registerDmsdpCarAudioListener(mDmsdpCarAudioListener);
    }

    /**
     * 注册车机麦克风采集监听
     *
     * @param carAudioCustomListener 车机麦克风采集监听
     * @return 注册车机麦克风采集监听结果
     */
    public int registerDmsdpCarAudioCustomListener(CarAudioCustomListener carAudioCustomListener) {
        // Stores the app listener and registers a wrapper whose record calls go straight to it.
        HwLog.info(TAG, "start register DmsdpCarAudioRecordListener");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "CarAdapter is null when registerDmsdpCarAudioRecordListener ");
            return -2;
        }
        if (carAudioCustomListener == null) {
            HwLog.error(TAG, "listener is null when registerDmsdpCarAudioRecordListener ");
            return -2;
        }
        mCarAudioCustomListener = carAudioCustomListener;
        mDmsdpCarAudioCustomListener = getDmsdpCarAudioCustomListener();
        return mCarAdapter.registerDmsdpCarAudioCustomListener(mDmsdpCarAudioCustomListener);
    }

    /**
     * 注销车机muix通信监听
     *
     * @param carAudioListener 车机muix通信监听
     */
    public void unRegisterDmsdpCarAudioListener(CarAudioListener carAudioListener) {
        HwLog.info(TAG, "start unregister DmsdpCarAudioListener");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "CarAdapter is null when unDmsdpRegisterCarAudioListener ");
            return;
        }
        // Once the app listener is null, the query helpers return null for attributes and 0 for
        // recording status.
        mCarAdapter.unRegisterDmsdpCarAudioListener(mDmsdpCarAudioListener);
        mCarAudioListener = null;
    }

    /**
     * 注销车机麦克风采集监听
     *
     * @param carAudioCustomListener 车机麦克风采集监听
     */
    public void unRegisterDmsdpCarAudioCustomListener(CarAudioCustomListener carAudioCustomListener) {
        HwLog.info(TAG, "start unregister DmsdpCarAudioRecordListener");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "CarAdapter is null when unDmsdpRegisterCarAudioRecordListener ");
            return;
        }
        mCarAdapter.unRegisterDmsdpCarAudioCusListener(mDmsdpCarAudioCustomListener);
        mCarAudioCustomListener = null;
    }

    /**
     * 开始广播
     *
     * @return 开始广播结果
     */
    public int startAdv() {
        // Sends START_ADV as a key event directly to the adapter, so only one report is made,
        // under "startAdv".
        HwLog.info(TAG, "start adv");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "start adv CarAdapter is null");
            return -2;
        }
        int result = mCarAdapter.sendKeyEvent(START_ADV, 0);
        reportData(getCurrentMethodName(), result);
        return 0;
    }

    /**
     * Does nothing without an adapter or a stored config. The package value is the prefix plus the
     * model id, so model id "M1" gives "hicarsdk_M1".
     */
    private void reportData(String methodName, int result) {
        if (mCarAdapter == null) {
            HwLog.error(TAG, "report data CarAdapter is null");
            return;
        }

        if (mCarConfig == null) {
            HwLog.error(TAG, "report data CarConfig is null");
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_NAME_PACKAGE, PACKAGE_NAME_HICAR + mCarConfig.getModelId());
        params.put(PARAM_NAME_VERSION, getVersion());
        params.put(PARAM_NAME_SERVICE, SERVICE_NAME_HICAR);
        params.put(PARAM_NAME_API_NAME, methodName);
        params.put(PARAM_NAME_RESULT, result);

        mCarAdapter.reportData(params);
    }

    /**
     * Frame 3 of the current thread's stack is taken as the caller. Called from sendKeyEvent it
     * yields "sendKeyEvent", which is why each public method calls it itself instead of through a
     * helper.
     */
    private String getCurrentMethodName() {

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        return stackTrace[STACK_TRACE_INDEX].getMethodName();

    }

    /**
     * 停止广播
     *
     * @return 停止广播结果
     */
    public int stopAdv() {
        HwLog.info(TAG, "stop ble adv");
        if (mCarAdapter == null) {
            HwLog.error(TAG, "stop adv CarAdapter is null");
            return -2;
        }
        // Goes through sendKeyEvent, which files its own report, so a stop produces a
        // "sendKeyEvent" report and then a "stopAdv" report.
        int result = sendKeyEvent(STOP_ADV, 0);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * 断开连接
     *
     * @return 断开连接的结果
     */
    public int disconnect() {
        // Uses the channel type recorded at connect time. It returns -1 when no device is
        // connected.
        if (mCarAdapter == null) {
            HwLog.error(TAG, "disconnect CarAdapter is null");
            return -2;
        }
        if (mConnectedDevice != null) {
            return mCarAdapter.disconnectDevice(mConnectedType, mConnectedDevice);
        }
        return -1;
    }

    /**
     * 通知底层车机设备信息
     *
     * @param carConfig 车机参数配置
     * @param isInit    是否初始化
     * @return 通知底层车信息结果
     */
    public int updateDeviceInfo(CarConfig carConfig, boolean isInit) {
        // Under the class lock, the config and reconnect flag are stored before conversion, so
        // reportData can use the new model id for the "updateCarConfig" report.
        synchronized (DmsdpAdapter.class) {
            mCarConfig = carConfig;
            mIsSupportReconnect = carConfig.isSupportReconnect();
            DeviceInfo deviceInfo = convertDeviceInfo(carConfig, isInit);
            if (deviceInfo == null) {
                return -2;
            }
            int ret = setDeviceInfo(deviceInfo);
            HwLog.warn(TAG, "updateDeviceInfo is deviceInfo.properties = " + deviceInfo.getProperties());
            reportData(UPDATE_CAR_CONFIG, ret);
            return ret;
        }
    }

    /**
     * 设置默认的多音频通路策略，并声明车机具备多音频通路能力。
     */
    public void setMultiAudioPolicy() {
        // Builds DeviceInfo from the stored config with isInit false, so addAudioProperties leaves
        // key 2023 free. Key 2023 then carries the multi-bus policy and capability as JSON.
        if (mCarConfig == null) {
            HwLog.warn(TAG, "carConfig is null");
            return;
        }
        AudioCapabilities audioCapabilities = new AudioCapabilities();
        audioCapabilities.getExtendInfo().put(MULT_AUDIO_BUS_POLICY, DEFAULT_MULTI_AUDIO_BUS_POLICY);
        audioCapabilities.getExtendInfo().put(MULT_AUDIO_BUS_CAP, DEFAULT_MULTI_AUDIO_BUS_CAP);
        DeviceInfo deviceInfo = convertDeviceInfo(mCarConfig, false);
        deviceInfo.addProperties(2023, JSON.toJSONString(audioCapabilities));
        HwLog.info(TAG, "setMultiAudioPolicy device info properties = " + deviceInfo.getProperties());
        int ret = setDeviceInfo(deviceInfo);
        reportData(UPDATE_CAR_CONFIG, ret);
    }


    /**
     * 绑定Nearby
     *
     * @return 绑定Nearby的结果
     */
    public int registerNearby() {
        // Connects a device built from this unit's own id with type 4 only on the first successful
        // call. Later calls return 0 until releaseAdapter or binder death clears the flag; a
        // failed connect returns the adapter's code and can be retried.
        if (mCarAdapter == null) {
            HwLog.error(TAG, "bindNearbyAdapter CarAdapter is null");
            return -2;
        }
        if (!mIsNearbyRegistered) {
            DMSDPDevice connectDevice = new DMSDPDevice(DeviceId.getDeviceId(), 4);
            int connectResult =
                    mCarAdapter.connectDevice(4, connectDevice);
            if (connectResult == 0) {
                HwLog.info(TAG, "bind Nearby success");
                mIsNearbyRegistered = true;
                return 0;
            } else {
                HwLog.error(TAG, "bind Nearby fail");
                return connectResult;
            }
        } else {
            HwLog.info(TAG, "already bind Nearby");
            return 0;
        }
    }

    /**
     * 释放CarAdapter
     */
    public void releaseAdapter() {
        // Flags, projection state and service are reset and the adapter reference dropped before
        // the CarAdapter instance is released and the device id keys are cleared.
        mIsAdvertising = false;
        mIsNearbyRegistered = false;
        mIsReconnecting = false;
        mIsConnected = false;
        setNotProjection();
        mProjectionService = null;
        mConnectedType = -1;
        mCarAdapter = null;
        CarAdapter.releaseInstance();
        DeviceIdManager.clearMap();
    }

    public boolean isSupportReconnect() {
        return mIsSupportReconnect;
    }

    /**
     * True between device events 101 and 102.
     */
    public boolean isDeviceConnected() {
        return mIsConnected;
    }

    public boolean isAdvertising() {
        return mIsAdvertising;
    }

    /**
     * 设置是否正在广播
     *
     * @param isAdvertising 是否正在广播
     */
    public void setAdvertising(boolean isAdvertising) {
        mIsAdvertising = isAdvertising;
    }

    public boolean isReconnecting() {
        return mIsReconnecting;
    }

    /**
     * 设置是否正在重连
     *
     * @param isReconnecting 是否正在重连
     */
    public void setReconnecting(boolean isReconnecting) {
        mIsReconnecting = isReconnecting;
    }

    /**
     * Returns -1 when nothing is connected or after a reported disconnect.
     */
    public int getConnectionType() {
        return mConnectedType;
    }

    /**
     * 设置车机配置
     *
     * @param carConfig 车机配置
     */
    public void setCarConfig(CarConfig carConfig) {
        mCarConfig = carConfig;
    }

    protected CarConfig getCarConfig() {
        return mCarConfig;
    }

    /**
     * Calls the static DMSDPAdapter method directly, so no CarAdapter is needed.
     */
    int sendHiSightMotionEvent(MotionEvent event) {
        return DMSDPAdapter.sendHiSightMotionEvent(event);
    }

    int sendHiSightKeyEvent(KeyEvent event) {
        return DMSDPAdapter.sendHiSightKeyEvent(event);
    }

    /**
     * Every DeviceInfo carries this unit's id, type 4 and the mode id under 2003. Optional
     * properties are added only when the config sets them, so unset values are left out rather
     * than sent as defaults.
     */
    private DeviceInfo convertDeviceInfo(CarConfig carConfig, boolean isInit) {
        DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
        deviceInfo.setDeviceType(4);
        deviceInfo.addProperties(2003, DeviceId.getModeId());

        // A USB change is taken only while disconnected. For example, if the config says true, the
        // flag is false and a device is connected, the error is logged, the flag stays false and
        // 5007 is left out.
        if (mIsSupportUsb != carConfig.isSupportUsb()) {
            if (isDeviceConnected()) {
                HwLog.error(TAG, "usb state change is not allowed because car is connected");
            } else {
                mIsSupportUsb = carConfig.isSupportUsb();
                HwLog.info(TAG, "usb state change to " + mIsSupportUsb);
                deviceInfo.addProperties(5007, mIsSupportUsb);
            }
        }

        int advPower = carConfig.getAdvPower();
        // -1000 means no advertising power was set, so key 1033 is left out.
        if (advPower != ADV_POWER_INVALID) {
            HwLog.info(TAG, "add adv power:" + advPower);
            deviceInfo.addProperties(1033, advPower);
        }

        if (carConfig.isAllowMediaButton()) {
            HwLog.info(TAG, "set allow media button");
            deviceInfo.addProperties(5042, true);
        }

        if (carConfig.isIgnoreAndroidCamera()) {
            HwLog.info(TAG, "set ignore android camera flag true");
            deviceInfo.addProperties(5017, true);
        }

        CameraCustomDefine cameraCustomDefine = carConfig.getCameraCustomDefine();
        if (cameraCustomDefine != null) {
            HwLog.info(TAG, "add camera custom define");
            deviceInfo.addProperties(2015, JSON.toJSONString(cameraCustomDefine));
        }

        if (carConfig.getSupport5gChannels() != null) {
            deviceInfo.addProperties(2027, carConfig.getSupport5gChannels());
        }

        addAudioProperties(deviceInfo, carConfig, isInit);

        addVideoProperties(deviceInfo, carConfig);

        return deviceInfo;
    }

    private void addAudioProperties(DeviceInfo deviceInfo, CarConfig carConfig, boolean isInit) {
        if (isInit) {
            HwLog.info(TAG, "addAudioProperties is init,put default_audio_format");
            AudioCapabilities formatCapabilities = new AudioCapabilities();
            // The default format is reduced to two values: 0 gives "0" and any other value, such
            // as 2, gives "1".
            String audioFormat = (carConfig.getDefaultAudioFormat() == 0) ? String.valueOf(0) :
                    String.valueOf(1);
            formatCapabilities.getExtendInfo().put(DEFAULT_AUDIO_FORMAT, audioFormat);
            deviceInfo.addProperties(2023, JSON.toJSONString(formatCapabilities));
        }

        // Audio source mapping and mic profiles share one capabilities object; profiles are used
        // only when the list is non-empty.
        Map<String, String> config = carConfig.getAudioSourceConfig();
        AudioCapabilities capabilities = new AudioCapabilities();
        if (config != null) {
            HwLog.info(TAG, "config audioRecord new audioSource");
            capabilities.setExtendInfo(config);
        }

        List<AudioProfile> profiles = carConfig.getMicProfiles();
        if (profiles != null && profiles.size() != 0) {
            HwLog.info(TAG, "config micProfiles new audioSource");
            capabilities.setProfiles(profiles);
        }
        if (capabilities.getExtendInfo() != null || capabilities.getProfiles() != null) {
            deviceInfo.addProperties(2022, capabilities.toString());
            HwLog.info(TAG, "mic Capabilities: " + capabilities.toString());
        }

        // -1 means no delay buffer was set, so key 1046 is left out.
        int delay = carConfig.getAudioDelayBuffer();
        if (delay != -1) {
            HwLog.info(TAG, "add delay buffer:" + delay);
            deviceInfo.addProperties(1046, delay);
        }

        // Key 5044 is only ever sent as true; a false setting is left out.
        boolean isAbandon = carConfig.isAbandonAudioFocus();
        if (isAbandon) {
            HwLog.info(TAG, "is abandon when request audiofocus:" + isAbandon);
            deviceInfo.addProperties(5044, isAbandon);
        }
        HwLog.info(TAG, " addAudioProperties map = " + deviceInfo.getProperties());
    }


    /**
     * A surface is attached only while it is valid. Every numeric video value goes through
     * addInitProperty and is left out when it is not positive.
     */
    private void addVideoProperties(DeviceInfo deviceInfo, CarConfig carConfig) {
        Surface surface = carConfig.getSurface();
        if (surface != null && surface.isValid()) {
            HwLog.info(TAG, "add surface change property");
            deviceInfo.setSurface(carConfig.getSurface());
        }
        addInitProperty(deviceInfo, 1005, carConfig.getVideoWidth());
        addInitProperty(deviceInfo, 1006, carConfig.getVideoHeight());
        addInitProperty(deviceInfo, 1012, CarInfoUtils.getScreenWidth(carConfig));
        addInitProperty(deviceInfo, 1013, CarInfoUtils.getScreenHeight(carConfig));
        addInitProperty(deviceInfo, 1018, CarInfoUtils.getPhysicsWidth(carConfig));
        addInitProperty(deviceInfo, 1019, CarInfoUtils.getPhysicsHeight(carConfig));
        addInitProperty(deviceInfo, 1017, carConfig.getDefaultBitrate());
        addInitProperty(deviceInfo, 1028, carConfig.getMaxBitrate());
        addInitProperty(deviceInfo, 1029, carConfig.getMinBitrate());
        addInitProperty(deviceInfo, 1011, carConfig.getDpi());
        addInitProperty(deviceInfo, 1015, carConfig.getFps());
        addInitProperty(deviceInfo, 1016, carConfig.getGop());
        addInitProperty(deviceInfo, 1014, carConfig.getCodecType());
        addInitProperty(deviceInfo, 1020, carConfig.getCodecConfigureFlag());
    }

    /**
     * Zero or negative values are skipped, so 0 means "not configured"; for example, a fps of 0
     * sends no 1015 property.
     */
    private void addInitProperty(DeviceInfo deviceInfo, int key, int value) {
        if (value > 0) {
            HwLog.info(TAG, "add property change :" + key + " with value:" + value);
            deviceInfo.addProperties(key, value);
        }
    }

    /**
     * A new wrapper is made at each registration; it routes SDK events into onDeviceChanged and
     * onServiceChange.
     */
    private DMSDPListener getDmsdpListener() {
        return new DMSDPListener() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int event, Map<String, Object> arg) {
                onDeviceChanged(device, event, arg);
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService deviceService, int eventCode,
                    Map<String, Object> arg) {
                onServiceChange(deviceService, eventCode, arg);
            }
        };
    }

    /**
     * Local projection state is updated before the app hears the event, so a listener that checks
     * state sees the new value.
     */
    private void onServiceChange(DMSDPDeviceService deviceService, int eventCode, Map<String, Object> arg) {
        HwLog.info(TAG, "onDeviceServiceChange event:" + eventCode);
        deviceServiceChangeHandler(deviceService, eventCode, arg);
        if (mCarListener != null) {
            mCarListener.onDeviceServiceChange(deviceService.getServiceId(), eventCode);
        } else {
            HwLog.error(TAG, "mCarListener is null when onDeviceServiceChange");
        }
    }

    /**
     * The base DeviceInfo is built for every event, but only connect and disconnect use it, to
     * switch property 5007.
     */
    private void onDeviceChanged(DMSDPDevice device, int event, Map<String, Object> arg) {
        HwLog.info(TAG, "onDeviceChanged event:" + event);
        DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
        deviceInfo.setDeviceType(4);
        deviceInfo.addProperties(2003, DeviceId.getModeId());

        int disconnectType = 0;
        switch (event) {
            case 101:
                deviceConnect(device, deviceInfo, arg);
                // The socket listener and app transfer manager live only for the span of a
                // connection and are released again on event 102.
                SocketDataChannel.getInstance().registerDataListener(mSocketDataListener);
                AppTransManager.getInstance().init(Util.getContext());
                break;
            // deviceDisconnect returns the disconnect type, which handleDeviceChangeEvent uses to
            // decide whether to reconnect.
            case 102:
                disconnectType = deviceDisconnect(deviceInfo, arg);
                SocketDataChannel.getInstance().unregisterDataListener(mSocketDataListener);
                SocketDataChannel.release();
                AppTransManager.release();
                FileShareManager.release();
                break;
            // Events 106 and 107 bracket advertising; the 120 s monitor reports a timeout if 107
            // never arrives.
            case 106:
                mIsAdvertising = true;
                startAdvMonitor();
                break;
            case 107:
                mIsAdvertising = false;
                stopAdvMonitor();
                break;
            // Both codes take the same path as a binder death of the init callback.
            case 121:
            case 122:
                if (mInitCallback == null) {
                    HwLog.error(TAG, "handle binder died callback is null");
                } else {
                    mInitCallback.onBinderDied();
                }
                break;
            default:
                break;
        }
        if (mCarListener != null) {
            handleDeviceChangeEvent(device, event, disconnectType);
        } else {
            HwLog.error(TAG, "mCarListener is null when onDeviceChange");
        }
    }

    /**
     * The device id is mapped through DeviceIdManager. A 102 with disconnect type other than 2, on
     * connection type 4, from a device whose MAC passes the auth check, starts a reconnect with
     * count 1 and holds back the event. Any other event, or a 102 that does not qualify, goes
     * straight to the listener.
     */
    private void handleDeviceChangeEvent(DMSDPDevice device, int event, int disconnectType) {
        String deviceId = null;
        if (device != null) {
            deviceId = DeviceIdManager.getDeviceIdKey(device.getDeviceId());
        }
        // 重置重连次数
        mReconnectTimes = 0;
        //异常断开时HiCar需要主动去进行重连
        if (event == 102 && disconnectType != 2
                && mConnectedType == 4) {
            // The MAC is saved so retries queued by stopReconnect can reconnect without the device
            // object.
            mDeviceMac = device.getBluetoothMac();
            if (CarAuthentication.getInstance().isAuthHiCar(mDeviceMac)) {
                if (mDeviceMac != null) {
                    mDisconnectDeviceId = deviceId;
                    mReconnectTimes++;
                    startReconnect(mDeviceMac, false);
                    HwLog.info(TAG, "reconnect after abnormal disconnect");
                }
            }
        }
        // A count still at 0 means no reconnect was started, so the event is sent now; for 102 the
        // connection type is reset first so getConnectionType reads -1.
        if (mReconnectTimes == 0) {
            if (event == 102) {
                mConnectedType = -1;
            }
            mCarListener.onDeviceChange(deviceId, event, disconnectType);
        }
    }

    /**
     * Records the device and registers its data listener, then clears any advertising or reconnect
     * in progress. Cancelling the reconnect timeout keeps stopReconnect(false) from queuing a
     * retry after a successful connect.
     */
    private void deviceConnect(DMSDPDevice device, DeviceInfo deviceInfo, Map<String, Object> arg) {
        mIsConnected = true;
        mConnectedDevice = device;
        registerDmsdpDataListener(device);
        HwLog.info(TAG, "set car info show running is true");
        CarAuthentication.getInstance().setIsShowRunning(true);
        CarAuthentication.getInstance().getTrustDeviceList();
        // With USB support, 5007 is set to false while the device stays connected, and
        // deviceDisconnect sets it back to true.
        if (mIsSupportUsb) {
            HwLog.info(TAG, "device connected then disable usb");
            deviceInfo.addProperties(5007, false);
            setDeviceInfo(deviceInfo);
        }
        // stopAdv runs only if advertising was on, but the flag is cleared below in every case.
        if (isAdvertising()) {
            HwLog.info(TAG, "stop adv when device connected");
            stopAdv();
            stopAdvMonitor();
        }

        if (isReconnecting()) {
            setReconnecting(false);
            mHandler.removeMessages(MESSAGE_RECONNECT_TIMEOUT);
        }
        CarAuthentication.getInstance().releasePinAuthentication();
        mIsAdvertising = false;

        if (arg != null) {
            Object connectTypeObj = arg.get(CONNECT_TYPE);
            if (connectTypeObj != null) {
                // The CONNECT_TYPE value is read as an Integer; when it is missing, the earlier
                // type stays.
                mConnectedType = (Integer) connectTypeObj;
                HwLog.info(TAG, "device connected with channelType:" + mConnectedType);
            }
        }

        // The projection service is built once per connection from the connected device and
        // dropped on disconnect, release or binder death.
        if (mProjectionService == null && device != null) {
            mProjectionService = new DMSDPDeviceService(device.getDeviceId(), device.getDeviceName(), DISPLAY_SERVICE_ID,
                            8);
        }
    }

    /**
     * Clears the device and projection, tells the adapter with 205 that the service is stopped,
     * and switches USB back on. It returns DISCONNECT_TYPE from the argument, or 0 when there is
     * no argument.
     */
    private int deviceDisconnect(DeviceInfo deviceInfo, Map<String, Object> arg) {
        mIsConnected = false;
        /// 断开连接时,需要将当前的service stop掉
        mConnectedDevice = null;
        setNotProjection();
        if (mProjectionService != null) {
            mCarAdapter.updateDeviceService(mProjectionService, 205);
            mProjectionService = null;
        }
        HwLog.info(TAG, "set car info show running is false");
        CarAuthentication.getInstance().setIsShowRunning(false);
        if (mIsSupportUsb) {
            HwLog.info(TAG, "device disconnect then enable usb");
            deviceInfo.addProperties(5007, true);
            setDeviceInfo(deviceInfo);
        }
        int disconnectType = 0;
        if (arg != null) {
            disconnectType = (Integer) arg.get("DISCONNECT_TYPE");
        }
        HwLog.info(TAG, "device disconnect with type:" + disconnectType);
        return disconnectType;
    }

    /**
     * The wrapper delegates to the query helpers, which check for a missing app listener.
     */
    private DMSDPCarAudioListener getDmsdpCarAudioListener() {
        return new DMSDPCarAudioListener() {
            @Override
            public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] type, int[] usage, int interactionType,
                    Map<String, String> arg) {
                return queryCustomizedAudioAttributes(type, usage, interactionType, arg);
            }

            @Override
            public int getCarAudioRecordingStatus() {
                return queryCarAudioRecordingStatus();
            }
        };
    }

    /**
     * Each call goes straight to the stored custom listener, so
     * registerDmsdpCarAudioCustomListener must run before the SDK records.
     */
    private DMSDPCarAudioCustomListener getDmsdpCarAudioCustomListener() {
        return new DMSDPCarAudioCustomListener() {
            @Override
            public int openAudioRecordCustom(int sessionId, int audioSource, int sampleRate, int channelConfig,
                    int audioFormat) {
                return mCarAudioCustomListener.openAudioRecordCustom(sessionId, audioSource, sampleRate, channelConfig,
                        audioFormat);
            }

            @Override
            public byte[] readStreamBufferCustom(int sessionId, int length) {
                return mCarAudioCustomListener.readStreamBufferCustom(sessionId, length);
            }

            @Override
            public int closeAudioRecordCustom(int sessionId) {
                return mCarAudioCustomListener.closeAudioRecordCustom(sessionId);
            }
        };
    }

    /**
     * Returns null when no audio listener is registered.
     */
    private CustomizedAudioAttributes queryCustomizedAudioAttributes(int[] type, int[] usage, int interactionType,
            Map<String, String> arg) {
        HwLog.info(TAG, "get customized audioAttributes");
        if (mCarAudioListener != null) {
            return mCarAudioListener.getCustomizedAudioAttributes(type, usage, interactionType, arg);
        } else {
            HwLog.error(TAG, "mCarListener is null when getCustomizedAudioAttributes");
            return null;
        }
    }

    /**
     * Returns 0 when no audio listener is registered.
     */
    private int queryCarAudioRecordingStatus() {
        HwLog.info(TAG, "get car audio recording status");
        if (mCarAudioListener != null) {
            return mCarAudioListener.getCarAudioRecordingStatus();
        } else {
            HwLog.error(TAG, "mCarListener is null when getCarAudioRecordingStatus");
            return 0;
        }
    }

    /**
     * App-info requests go to AppTransManager's executor. All other types share one lazily created
     * DefaultDataSendExecutorProxy.
     */
    private ICarDataSendExecutor selectDataSendExecutorByDataType(int dataType) {
        if (dataType == ManagementConstant.DATA_TYPE_REQUEST_APP_INFO) {
            return AppTransManager.getInstance().getCarDataSendExecutor();
        }

        if (mCarDataSendExecutor == null) {
            mCarDataSendExecutor = new DefaultDataSendExecutorProxy();
        }
        return mCarDataSendExecutor;
    }
}
