/*
 * Keeps one process-wide link between the phone and the car's high-speed data channel, built on
 * CarAdapter and a background HandlerThread. registerManagement posts creation of the CarAdapter
 * to that thread, and the callback stores the adapter and registers a device listener. On a
 * connect event that listener records the linked device and registers every data listener held in
 * the map; a failure or disconnect of that device unregisters them and resets hardware and socket
 * state. Listeners may be added at any time, and destroy, also run on the handler thread, tears
 * everything down, while sendDataToDevice and the IP and MAC getters read the current device.
 */
package com.huawei.managementsdk.datachannel;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.hicar.CarAdapter;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datasocket.DataSocketMgr;
import com.huawei.managementsdk.hardware.impl.HardwareManagerImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 手车通道管理,数据通道的打开
 *
 *
 */
public class ConnectionController {
    /**
     * 日志tag 域
     */
    private static final String TAG = "ConnectionController ";

    /**
     * ConnectionController 单例
     */
    private static ConnectionController sInstance;

    /**
     * ManagementHandler 所在线程
     */
    private HandlerThread mHandlerThread = null;

    /**
     * ManagementHandler
     */
    private Handler mManagementHandler = null;

    /**
     * 会话密钥
     */
    private byte[] mSessionKey = new byte[ManagementConstant.SESSION_KEY_LENGTH];

    /**
     * 手机和手车通道高速连接句柄
     */
    private DMSDPDevice mCurrentLinkDevice;

    /**
     * 手车互联监听
     */
    private DMSDPListener mMsdpAdapterListener;

    /**
     * 手车互联功能接口
     */
    private CarAdapter mCarAdapter;

    /**
     * 数据监听
     */
    private Map<Integer, DataListener> mDataListenerMap = new ConcurrentHashMap<>(ManagementConstant.INIT_SIZE);

    /**
     * 构造方法
     */
    private ConnectionController() {
        // The thread is started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that has not started; the work posted by registerManagement
        // and destroy then runs on this one thread in posting order.
        mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        if (mHandlerThread.getLooper() != null) {
            mManagementHandler = new Handler(mHandlerThread.getLooper());
        } else {
            LogUtils.w(TAG, "get looper is null.");
            // The no-argument Handler binds to the looper of the thread running the constructor,
            // so posted work would run there instead of on the background thread.
            mManagementHandler = new Handler();
        }
    }

    /**
     * 同步代码块，获取ConnectionController实例
     *
     * @return 返回ConnectionController的实例
     */
    public static synchronized ConnectionController getInstance() {
        // Creation happens under the class lock, so concurrent first callers share one instance
        // and one handler thread.
        if (sInstance == null) {
            LogUtils.i(TAG, "init connection controller.");
            sInstance = new ConnectionController();
        }
        return sInstance;
    }

    /**
     * 手车通道注册
     *
     * @param context context
     */
    public void registerManagement(Context context) {
        if (context == null) {
            LogUtils.w(TAG, "register context is null.");
            return;
        }
        // Once onAdapterGet has stored an adapter, further calls post nothing.
        if (mCarAdapter == null) {
            if (mManagementHandler == null) {
                LogUtils.w(TAG, "ConnectionController start failed.");
                return;
            }
            final Context carContext = context;
            mManagementHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is created before createInstance, so it is already set when
                    // onAdapterGet hands it to registerDMSDPListener.
                    mMsdpAdapterListener = new MsdpDeviceListener();
                    LogUtils.i(TAG, "start connect msdp server");
                    CarAdapter.createInstance(carContext, mCarAdapterCallback);
                    LogUtils.i(TAG, "register management finished.");
                }
            });
        }
    }

    /**
     * 手车高速通道数据监听设置
     *
     * @param dataType     type
     * @param dataListener dataListener
     */
    public void addDataListener(int dataType, DataListener dataListener) {
        if (dataListener == null) {
            LogUtils.w(TAG, "dataListener is null.");
            return;
        }
        // A later call with the same dataType replaces the earlier listener; adding only stores
        // it, and it reaches the adapter on the next connect event.
        mDataListenerMap.put(dataType, dataListener);
    }

    /**
     * 手车高速通道数据监听移除
     *
     * @param dataType type
     */
    public void removeDataListener(int dataType) {
        // Only the map entry is dropped; the adapter's unRegisterDataListener is not called here,
        // so this affects later register and unregister passes.
        Integer dataTypeKey = dataType;
        if (mDataListenerMap.containsKey(dataTypeKey)) {
            mDataListenerMap.remove(dataTypeKey);
        }
    }

    /**
     * 对Map下所有监听进行注册
     */
    private void registerDataListener() {
        // Each type is tried on its own, and a failed registration is only logged, so one failing
        // type does not stop the rest.
        if (mDataListenerMap.isEmpty()) {
            LogUtils.w(TAG, "data listener map is empty.");
            return;
        }
        for (Integer key : mDataListenerMap.keySet()) {
            if (key == null) {
                LogUtils.w(TAG, "key is null.");
                continue;
            }
            DataListener dataListener = mDataListenerMap.get(key);
            // The map is concurrent, so an entry can be removed between reading its key and
            // calling get; this check skips such an entry.
            if (dataListener == null) {
                LogUtils.w(TAG, "dataListener is null.");
                continue;
            }
            boolean result = registerDataListener(key.intValue(), dataListener);
            LogUtils.i(TAG, "register data listener type : " + key + " ,result : " + result);
        }
    }

    /**
     * 注册数据监听
     *
     * @param dataType     type
     * @param dataListener dataListener
     */
    private boolean registerDataListener(int dataType, DataListener dataListener) {
        LogUtils.i(TAG, "registerDataListener " + dataType);
        // Both an adapter and a linked device are needed; the adapter's int result counts as
        // success only when it is 0.
        if (mCarAdapter == null) {
            LogUtils.w(TAG, "msdp is died.");
            return false;
        }
        if (mCurrentLinkDevice == null) {
            LogUtils.w(TAG, "current link device is null.");
            return false;
        }
        int result = mCarAdapter.registerDataListener(mCurrentLinkDevice,
                dataType, dataListener);
        return result == 0;
    }

    /**
     * 解绑map中所有数据监听
     */
    private void unRegisterDataListener() {
        if (mDataListenerMap.isEmpty()) {
            LogUtils.i(TAG, "data listener map is empty.");
            return;
        }
        // 手车连接断开，重连后通道打开，需要重新注册监听
        HardwareManagerImpl.getInstance().setInitStates();
        // These resets run before the per-type loop, so they happen even if every adapter call
        // below fails, but the early return above skips them when the map is empty.
        DataSocketMgr.getInstance().closeClients();
        DataSocketMgr.release();
        for (Integer key : mDataListenerMap.keySet()) {
            if (key == null) {
                LogUtils.w(TAG, "key is null.");
                continue;
            }
            // Map entries are kept, so the same listeners are registered again on the next connect
            // event.
            boolean result = unRegisterDataListener(key.intValue());
            LogUtils.i(TAG, "unRegister data listener type : " + key + " ,result : " + result);
        }
    }

    /**
     * 解绑监听
     *
     * @param dataType type
     */
    private boolean unRegisterDataListener(int dataType) {
        LogUtils.i(TAG, "unRegisterDataListener " + dataType);
        // Same checks and 0-means-success mapping as registration.
        if (mCarAdapter == null) {
            LogUtils.w(TAG, "MSDP is died.");
            return false;
        }
        if (mCurrentLinkDevice == null) {
            LogUtils.w(TAG, "current link device is null.");
            return false;
        }
        int result = mCarAdapter.unRegisterDataListener(mCurrentLinkDevice, dataType);
        return result == 0;
    }

    /**
     * 手车互联监听注册
     */
    private boolean registerMsdpAdapterListener() {
        LogUtils.i(TAG, "registerMsdpAdapterListener");
        if (mCarAdapter == null) {
            LogUtils.w(TAG, "car adapter is null.");
            return false;
        }
        // Registers the listener created in registerManagement's posted task.
        int result = mCarAdapter.registerDMSDPListener(mMsdpAdapterListener);
        return result == 0;
    }

    /**
     * 手车互联监听解绑
     */
    private boolean unRegisterMsdpAdapterListener() {
        LogUtils.i(TAG, "unRegisterMsdpAdapterListener");
        if (mCarAdapter == null) {
            LogUtils.w(TAG, "car adapter is null.");
            return false;
        }
        // Passes the same listener object that was registered; destroy calls this before clearing
        // mMsdpAdapterListener.
        int result = mCarAdapter.unRegisterDMSDPListener(mMsdpAdapterListener);
        return result == 0;
    }

    /**
     * 手车互联监听
     */
    private CarAdapter.CarAdapterCallback mCarAdapterCallback = new CarAdapter.CarAdapterCallback() {
        @Override
        public void onAdapterGet(CarAdapter carAdapter) {
            LogUtils.i(TAG, "msdp server is connect");
            if (carAdapter == null) {
                LogUtils.w(TAG, "carAdapter is null.");
                return;
            }
            // Storing the adapter is what stops registerManagement from posting again and lets
            // data registration and sendDataToDevice go ahead; a null adapter leaves everything
            // unset.
            mCarAdapter = carAdapter;
            registerMsdpAdapterListener();
        }

        @Override
        public void onBinderDied() {
            LogUtils.w(TAG, "MSDP is died");
            // Binder death runs the full destroy teardown, so registerManagement has to be called
            // again before a new link can form.
            destroy();
        }
    };

    /**
     * 内部类，手车通道监听
     *
     */
    private class MsdpDeviceListener implements DMSDPListener {
        @Override
        public void onDeviceChange(DMSDPDevice device, int event, Map<String, Object> map) {
            LogUtils.i(TAG, "msdp device change, type:" + event);
            if (device == null) {
                LogUtils.w(TAG, "msdp device change param is null!");
                return;
            }
            String deviceId = device.getDeviceId();
            // Events without a usable device id are dropped, since the id is compared against the
            // linked device below.
            if (TextUtils.isEmpty(deviceId)) {
                LogUtils.w(TAG, "msdp device change param invalid!");
                return;
            }

            switch (event) {
                // 设备连接成功
                case 101: {
                    LogUtils.i(TAG, "create device high speed channel success");
                    // Set before registerDataListener, whose per-type helper checks
                    // mCurrentLinkDevice and would otherwise return false for every type.
                    mCurrentLinkDevice = device;
                    registerDataListener();
                    break;
                }
                // 设备连接失败
                case 103: {
                    LogUtils.w(TAG, "msdp connect device failed!");
                    // As for a disconnect, another device's failure leaves the current link alone.
                    if ((mCurrentLinkDevice != null) && !deviceId.equals(mCurrentLinkDevice.getDeviceId())) {
                        break;
                    }
                    unRegisterDataListener();
                    mCurrentLinkDevice = null;
                    break;
                }
                // 设备断开连接
                case 102: {
                    // Unlike the failure case, a disconnect acts only when a link exists and the
                    // ids match.
                    if ((mCurrentLinkDevice != null) && (deviceId.equals(mCurrentLinkDevice.getDeviceId()))) {
                        LogUtils.i(TAG, "msdp unlink device");
                        unRegisterDataListener();
                        mCurrentLinkDevice = null;
                    } else {
                        LogUtils.w(TAG, "disconnect device is no connect");
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onDeviceServiceChange(DMSDPDeviceService deviceService, int event, Map<String, Object> map) {
            // do nothing
        }
    }

    /**
     * 释放资源。
     */
    public void destroy(){
        if (mManagementHandler == null) {
            LogUtils.w(TAG, "management handler is null.");
            return;
        }
        // Posting puts the teardown after any pending registerManagement task on the same thread.
        // Both unregister steps run before the fields are nulled because they need mCarAdapter and
        // mCurrentLinkDevice, and clearing the map last means listeners must be added again after
        // destroy.
        mManagementHandler.post(new Runnable() {
            @Override
            public void run() {
                unRegisterDataListener();
                unRegisterMsdpAdapterListener();
                CarAdapter.releaseInstance();
                mMsdpAdapterListener = null;
                mCarAdapter = null;
                mCurrentLinkDevice = null;
                mDataListenerMap.clear();
            }
        });
    }

    /**
     * 向当前连接设备发送数据
     *
     * @param dataType type
     * @param data     data
     * @return int
     */
    public int sendDataToDevice(int dataType, byte[] data) {
        // -2 is returned for null data, a missing adapter or a missing device; otherwise the
        // adapter's own result code comes back unchanged.
        if (data == null){
            LogUtils.w(TAG, "data is null.");
            return -2;
        }
        // Read once, as a disconnect or destroy may clear them on another thread.
        CarAdapter carAdapter = mCarAdapter;
        DMSDPDevice device = mCurrentLinkDevice;
        if (carAdapter == null){
            LogUtils.w(TAG, "msdp is died.");
            return -2;
        }
        if (device == null) {
            LogUtils.w(TAG, "msdp device is null.");
            return -2;
        }
        return carAdapter.sendData(device, dataType, data);
    }

    /**
     * 获取当前连接上的设备
     *
     * @return 当前连接上的设备
     */
    public DMSDPDevice getCurrentLinkDevice() {
        return mCurrentLinkDevice;
    }

    /**
     * 获取当前连接设备的蓝牙mac地址
     *
     * @return 当前连接设备的蓝牙mac地址
     */
    public String getLinkDeviceMac() {
        // The field is copied to a local so the null check and the call see the same device; with
        // no link the getters return an empty string.
        DMSDPDevice device = mCurrentLinkDevice;
        return (device == null ? "" : device.getBluetoothMac());
    }

    /**
     * 获取当前连接ip
     *
     * @return 当前连接ip
     */
    public String getRemoteIp() {
        DMSDPDevice device = mCurrentLinkDevice;
        return device == null ? "" : device.getRemoteIp();
    }

    /**
     * 获取当前手车连接的本地ip。
     *
     * @return ip 本地ip
     */
    public String getLocalIp() {
        DMSDPDevice device = mCurrentLinkDevice;
        return device == null ? "" : device.getLocalIp();
    }

    /**
     * 设置 SessionKey(16Byte)
     *
     * @param key key
     */
    public void setSessionKey(byte[] key) {
        // A null key or one whose length is not 16 bytes is ignored and the earlier contents stay;
        // a valid key is copied into the existing array.
        if (key != null && key.length == ManagementConstant.SESSION_KEY_LENGTH) {
            LogUtils.i(TAG, "set session key");
            System.arraycopy(key, 0, mSessionKey, 0, ManagementConstant.SESSION_KEY_LENGTH);
        }
    }

    /**
     * 获取 SessionKey(16Byte)
     *
     * @return mSessionKey
     */
    public byte[] getSessionKey() {
        // Returns the stored array itself, so a caller sees later setSessionKey updates, and
        // writes to it change the stored key.
        return mSessionKey;
    }
}
