/*
 * Manages one nearby-SDK socket session with a remote device, either by accepting an inbound
 * Bluetooth (InstantMessage) or USB (Data) channel request or by opening an outbound socket to the
 * device passed to startNearbyConnect. initConnectControl requests the NearbyAdapter
 * asynchronously, and its callback registers both listeners and then runs any outbound open that
 * was waiting for the adapter. Every accepted or created socket goes through
 * handleNearbyReceiveThread, which starts a ReceiveThread to reassemble and dispatch JSON
 * handshake and authentication messages. The same method arms a two-minute timer that counts
 * strikes against the remote MAC toward a 30-minute block. mIsConnected is the shared one-session
 * guard: every entry path claims it, and resetConnect, destroyConnect or a create failure releases
 * it.
 */
package com.huawei.authagent.service.connect;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.constant.HiCarAuthenticationConstant;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.impl.HiCarAuthenticationImpl;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.auth.PinCodeProducer;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.common.ParamHandler;
import com.huawei.authagent.service.constant.ConstantDevicePair;
import com.huawei.authagent.service.dfx.DfxWrapper;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;
import com.huawei.authagent.service.utils.PreferenceUtils;
import com.huawei.nearbysdk.ChannelCreateRequest;
import com.huawei.nearbysdk.CreateSocketListener;
import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyAdapterCallback;
import com.huawei.nearbysdk.NearbyConfig.BusinessTypeEnum;
import com.huawei.nearbysdk.NearbyDevice;
import com.huawei.nearbysdk.NearbySocket;
import com.huawei.nearbysdk.SocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is design for socket connect, include create,read,write socket.
 */
public class NearbyConnectControl {
    /**
     * Also used as the name of the background HandlerThread created in the constructor.
     */
    private static final String TAG = "NearbyConnectControl ";

    /**
     * Size of the reusable chunk buffer that each inputStream.read call fills.
     */
    private static final int RECEIVE_BUFFER_SIZE = 1024;

    /**
     * Cap on the bytes accumulated while waiting for a complete JSON object. Ten full 1024-byte
     * reads that never parse reach 10240, and the next read then drops the whole accumulation
     * along with its own chunk.
     */
    private static final int RECEIVE_MAX_SIZE = 10240;

    /**
     * Passed to openNearbySocket as the timeout for the outbound socket.
     */
    private static final int OPENSOCKET_MIX_TIMEOUT = 10000;

    /**
     * Passed to acceptTimer when an inbound channel request is accepted.
     */
    private static final int ACCEPTSOCKET_MIX_TIMEOUT = 5000;

    /**
     * 120000 ms, which is two minutes. A session that is still open this long after its receive
     * thread started gets one strike recorded against the remote MAC, and its socket is closed.
     */
    private static final long TOTAL_TIMEOUT = 120000;

    /**
     * Starting strike count for a MAC that has no entry yet in mBlockListMacMap.
     */
    private static final int ONCE = 1;

    /**
     * Strike count at which a MAC is rejected by the Bluetooth listener and its 30-minute removal
     * task is scheduled.
     */
    private static final int MAX_TIMES = 5;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so a MAC that reaches MAX_TIMES stays blocked for 30 minutes.
     */
    private static final long BLACK_LIST_LOCK_TIME = 30 * 60 * 1000;

    /**
     * Single-session guard. Every entry path claims it with compareAndSet(false, true), so a
     * second request arriving while it is true is rejected or refused.
     */
    private AtomicBoolean mIsConnected = new AtomicBoolean(false);

    /**
     * Guard that stops resetConnect from running twice at once, for example when a send error and
     * a receive error on different threads both call it.
     */
    private AtomicBoolean mIsResetConnect = new AtomicBoolean(false);

    private Context mContext;

    /**
     * Current session socket. Each new socket closes and replaces the previous one, and resets
     * close it and set it to null.
     */
    private NearbySocket mNearbySocket = null;

    /**
     * Output stream of the current socket. handleNearbyReceiveThread sets it and every close
     * clears it, so handleNearbySendData drops data when no session is open.
     */
    private OutputStream mNearbyOutputStream = null;

    /**
     * Last PIN produced by getNewPinCode. It is passed to HiChainAuthControl only when the linked
     * device reports has_pin.
     */
    private String mPinCode;

    /**
     * Most recent inbound channel request. It is stored before any filtering and is rejected later
     * if the peer sends connect_failed_reason.
     */
    private ChannelCreateRequest mChannelCreateRequest;

    /**
     * Outbound target that waits for mWaitOpenNearSocketRunnable. That runnable consumes it once
     * and sets it to null, and resetConnect clears it.
     */
    private NearbyDevice mWaitLinkDevice;

    private HandlerThread mHandlerThread = null;

    /**
     * Serializes adapter setup, USB requests, create results and outbound opens on one background
     * looper, so these steps run in order.
     */
    private Handler mSocketHandler = null;

    private NearbyAdapter mNearbyAdapter;

    /**
     * Session timeout timer. Only one is kept at a time, because clearCountRunnable cancels it
     * before a new one is created.
     */
    private Timer mTimer = null;

    /**
     * Receive thread of the current socket. It must be stopped and joined before a new one starts,
     * so that two readers never share state.
     */
    private ReceiveThread mCurrentReceivethread;

    /**
     * Maps a remote Bluetooth MAC to its timeout strike count. It is read by SDK callback threads
     * and written by timer threads, which is why it is a ConcurrentHashMap.
     */
    private Map<String, Integer> mBlockListMacMap = new ConcurrentHashMap<>(10);

    /**
     * Starts the background HandlerThread. getLooper waits until that thread has its looper, so
     * the handler normally runs on it.
     */
    public NearbyConnectControl() {
        mHandlerThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        if (mHandlerThread.getLooper() != null) {
            mSocketHandler = new Handler(mHandlerThread.getLooper());
        } else {
            LogUtils.w(TAG, "get looper is null.");
            // The fallback Handler() binds to the looper of the constructing thread, so it
            // requires that thread to have one.
            mSocketHandler = new Handler();
        }
    }

    /**
     * Handles inbound Bluetooth channel requests directly on the SDK callback thread, without
     * posting them to mSocketHandler.
     */
    private SocketListener mBlueToothSocketListener = new SocketListener() {
        @Override
        public void onStatusChange(int statusCode) {
            LogUtils.i(TAG, "onStatusChange:" + statusCode);
        }

        @Override
        public void onConnectRequest(ChannelCreateRequest requestChannel) {
            if (requestChannel == null) {
                LogUtils.w(TAG, "requestChannel is null.");
                return;
            }
            // The request is stored even when it is filtered out below, so mChannelCreateRequest
            // always points to the latest request of any type.
            mChannelCreateRequest = requestChannel;
            LogUtils.i(TAG, "onConnectRequest:" + requestChannel.getBusinessId());
            if (requestChannel.getBusinessType() != BusinessTypeEnum.InstantMessage) {
                LogUtils.i(TAG, "on bluetooth socket business type:" + requestChannel.getBusinessType());
                return;
            }
            // Only MACs with MAX_TIMES or more strikes are rejected. Lower counts still pass here.
            if (requestChannel.getRemoteNearbyDevice() != null) {
                if (isMacInBlockList(requestChannel.getRemoteNearbyDevice().getBluetoothMac())) {
                    LogUtils.w(TAG, "device is in block list.");
                    requestChannel.reject();
                    return;
                }
            }
            // The isShowRunning check comes first, so when it is true the compareAndSet is never
            // tried and the session flag stays as it was.
            if (CarInfoAdapter.getInstance().isShowRunning() || !mIsConnected.compareAndSet(false, true)) {
                LogUtils.w(TAG, "isShowRunning is true or already connected,so reject");
                requestChannel.reject();
                return;
            }
            // Closes any leftover socket before accepting, so only one socket stays open.
            if (mNearbySocket != null) {
                mNearbySocket.close();
                mNearbySocket = null;
                mNearbyOutputStream = null;
            }
            try {
                // If the accept fails, resetConnect releases the mIsConnected claim taken just
                // above. Without it, every later request would be rejected.
                mNearbySocket = requestChannel.acceptTimer(ACCEPTSOCKET_MIX_TIMEOUT);
            } catch (IOException e) {
                LogUtils.e(TAG, " onConnectRequest get socket error!");
                resetConnect("bluetooth accept error");
                return;
            }
            // Starts reading and arms the two-minute strike timer for this socket.
            handleNearbyReceiveThread(mNearbySocket);
        }
    };

    /**
     * Handles USB (Data) channel requests. The request itself is posted to mSocketHandler, and
     * status 2004 tears down an active session.
     */
    private SocketListener mUsbSocketListener = new SocketListener() {
        @Override
        public void onStatusChange(int statusCode) {
            LogUtils.i(TAG, "onStatusChange:" + statusCode);
            // 2004: connect failed
            if (statusCode == 2004) {
                LogUtils.w(TAG, "receive the connect failed code.");
                // A 2004 status that arrives after the session already ended is ignored, so no
                // redundant reset runs.
                if (!mIsConnected.get()) {
                    LogUtils.w(TAG, "already disconnected,no need to resetConnect");
                    return;
                }
                resetConnect(String.valueOf(2004));
            }
        }

        @Override
        public void onConnectRequest(ChannelCreateRequest requestChannel) {
            // The request is stored even when it is null, which clears any previous request.
            mChannelCreateRequest = requestChannel;
            if (mChannelCreateRequest == null) {
                LogUtils.w(TAG, "requestChannel is null.");
                return;
            }
            LogUtils.i(TAG, "onConnectRequest:" + mChannelCreateRequest.getBusinessId());
            // The accept runs on the handler thread, so acceptTimer blocks there instead of on the
            // SDK callback thread.
            mSocketHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSyncConnectRequest(requestChannel);
                }
            });
        }

        private void onSyncConnectRequest(ChannelCreateRequest requestChannel) {
            LogUtils.i(TAG, "onSyncConnectRequest:" + requestChannel.getBusinessId());
            // This listener only accepts Data business requests. Other types are ignored without
            // being rejected.
            if (requestChannel.getBusinessType() != BusinessTypeEnum.Data) {
                LogUtils.i(TAG, "usb Socket business type:" + requestChannel.getBusinessType());
                return;
            }
            // Unlike the Bluetooth path, this one does not check isShowRunning or the MAC block
            // list.
            if (!mIsConnected.compareAndSet(false, true)) {
                LogUtils.w(TAG, "already is connected,so reject");
                requestChannel.reject();
                return;
            }
            if (mNearbySocket != null) {
                mNearbySocket.close();
                mNearbyOutputStream = null;
            }
            try {
                LogUtils.e(TAG, " new thread run acceptTimer.");
                mNearbySocket = requestChannel.acceptTimer(ACCEPTSOCKET_MIX_TIMEOUT);
            } catch (IOException e) {
                LogUtils.e(TAG, " onConnectRequest get socket error!");
                resetConnect("usb accept error");
                return;
            }
            handleNearbyReceiveThread(mNearbySocket);
        }
    };

    /**
     * Receives the result of openNearbySocket for an outbound connection started by
     * mWaitOpenNearSocketRunnable.
     */
    private CreateSocketListener mCreateSocketListener = new CreateSocketListener() {
        @Override
        public void onCreateSuccess(NearbySocket nearbySocket) {
            // The new socket is installed on the handler thread, and the success callback is sent
            // only after onSyncCreateSuccess has run.
            mSocketHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.w(TAG, "on Create Success.");
                    onSyncCreateSuccess(nearbySocket);
                    AuthCallbackMethods authCallBackMethods = AuthCallbackAdapter.getInstance()
                        .getAuthCallbackMethods();
                    if (authCallBackMethods != null) {
                        authCallBackMethods.notifyBluetoothCallback(true);
                    }
                }
            });
        }

        private void onSyncCreateSuccess(NearbySocket nearbySocket) {
            if (nearbySocket == null) {
                // A null socket counts as a failed create and releases the session claim taken by
                // startNearbyConnect.
                mIsConnected.set(false);
                LogUtils.w(TAG, " create connect fail, nearbySocket is null");
                return;
            }
            LogUtils.i(TAG, "create connect sucess");
            if (mNearbySocket != null) {
                mNearbySocket.close();
                mNearbySocket = null;
                mNearbyOutputStream = null;
            }
            mNearbySocket = nearbySocket;
            handleNearbyReceiveThread(mNearbySocket);
        }

        @Override
        public void onCreateFail(int errorCode) {
            DfxWrapper.getInstance().handshakeFail();
            LogUtils.w(TAG, " create connect fail, code:" + errorCode);
            mIsConnected.set(false);
            AuthCallbackMethods authCallBackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
            if (authCallBackMethods == null) {
                return;
            }
            authCallBackMethods.notifyBluetoothCallback(false);
            if (!HiCarAuthenticationImpl.getInstance().isManualReconnect()) {
                return;
            }
            authCallBackMethods.authenticationFailed(ConstantDevicePair.REASON_CAR_DEVICE_NOT_EXIST);
        }
    };

    /**
     * Opens the outbound socket for mWaitLinkDevice. It runs on the handler thread, either posted
     * by startNearbyConnect or called from onAdapterGet once the adapter arrives, so an open
     * requested early is not lost.
     */
    private Runnable mWaitOpenNearSocketRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWaitLinkDevice == null) {
                LogUtils.w(TAG, "mWaitLinkDevice is null");
                return;
            }
            if (mNearbyAdapter == null) {
                LogUtils.w(TAG, "mNearbyAdapter is null");
                return;
            }
            // The model id is published before any socket is opened, and a publish failure resets
            // the session instead of connecting.
            if (!checkCarModeId()) {
                LogUtils.w(TAG, "modeId is invalid.");
                resetConnect("modeId invalid");
                return;
            }
            // The field is cleared before the open, so a second run of this runnable does nothing
            // and one request opens at most one socket.
            NearbyDevice waitLinkDevice = mWaitLinkDevice;
            mWaitLinkDevice = null;
            boolean result = mNearbyAdapter.openNearbySocket(BusinessTypeEnum.InstantMessage, 2,
                    waitLinkDevice.getBusinessId(), waitLinkDevice.getHuaweiIdName(), waitLinkDevice,
                    OPENSOCKET_MIX_TIMEOUT, mCreateSocketListener);
            LogUtils.i(TAG, "openNearbySocket result:" + result);
            // When openNearbySocket returns false, no create callback is expected, so the reset
            // releases the claim made by startNearbyConnect.
            if (!result) {
                DfxWrapper.getInstance().callNearByInterfaceFail();
                resetConnect("open socket fail");
            }
        }
    };

    /**
     * Receives the NearbyAdapter that NearbyAdapter.createInstance produces asynchronously, and
     * tears the session down if the SDK binder dies.
     */
    private NearbyAdapterCallback mNearbyAdapterCallback = new NearbyAdapterCallback() {
        @Override
        public void onAdapterGet(NearbyAdapter nearbyAdapter) {
            mSocketHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (nearbyAdapter == null) {
                        LogUtils.w(TAG, "nearby input adapter is null");
                        return;
                    }
                    LogUtils.i(TAG, "nearby server is connect");
                    mNearbyAdapter = nearbyAdapter;
                    // Both listeners are registered with the same business id, 19, that
                    // startNearbyConnect puts on the outbound device.
                    mNearbyAdapter.registerSocketListener(BusinessTypeEnum.Data, 19,
                        mUsbSocketListener);
                    mNearbyAdapter.registerSocketListener(BusinessTypeEnum.InstantMessage,
                        19, mBlueToothSocketListener);
                    // Called directly rather than posted, because the code is already on the
                    // handler thread. This serves any startNearbyConnect that arrived before the
                    // adapter existed.
                    mWaitOpenNearSocketRunnable.run();
                }
            });
        }

        @Override
        public void onBinderDied() {
            LogUtils.i(TAG, "nearby server is die");
            // destroyConnect drops the adapter, so initConnectControl will create a new one on its
            // next call.
            destroyConnect();
        }
    };

    /**
     * Cancels the session timer. A cancelled java.util.Timer cannot be scheduled again, which is
     * why the field is set to null.
     */
    public void clearCountRunnable() {
        LogUtils.i(TAG, "clear timer.");
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Creates the nearby adapter if it does not exist yet.
     *
     * @param context context used to create the nearby adapter
     */
    public synchronized void initConnectControl(Context context) {
        if (mNearbyAdapter == null) {
            if (context != null) {
                mContext = context;
                NearbyAdapter.createInstance(mContext, mNearbyAdapterCallback);
            }
        }
    }

    /**
     * Destroy connect
     */
    public synchronized void destroyConnect() {
        if (mNearbySocket != null) {
            mNearbySocket.close();
            mNearbySocket = null;
            mNearbyOutputStream = null;
        }
        mSocketHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNearbyAdapter != null) {
                    mNearbyAdapter.unRegisterSocketListener(mBlueToothSocketListener);
                    mNearbyAdapter.unRegisterSocketListener(mUsbSocketListener);
                    mNearbyAdapter = null;
                    NearbyAdapter.releaseInstance();
                }
            }
        });
        mIsConnected.set(false);
    }

    /**
     * reset connect
     */
    public void resetConnect(String reason) {
        LogUtils.i(TAG, "reset Connect = " + reason);
        if (!mIsResetConnect.compareAndSet(false, true)) {
            LogUtils.i(TAG, "now is reset connecting");
            return;
        }
        // The socket is closed before the receive thread is joined, so a read blocked on it can
        // end and the join can finish.
        if (mNearbySocket != null) {
            mNearbySocket.close();
            mNearbySocket = null;
            mNearbyOutputStream = null;
        }
        clearCountRunnable();
        mWaitLinkDevice = null;
        handleInterruptNearbyReceiveThread();
        mIsConnected.set(false);
        LogUtils.i(TAG, "reset isConnected status : " + mIsConnected.get());

        // Link and auth state are cleared only after the thread has stopped, so no late message
        // can act on state that is half reset.
        DeviceStorageAdapter.getInstance().removeHiChainExtraDeviceId();
        HiChainAuthControl.getInstance().resetAuth(true);
        DeviceStorageAdapter.getInstance().resetDeviceInfoStatus();
        // The guard is released last, so callers that arrive during the reset return early.
        mIsResetConnect.set(false);
        LogUtils.i(TAG, "reset Connect finished.");
    }

    /**
     * start nearByConnect
     *
     * @param deviceInfo device to connect to
     * @return whether the nearby connect was started
     */
    public boolean startNearbyConnect(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtils.w(TAG, "startNearbyConnect param deviceInfo is null");
            return false;
        }

        // On success this claims the session, and only a failed create or a reset releases it. A
        // second call in the meantime returns false.
        if (CarInfoAdapter.getInstance().isShowRunning() || !mIsConnected.compareAndSet(false, true)) {
            LogUtils.w(TAG, "now is connect");
            return false;
        }
        // The outbound device has business type InstantMessage, so it goes through
        // openNearbySocket and not the USB path.
        mWaitLinkDevice = new NearbyDevice.Builder().withSummary(deviceInfo.getSummary())
            .withBrMac(deviceInfo.getDeviceMac()).withHuaWeiIdName(deviceInfo.getDeviceName())
            .withBusinessId(19).withBusinessType(BusinessTypeEnum.InstantMessage)
            .withIsAvailability(false).withIsSameHwAccount(false).build();
        if (mNearbyAdapter != null) {
            mSocketHandler.post(mWaitOpenNearSocketRunnable);
        } else {
            LogUtils.i(TAG, "mNearbyAdapter unfinished, pending create connect");
        }
        LogUtils.i(TAG, "startNearbyConnect finished");
        return true;
    }

    /**
     * Splits a valid CAR_MODE_ID into module and version parts at the two index constants. With an
     * invalid id, publishModelId gets null for both, and its result decides whether the open goes
     * ahead.
     */
    private boolean checkCarModeId() {
        String modeId = CarInfoAdapter.getInstance().getCarInfo().getCarDetail("CAR_MODE_ID");
        String moduleCode = null;
        String versionCode = null;
        if (isModeIdValid(modeId)) {
            moduleCode = modeId.substring(0, HiCarAuthenticationConstant.MODULE_ID_END_INDEX);
            versionCode = modeId.substring(HiCarAuthenticationConstant.SUBMODULE_ID_START_INDEX);
        }
        return mNearbyAdapter.getDeviceManager().publishModelId(moduleCode, versionCode);
    }

    /**
     * Accepts only a non-empty id whose length is exactly CAR_MODE_ID_LENGTH.
     */
    private boolean isModeIdValid(String modeId) {
        if (TextUtils.isEmpty(modeId)) {
            LogUtils.w(TAG, "modeId is empty");
            return false;
        }
        if (modeId.length() != HiCarAuthenticationConstant.CAR_MODE_ID_LENGTH) {
            LogUtils.w(TAG, "modeId length is not 8");
            return false;
        }
        return true;
    }

    /**
     * Callers always pass mNearbySocket, which is why the output stream is taken from the field.
     * The old reader is joined before the new one starts.
     */
    private void handleNearbyReceiveThread(NearbySocket socket) {
        if (socket == null) {
            LogUtils.w(TAG, "handleSocketReadThread socket is null");
            return;
        }
        handleInterruptNearbyReceiveThread();
        mCurrentReceivethread = new ReceiveThread(socket);
        mNearbyOutputStream = mNearbySocket.getOutputStream();
        mCurrentReceivethread.start();
        // Re-arms the two-minute strike timer for each new socket. resetConnect or
        // clearCountRunnable cancels it before it can fire.
        clearCountRunnable();
        mTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Records a strike against the peer's MAC and closes the socket. The task does not
                // call resetConnect itself.
                LogUtils.w(TAG, "time task run, reset connect.");
                recordBlockListMac();
                if (mNearbySocket != null) {
                    mNearbySocket.close();
                    mNearbySocket = null;
                    mNearbyOutputStream = null;
                }
            }
        };
        mTimer.schedule(timerTask, TOTAL_TIMEOUT);
    }

    /**
     * Adds one strike for the current peer's MAC. For example, a fifth timeout from the same MAC
     * moves its count from 4 to 5, which starts the block.
     */
    private void recordBlockListMac() {
        if (mCurrentReceivethread == null) {
            LogUtils.w(TAG, "received thread null.");
            return;
        }
        final String mac = mCurrentReceivethread.mDeviceMac;
        if (TextUtils.isEmpty(mac)) {
            LogUtils.w(TAG, "mac is empty.");
            return;
        }
        // Counts below MAX_TIMES have no expiry and stay until the entry is removed after a block.
        if (mBlockListMacMap.containsKey(mac)) {
            mBlockListMacMap.put(mac, mBlockListMacMap.get(mac) + 1);
        } else {
            mBlockListMacMap.put(mac, ONCE);
        }
        startRemoveBlockListTask(mac);
    }

    private void startRemoveBlockListTask(final String mac) {
        // The entry was just written by recordBlockListMac, so get(mac) is not null here.
        if (mBlockListMacMap.get(mac) < MAX_TIMES) {
            LogUtils.i(TAG, "current times:" + mBlockListMacMap.get(mac));
            return;
        }
        LogUtils.w(TAG, "add to the block list.");
        // Each block uses its own Timer thread. When it fires, the whole entry is removed, so the
        // MAC starts again from zero strikes.
        Timer blockListRemoveTask = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                LogUtils.w(TAG, "time task run, remove device from block list.");
                if (mBlockListMacMap.containsKey(mac)) {
                    mBlockListMacMap.remove(mac);
                }
            }
        };
        blockListRemoveTask.schedule(timerTask, BLACK_LIST_LOCK_TIME);
    }

    /**
     * An empty MAC, or one with fewer than MAX_TIMES strikes, is never treated as blocked.
     */
    private boolean isMacInBlockList(String mac) {
        if (!TextUtils.isEmpty(mac) && mBlockListMacMap.containsKey(mac)) {
            return mBlockListMacMap.get(mac) >= MAX_TIMES;
        }
        return false;
    }

    private void handleInterruptNearbyReceiveThread() {
        if (mCurrentReceivethread != null && mCurrentReceivethread.isAlive()) {
            mCurrentReceivethread.interrupt();
            try {
                mCurrentReceivethread.join();
            } catch (InterruptedException interruptE) {
                LogUtils.e(TAG, " Interrupt nearby socket error!");
            }
            mCurrentReceivethread = null;
        }
    }

    /**
     * Builds this side's handshake message from the car info. It returns an empty array when the
     * JSON cannot be built.
     */
    public byte[] getHandShakeData() {
        String carDetail = CarInfoAdapter.getInstance().transCarInfoToStr();
        JSONObject jsonData = getSendData(ConstantDevicePair.HANDSHAKE_OPER_TYPE, carDetail);
        if (jsonData != null) {
            return CommonUtil.stringToBytes(jsonData.toString());
        }
        return new byte[0];
    }

    /**
     * Common envelope for outgoing messages. The USB pin branch reads the link device that the
     * handshake has just stored.
     */
    private JSONObject getSendData(int operType, String data) {
        JSONObject object = new JSONObject();
        try {
            object.put("version", ParamHandler.getInstance().getVersionInfo());
            object.put("discover_type", 1);
            object.put("oper_type", operType);
            object.put("data", data);
            object.put("is_manual_reconnect",
                HiCarAuthenticationImpl.getInstance().isManualReconnect());
            DeviceInfo deviceInfo = DeviceStorageAdapter.getInstance().getLinkDeviceInfo();
            object.put("usb_connection", deviceInfo.isUsbConnection());
            // A new PIN is generated, and stored in mPinCode for the later auth step, only for a
            // USB link whose device has a PIN and whose socket reports channel 6.
            if (deviceInfo.isUsbConnection() && deviceInfo.hasPin() && mNearbySocket != null) {
                if (mNearbySocket.getChannel() == 6) {
                    object.put("pin_code", getNewPinCode());
                }
            }
            return object;
        } catch (JSONException jsonE) {
            LogUtils.i(TAG, "getSendData get send data exception.");
            return null;
        }
    }

    /**
    * Sends data over the current nearby socket.
    *
    * @param data byte array
    */
    public void handleNearbySendData(byte[] data) {
        if (data == null || mNearbySocket == null) {
            LogUtils.w(TAG, "send data param is invalid");
            return;
        }
        LogUtils.i(TAG, "send data size: " + data.length);
        if (mNearbyOutputStream == null) {
            LogUtils.w(TAG, "socket outputStream is null");
            return;
        }
        try {
            mNearbyOutputStream.write(data);
            mNearbyOutputStream.flush();
        } catch (IOException e) {
            LogUtils.e(TAG, " send data error!");
            resetConnect("send error");
        }
    }

    /**
     * Each call replaces the stored PIN, so the PIN used in auth is always the last one put into
     * an outgoing message.
     */
    public String getNewPinCode() {
        mPinCode = PinCodeProducer.producePinCode();
        return mPinCode;
    }

    /**
     * Clears both the HiChainAuthControl PIN and the local copy.
     */
    public void clearPinCode() {
        LogUtils.i(TAG, "Clear pin code.");
        HiChainAuthControl.getInstance().clearPinCode();
        mPinCode = null;
    }

    /**
     * One reader per socket. It accumulates chunks until the bytes parse as a JSON object,
     * dispatches that object, and resets the session when the stream ends or fails.
     */
    private class ReceiveThread extends Thread {
        private byte[] mBytes = new byte[RECEIVE_BUFFER_SIZE];

        private byte[] mDatas;

        private NearbySocket mReceiveNearbySocket;

        /**
         * Peer summary and Bluetooth MAC are captured once at construction. They stay null if the
         * socket has no remote device.
         */
        private String mDeviceSummary;

        private String mDeviceMac;

        ReceiveThread(NearbySocket nearbySocket) {
            mReceiveNearbySocket = nearbySocket;
            NearbyDevice nearbyDevice = nearbySocket.getRemoteNearbyDevice();
            if (nearbyDevice != null) {
                mDeviceSummary = nearbyDevice.getSummary();
                mDeviceMac = nearbyDevice.getBluetoothMac();
            }
        }

        @Override
        public void run() {
            LogUtils.i(TAG, "ReceiveThread start running");
            int size = 0;
            InputStream inputStream = null;
            try {
                inputStream = mReceiveNearbySocket == null ? null : mReceiveNearbySocket.getInputStream();
                if (inputStream == null) {
                    LogUtils.w(TAG, "socket inputStream is null");
                    return;
                }
                // read returns -1 at end of stream, which leaves the loop and resets the session.
                while ((size = inputStream.read(mBytes)) >= 0) {
                    LogUtils.i(TAG, "read data size: " + size);
                    // Starts a new accumulation when none is pending. Once the cap is reached, the
                    // oversized data is dropped without merging the current chunk.
                    if (mDatas == null || mDatas.length >= RECEIVE_MAX_SIZE) {
                        if (mDatas != null && mDatas.length >= RECEIVE_MAX_SIZE) {
                            mDatas = null;
                            size = 0;
                            continue;
                        }
                        mDatas = new byte[0];
                        mDatas = CommonUtil.byteMerger(mDatas, mBytes, size);
                    } else {
                        mDatas = CommonUtil.byteMerger(mDatas, mBytes, size);
                    }
                    // The whole accumulation is parsed again after each chunk. A null result means
                    // the message is incomplete, and the bytes are kept for the next read.
                    JSONObject jsonObject = convertJsonObject(mDatas);
                    if (jsonObject != null) {
                        handleReceiveData(jsonObject);
                        LogUtils.i(TAG, "handleReceiveData end.");
                        mDatas = null;
                    }
                    size = 0;
                }
                resetConnect("receive end");
            } catch (IOException e) {
                LogUtils.e(TAG, " receive data error!");
                resetConnect("receive error");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LogUtils.e(TAG, "close input stream io exception.");
                    }
                }
            }
        }

        /**
         * Returns null both when the bytes cannot be decoded and when the text is not yet a
         * complete JSON object.
         */
        private JSONObject convertJsonObject(byte[] dataBytes) {
            String receiveData = CommonUtil.bytesToString(dataBytes);
            if (receiveData == null) {
                return null;
            }
            LogUtils.i(TAG, "receive data size : " + receiveData.length());
            JSONObject jsonData = null;
            try {
                jsonData = new JSONObject(receiveData);
            } catch (JSONException e) {
                LogUtils.e(TAG, " receive data form fail!");
                return null;
            }
            return jsonData;
        }

        /**
         * Dispatches on oper_type. A missing value gives 0 through optInt and lands in the default
         * branch.
         */
        private void handleReceiveData(JSONObject json) {
            if (json == null) {
                LogUtils.w(TAG, " receive data form fail, is empty json!");
                return;
            }
            String receiveVersion = json.optString("version");
            if (TextUtils.isEmpty(receiveVersion)) {
                LogUtils.i(TAG, "version is empty!");
            }
            int operType = json.optInt("oper_type");
            LogUtils.i(TAG, " remote version:" + receiveVersion + ",operType:" + operType);
            switch (operType) {
                // handshake
                case ConstantDevicePair.HANDSHAKE_OPER_TYPE:
                    syncPhoneTime(json);
                    String data = json.optString("data");
                    DfxWrapper.getInstance().traceBegin(json.optString("trace_id"));
                    DeviceInfo deviceInfo = getDeviceInfoByJsonData(data);
                    if (deviceInfo == null) {
                        LogUtils.w(TAG, "device info is empty.");
                        return;
                    }
                    deviceInfo.setSummary(mDeviceSummary);
                    // The link device must be stored before the reply, because getSendData reads
                    // it to set usb_connection and to decide on a pin_code.
                    DeviceStorageAdapter.getInstance().setLinkDeviceInfo(deviceInfo);
                    handleNearbySendData(getHandShakeData());
                    break;
                // auth data
                case ConstantDevicePair.THROUGH_HICHAIN_OPER_TYPE:
                    if (isConnectFailedWithReason(json)) {
                        LogUtils.w(TAG, "has connect failed reason field, reject connection");
                        return;
                    }
                    String newData = json.optString("data");
                    DeviceInfo device = DeviceStorageAdapter.getInstance().getLinkDeviceInfo();
                    if (device != null) {
                        String pinCode = null;
                        // The PIN is passed only when the peer said has_pin during the handshake.
                        // Otherwise pinCode stays null.
                        if (device.hasPin()) {
                            pinCode = mPinCode;
                        }
                        LogUtils.i(TAG, "has Pin: " + device.hasPin());
                        HiChainAuthControl.getInstance().receiveData(CommonUtil.stringToBytes(newData),
                                CarInfoAdapter.getInstance().getCarInfo().getDeviceId(),
                                device.getDeviceId(), pinCode);
                        LogUtils.i(TAG, "auth step finished.");
                    } else {
                        LogUtils.w(TAG, "now link device is null");
                    }
                    // Runs after every auth message, including when no link device is stored.
                    HiChainAuthControl.getInstance().resetAuth(false);
                    break;
                default:
                    LogUtils.i(TAG, " invalid data");
                    break;
            }
        }

        /**
         * Reports the peer's failure code and rejects the last stored channel request if there is
         * one. It returns true in both cases, so the message is dropped.
         */
        private boolean isConnectFailedWithReason(JSONObject json) {
            if (!json.has("connect_failed_reason")) {
                return false;
            }
            int errorCode = json.optInt("connect_failed_reason");
            AuthCallbackAdapter.getInstance().getAuthCallbackMethods().authenticationFailed(errorCode);
            if (mChannelCreateRequest == null) {
                LogUtils.w(TAG, "channelCreateRequest is null");
                return true;
            }
            mChannelCreateRequest.reject();
            return true;
        }

        /**
         * Parses the nested JSON text from the handshake data field. Missing keys become empty
         * strings or false, and the MAC comes from the socket, not from the message.
         */
        private DeviceInfo getDeviceInfoByJsonData(String jsonText) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonText);
            } catch (JSONException jsonException) {
                LogUtils.i(TAG, " receive data form fail!");
                return null;
            }
            DeviceInfo deviceInfo = new DeviceInfo();
            String deviceId = jsonObject.optString("deviceId");
            String deviceName = jsonObject.optString("devicename");
            deviceInfo.setDeviceId(deviceId);
            deviceInfo.setDeviceName(deviceName);
            deviceInfo.setDeviceMac(mDeviceMac);
            deviceInfo.setSaveTime(System.currentTimeMillis());
            boolean hasPin = jsonObject.optBoolean("has_pin");
            LogUtils.i(TAG, "has pin : " + hasPin);
            deviceInfo.setHasPin(hasPin);
            boolean usbConnection = jsonObject.optBoolean("usb_connection");
            LogUtils.i(TAG, "is usb connection : " + usbConnection);
            deviceInfo.setIsUsbConnection(usbConnection);
            // auto_connect_state is applied only when present, so DeviceInfo keeps its own default
            // otherwise.
            if (jsonObject.has("auto_connect_state")) {
                boolean isAutoConnectOpen = jsonObject.optBoolean("auto_connect_state");
                LogUtils.i(TAG, "is auto connect state open : " + isAutoConnectOpen);
                deviceInfo.setIsAutoConnectOpen(isAutoConnectOpen);
            }

            boolean isSupportSuperLauncher = jsonObject.optBoolean("_launcher");
            LogUtils.i(TAG, "is support super launcher : " + isSupportSuperLauncher);
            // The launcher flag is saved in preferences under the peer MAC followed by
            // "_launcher", so it is kept per device.
            PreferenceUtils.putBoolean(mContext, mDeviceMac + "_launcher",
                    isSupportSuperLauncher);
            return deviceInfo;
        }

        /**
         * Forwards the phone time only when synctime is positive. A missing field reads as 0 and
         * is skipped.
         */
        private void syncPhoneTime(JSONObject json) {
            long phoneTimeSecond = json.optLong("synctime");
            LogUtils.i(TAG, "receive phoneTimeSecond:" + phoneTimeSecond);
            if (phoneTimeSecond > 0) {
                LogUtils.i(TAG, "receive phoneTimeSecond succeed.");
                AuthCallbackMethods authCallBackMethods = AuthCallbackAdapter.getInstance()
                    .getAuthCallbackMethods();
                if (authCallBackMethods != null) {
                    authCallBackMethods.syncPhoneTime(phoneTimeSecond);
                }
            } else {
                LogUtils.i(TAG, "receive phoneTimeSecond failed!");
            }
        }
    }

}
