/*
 * Wraps a shared DMSDPAdapter connection in a singleton that lets an app register listeners,
 * connect to a device by ID, send commands, and receive camera data. createInstance must be called
 * first: it asks DMSDPAdapter for its instance asynchronously, stores the result in static state,
 * and hands the WearAdapter to the caller's callback. All static state is guarded by the lock from
 * DMSDPAdapter.getDMSDPLock(). Each instance method returns -2 when no adapter is held; otherwise
 * it returns whatever the forwarded adapter call returns. Outgoing commands are packed into byte
 * arrays and sent through sendData with a per-command data type, while InnerDataListener routes
 * incoming data by type into camera events, video frames or images.
 */
package com.huawei.dmsdpsdk.wear;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPAdapterCallback;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.HwLog;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.util.Util;

import java.nio.charset.StandardCharsets;

public class WearAdapter {
    private static final String TAG = "WearAdapter";

    public static final int DEVICE_SERVICE_TYPE_REMOTECTRL = 0x8000;

    /**
     * Together with MODE_YUV, this color format is stamped onto every VideoDataPara built for an
     * incoming video frame.
     */
    public static final int COLOR_FORMAT_YUV420SEMIPLANAR = 21;

    public static final int MODE_YUV = 1;

    /**
     * These key codes are sent by startRemoteCamera, pausePreview and resumePreview through
     * sendKeyEvent, each with action 1.
     */
    private static final int KEYCODE_STARTREMOTECAMERA = 3000;

    private static final int KEYCODE_PAUSE_PREVIEW = 3001;

    private static final int KEYCODE_RESUME_PREVIEW = 3002;

    /**
     * This is the number of leading bytes that hold the event type in a camera event payload.
     */
    private static final int BYTE_ARRAY_LENGTH_OF_INT = 4;

    /**
     * This default size is reported for every video frame, because the frame size is never read
     * from the payload.
     */
    private static final int CAMERA_WIDTH_DEFAULT = 640;

    private static final int CAMERA_HEIGHT_DEFAULT = 480;

    private static WearAdapterCallback sWearAdapterCallback = null;

    private static DMSDPAdapter sDMSDPAdapter = null;

    private static WearAdapter sWearAdapter = null;

    /**
     * The constructor reads sDMSDPAdapter, so it may only run after that field is assigned, which
     * onAdapterGet does just before constructing. If the service is null or linking fails, no
     * death notification will arrive for this instance.
     */
    private WearAdapter() {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            IDMSDPAdapter service = sDMSDPAdapter.getDMSDPService();
            if (service != null) {
                IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        HwLog.i(TAG, "onBinderDied");
                        // releaseInstance clears the callback, so keep a reference first
                        WearAdapterCallback callback = sWearAdapterCallback;
                        releaseInstance();
                        if (callback != null) {
                            callback.onBinderDied();
                        }
                    }
                };
                try {
                    // Linking the recipient means that service death releases the singleton and
                    // tells the current callback through onBinderDied.
                    service.asBinder().linkToDeath(deathRecipient, 0);
                }
                catch (RemoteException ex) {
                    HwLog.e(TAG, "service linkToDeath RemoteException");
                }
            }
        }
    }

    /**
     * A null listener throws IllegalArgumentException. Every call replaces the stored callback,
     * even when an instance already exists, so the last caller is the one told about a later
     * binder death. When an instance exists, onAdapterGet fires synchronously on the calling
     * thread before this method returns.
     */
    public static void createInstance(Context context, WearAdapterCallback listener) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            HwLog.i(TAG, "createInstance");
            if (listener == null) {
                HwLog.e(TAG, "createInstance but callback is null");
                throw new IllegalArgumentException("createInstance but callback is null");
            }
            sWearAdapterCallback = listener;
            if (sWearAdapter != null) {
                HwLog.i(TAG, "createInstance but callback has been exist");
                listener.onAdapterGet(sWearAdapter);
                return;
            }
            HwLog.i(TAG, "call DMSDPAdapter createInstance");
            // Without an existing instance, the result arrives later through this callback. Its
            // own onBinderDied is empty because death is handled by the recipient linked in the
            // constructor.
            DMSDPAdapter.createInstance(context, new DMSDPAdapterCallback() {
                @Override
                public void onAdapterGet(DMSDPAdapter dmsdpAdapter) {
                    synchronized(DMSDPAdapter.getDMSDPLock()) {
                        HwLog.i(TAG, "DMSDPAdapter.createInstance onAdapterGet");
                        // A null adapter means none could be obtained, so the caller is told
                        // through onBinderDied and the static state is cleared.
                        if (dmsdpAdapter == null) {
                            sWearAdapterCallback.onBinderDied();
                            releaseInstance();
                            return;
                        }
                        // This guard makes a repeated delivery reuse the existing singleton
                        // instead of building a second one and linking another death recipient.
                        if (sWearAdapter == null) {
                            sDMSDPAdapter = dmsdpAdapter;
                            sWearAdapter = new WearAdapter();
                        }
                        sWearAdapterCallback.onAdapterGet(sWearAdapter);
                    }
                }

                @Override
                public void onBinderDied() {
                }
            });
        }
    }

    /**
     * This clears the singleton and the callback and releases the DMSDPAdapter instance, so
     * createInstance must be called again to get a new adapter.
     */
    public static void releaseInstance() {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            HwLog.i(TAG, "releaseInstance");
            sWearAdapter = null;
            sWearAdapterCallback = null;
            DMSDPAdapter.releaseInstance();
        }
    }

    /**
     * This returns -2 when there is no adapter or deviceInfo is null. It changes the caller's
     * DeviceInfo object itself, setting type 9 and property 5032 to true, before forwarding it
     * with the value 8.
     */
    public int setDeviceInfo(DeviceInfo deviceInfo) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            HwLog.i(TAG, "come in setDeviceInfo...");
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "setDeviceInfo but sDMSDPAdapter is null");
                return -2;
            }
            if (deviceInfo == null) {
                HwLog.e(TAG, "setDeviceInfo but deviceInfo is null");
                return -2;
            }
            deviceInfo.setDeviceType(9);
            deviceInfo.addProperties(5032, true);
            return sDMSDPAdapter.setDeviceInfo(8, deviceInfo);
        }
    }

    /**
     * This forwards the listener with the same leading value 8 used by the other adapter calls.
     */
    public int registerDMSDPListener(DMSDPListener dmsdpListener) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "registerDMSDPListener but sDMSDPAdapter is null");
                return -2;
            }
            HwLog.i(TAG, "registerDMSDPListener");
            return sDMSDPAdapter.registerDMSDPListener(8, dmsdpListener);
        }
    }

    public int unRegisterDMSDPListener(DMSDPListener dmsdpListener) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "unRegisterDMSDPListener but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.unRegisterDMSDPListener(8, dmsdpListener);
        }
    }

    /**
     * The caller's listener is wrapped in an InnerDataListener that decodes raw data types. The
     * device is identified by a new DMSDPDevice built from deviceId and 1, and -1 is passed as the
     * third argument.
     */
    public int registerDataListener(String deviceId, DataListener listener) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "registerDataListener but sDMSDPAdapter is null");
                return -2;
            }
            DMSDPDevice dmsdpDevice = new DMSDPDevice(deviceId, 1);
            InnerDataListener innerDataListener = new InnerDataListener(listener);
            return sDMSDPAdapter.registerDataListener(8, dmsdpDevice,
                    -1, innerDataListener);
        }
    }

    /**
     * This uses the same device construction and -1 as registerDataListener, so both calls address
     * the same registration.
     */
    public int unRegisterDataListener(String deviceId) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "unRegisterDataListener but sDMSDPAdapter is null");
                return -2;
            }
            DMSDPDevice dmsdpDevice = new DMSDPDevice(deviceId, 1);
            return sDMSDPAdapter.unRegisterDataListener(8, dmsdpDevice,
                    -1);
        }
    }

    /**
     * connectDevice and disconnectDevice both pass 15 as the second argument, so any change to it
     * must be made in both.
     */
    public int connectDevice(String deviceId) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "connectDevice but sDMSDPAdapter is null");
                return -2;
            }
            DMSDPDevice dmsdpDevice = new DMSDPDevice(deviceId, 1);
            return sDMSDPAdapter.connectDevice(8,
                    15, dmsdpDevice, null);
        }
    }

    public int disconnectDevice(String deviceId) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "disconnectDevice but sDMSDPAdapter is null and return");
                return -2;
            }
            DMSDPDevice dmsdpDevice = new DMSDPDevice(deviceId, 1);
            return sDMSDPAdapter.disconnectDevice(8,
                    15, dmsdpDevice);
        }
    }

    /**
     * serviceType is turned into bytes by Util.intToByteArray and sent as data type 30; for
     * example, DEVICE_SERVICE_TYPE_REMOTECTRL can be passed here.
     */
    public int startDeviceService(String deviceId, int serviceType) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "startDeviceService but sDMSDPAdapter is null");
                return -2;
            }
            DMSDPDevice dmsdpDevice = new DMSDPDevice(deviceId, 1);
            byte[] data = Util.intToByteArray(serviceType);
            return sDMSDPAdapter.sendData(8, dmsdpDevice,
                    30, data);
        }
    }

    /**
     * These three wrappers differ only in the key code they send.
     */
    public int startRemoteCamera(String deviceId) {
        return sendKeyEvent(deviceId, KEYCODE_STARTREMOTECAMERA, 1);
    }

    public int pausePreview(String deviceId) {
        return sendKeyEvent(deviceId, KEYCODE_PAUSE_PREVIEW, 1);
    }

    public int resumePreview(String deviceId) {
        return sendKeyEvent(deviceId, KEYCODE_RESUME_PREVIEW, 1);
    }

    public int sendKeyEvent(String deviceId, int keyCode, int action) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "sendKeyEvent but sDMSDPAdapter is null");
                return -2;
            }
            // payload: key code bytes followed by action bytes
            byte[] bKeycode = Util.intToByteArray(keyCode);
            byte[] bAction = Util.intToByteArray(action);
            // The buffer length is taken from the two converted arrays rather than assumed, so the
            // action bytes start right after however many key code bytes there are.
            byte[] sendData = new byte[bKeycode.length + bAction.length];
            System.arraycopy(bKeycode, 0, sendData, 0, bKeycode.length);
            System.arraycopy(bAction, 0, sendData, bKeycode.length, bAction.length);
            DMSDPDevice dmsdpDevice = new DMSDPDevice(deviceId, 1);
            // Key events go out as data type 31; for example, pausePreview sends the bytes of 3001
            // followed by the bytes of 1.
            return sDMSDPAdapter.sendData(8, dmsdpDevice,
                    31, sendData);
        }
    }

    public int getRemotePic(String deviceId, String filePath) {
        synchronized(DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "getRemotePic but sDMSDPAdapter is null");
                return -2;
            }
            // A null or empty path is rejected before encoding. Otherwise the path is sent as
            // UTF-8 bytes under data type 32, so "a.jpg" becomes 5 bytes.
            if (filePath == null || filePath.isEmpty()) {
                HwLog.e(TAG, "getRemotePic but filePath is empty");
                return -2;
            }
            byte[] data = filePath.getBytes(StandardCharsets.UTF_8);
            DMSDPDevice dmsdpDevice = new DMSDPDevice(deviceId, 1);
            return sDMSDPAdapter.sendData(8, dmsdpDevice,
                    32, data);
        }
    }

    /**
     * onAdapterGet may run synchronously inside createInstance or later from the DMSDPAdapter
     * callback. onBinderDied runs after service death or when no adapter was obtained, and in the
     * death case the static state is already cleared.
     */
    public interface WearAdapterCallback {
        void onAdapterGet(WearAdapter wearAdapter);
        void onBinderDied();
    }

    /**
     * These methods receive data already decoded by InnerDataListener; each video frame comes with
     * a VideoDataPara carrying the fixed defaults.
     */
    public interface DataListener {
        void onVideoDataReceived(DMSDPDevice dmsdpDevice, VideoDataPara videoDataPara, byte[] data,
                int length);

        void onCameraEventReceived(DMSDPDevice dmsdpDevice, int type, String value);

        void onImageDataReceived(DMSDPDevice dmsdpDevice, byte[] data);
    }

    /**
     * This non-static inner class adapts the SDK's raw data listener to the caller's DataListener,
     * dispatching on the data type.
     */
    private class InnerDataListener implements com.huawei.dmsdpsdk.DataListener {
        private DataListener mDataListener;

        public InnerDataListener(DataListener listener) {
            mDataListener = listener;
        }

        @Override
        public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) {
            HwLog.d(TAG, "onDataReceive, dataType:" + dataType);
            if (mDataListener == null) {
                HwLog.e(TAG, "onDataReceived but mDataListener is null");
                return;
            }
            // Type 33 is decoded as a camera event, 34 is passed on as a video frame, and 35 as an
            // image. Any other type is logged and dropped.
            switch (dataType) {
                case 33:
                    onCameraEventReceived(device, data);
                    break;
                case 34:
                    // The length passed on is always the full array length, because the frame is
                    // forwarded without trimming.
                    onVideoDataReceived(device, data, data.length);
                    break;
                case 35:
                    onImageDataReceived(device, data);
                    break;
                default:
                    HwLog.e(TAG, "invalid dataType:" + dataType);
                    break;
            }
        }

        // first four bytes hold the event type, the rest is the UTF-8 event value
        private void onCameraEventReceived(DMSDPDevice device, byte[] data) {
            // Payloads shorter than four bytes are dropped. A payload of exactly four bytes gives
            // an empty value string, and a 6-byte payload gives the type from bytes 0 to 3 and a
            // 2-byte value.
            if (data == null || data.length < BYTE_ARRAY_LENGTH_OF_INT) {
                HwLog.e(TAG, "onCameraEventReceived but data length is invalid");
                return;
            }
            byte[] typebyte = new byte[BYTE_ARRAY_LENGTH_OF_INT];
            Util.arraycopy(data, 0, typebyte, 0, BYTE_ARRAY_LENGTH_OF_INT);
            int type = Util.byteArrayToInt(typebyte);
            byte[] valuebyte = new byte[data.length - BYTE_ARRAY_LENGTH_OF_INT];
            Util.arraycopy(data, BYTE_ARRAY_LENGTH_OF_INT, valuebyte, 0, data.length
                    - BYTE_ARRAY_LENGTH_OF_INT);
            String value = new String(valuebyte, StandardCharsets.UTF_8);
            HwLog.d(TAG, "onCameraEventReceived, type:" + type + ", value:" + value);
            mDataListener.onCameraEventReceived(device, type, value);
        }

        private void onVideoDataReceived(DMSDPDevice device, byte[] data, int length) {
            // A new VideoDataPara is built for each frame with 640x480, format 21 and MODE_YUV, so
            // a receiver changing one does not affect the others.
            VideoDataPara videoDataPara = new VideoDataPara();
            videoDataPara.setWidth(CAMERA_WIDTH_DEFAULT);
            videoDataPara.setHeight(CAMERA_HEIGHT_DEFAULT);
            videoDataPara.setColorFormat(COLOR_FORMAT_YUV420SEMIPLANAR);
            videoDataPara.setMode(MODE_YUV);
            mDataListener.onVideoDataReceived(device, videoDataPara, data, length);
        }

        private void onImageDataReceived(DMSDPDevice device, byte[] data) {
            HwLog.d(TAG, "onImageDataReceived");
            mDataListener.onImageDataReceived(device, data);
        }
    }

    /**
     * This is a plain holder whose fields stay 0 until set. Because it is a non-static inner
     * class, constructing one needs an enclosing WearAdapter.
     */
    public class VideoDataPara {
        private int mode;
        private int width;
        private int height;
        private int colorFormat;

        public VideoDataPara() {
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getColorFormat() {
            return colorFormat;
        }

        public void setColorFormat(int colorFormat) {
            this.colorFormat = colorFormat;
        }
    }
}
