/*
 * Reference-counts owners of one shared DMSDPAdapter binding under the DMSDP lock. createInstance
 * counts each call and records distinct callbacks, and only the first owner starts a bind. The
 * bind answer builds the single CarAdapter and tells every recorded callback at once. The death
 * recipient and the last releaseInstance both call release(), which clears all static state and
 * releases the DMSDPAdapter. The instance methods hold no state of their own: each takes the lock,
 * checks sDMSDPAdapter and forwards the call with BUSINESS_ID.
 */
package com.huawei.dmsdpsdk.hicar;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPAdapterCallback;
import com.huawei.dmsdpsdk.DMSDPCarAudioCustomListener;
import com.huawei.dmsdpsdk.DMSDPCarAudioListener;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.HwLog;
import com.huawei.dmsdpsdk.IDMSDPAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Singleton wrapper over DMSDPAdapter for the car business (business id 1). It has several owners
 * that create and release it independently: every createInstance callback gets onAdapterGet (null
 * when the service is not ready) and, when the service dies, onBinderDied; the binding is released
 * when as many releaseInstance calls as createInstance calls were made. Static state is touched
 * only under the DMSDP lock. Every call returns -2 when no adapter is held.
 */
public class CarAdapter {
    private static final String TAG = "CarAdapter";

    /**
     * Passed as the business id on every forwarded call.
     */
    private static final int BUSINESS_ID = 1;

    /**
     * Written into the device info by setDeviceInfo, whatever type the caller set.
     */
    private static final int DEVICE_TYPE_CAR = 4;

    /**
     * Distinct callbacks only, so a callback is told once even if it was registered more than
     * once.
     */
    private static final List<CarAdapterCallback> sCallbacks = new ArrayList<>();

    /**
     * Counts createInstance calls, not callbacks. For example, the same callback registered twice
     * gives a count of 2 with one list entry, and needs two releaseInstance calls.
     */
    private static int sOwnerCount = 0;

    /**
     * Non-null only between a successful bind answer and the next release; every instance method
     * checks it.
     */
    private static DMSDPAdapter sDMSDPAdapter = null;

    /**
     * The only instance. Its methods read the static state, so an instance kept after release
     * returns -2.
     */
    private static CarAdapter sCarAdapter = null;

    /**
     * Built under the DMSDP lock after sDMSDPAdapter is set; links to the service's death.
     */
    private CarAdapter() {
        // With no service binder no death link is made, and onBinderDied is then never sent for
        // this binding.
        IDMSDPAdapter service = sDMSDPAdapter.getDMSDPService();
        if (service == null) {
            return;
        }
        try {
            service.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    HwLog.i(TAG, "onBinderDied");
                    List<CarAdapterCallback> callbacks;
                    synchronized (DMSDPAdapter.getDMSDPLock()) {
                        // The copy is taken before release() clears the list. The callbacks run
                        // after the lock is left, so owner code never runs while the lock is held.
                        callbacks = new ArrayList<>(sCallbacks);
                        release();
                    }
                    for (CarAdapterCallback callback : callbacks) {
                        callback.onBinderDied();
                    }
                }
            }, 0);
        } catch (RemoteException ex) {
            HwLog.e(TAG, "service linkToDeath RemoteException");
        }
    }

    /**
     * Adds an owner. The callback gets the adapter at once when it is held, otherwise when the
     * service connects.
     *
     * @param context context
     * @param callback callback of this owner
     */
    public static void createInstance(Context context, CarAdapterCallback callback) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            HwLog.i(TAG, "createInstance");
            // Checked after taking the lock and before counting, so a rejected call leaves the
            // count unchanged.
            if (callback == null) {
                HwLog.e(TAG, "createInstance but callback is null");
                throw new IllegalArgumentException("createInstance but callback is null");
            }
            // Counted even when the callback is already listed.
            sOwnerCount++;
            if (!sCallbacks.contains(callback)) {
                sCallbacks.add(callback);
            }
            // With the adapter already held, the answer comes at once on the calling thread, still
            // under the lock.
            if (sCarAdapter != null) {
                callback.onAdapterGet(sCarAdapter);
                return;
            }
            // A second owner arriving while the bind is pending is answered with the first.
            if (sOwnerCount > 1) {
                return;
            }
            // Only the first owner gets here, so one bind serves every owner counted while it is
            // pending.
            DMSDPAdapter.createInstance(context, new DMSDPAdapterCallback() {
                @Override
                public void onAdapterGet(DMSDPAdapter dmsdpAdapter) {
                    synchronized (DMSDPAdapter.getDMSDPLock()) {
                        HwLog.i(TAG, "DMSDPAdapter.createInstance onAdapterGet");
                        // Copied first, because release() below clears sCallbacks.
                        List<CarAdapterCallback> callbacks = new ArrayList<>(sCallbacks);
                        // If the only owner released before the answer, the count is 0 and its
                        // release already cleared the list, so no callback is told. If the adapter
                        // is null, every waiting callback gets null and the state is reset, so
                        // owners must call createInstance again.
                        if (dmsdpAdapter == null || sOwnerCount == 0) {
                            // Not ready, or every owner released while the bind was pending.
                            release();
                        } else if (sCarAdapter == null) {
                            // Set before the constructor runs, because the constructor reads
                            // sDMSDPAdapter to link to the service's death.
                            sDMSDPAdapter = dmsdpAdapter;
                            sCarAdapter = new CarAdapter();
                        }
                        for (CarAdapterCallback carAdapterCallback : callbacks) {
                            carAdapterCallback.onAdapterGet(sCarAdapter);
                        }
                    }
                }

                // Empty, because death is handled by the recipient linked in the constructor.
                @Override
                public void onBinderDied() {
                }
            });
        }
    }

    /**
     * Removes an owner; the last one releases the DMSDPAdapter.
     */
    public static void releaseInstance() {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            HwLog.i(TAG, "releaseInstance, owners " + sOwnerCount);
            // A release with no owners is ignored; only the step from one owner to zero releases.
            if (sOwnerCount > 0 && --sOwnerCount == 0) {
                release();
            }
        }
    }

    /**
     * Callers already hold the DMSDP lock. After this, every instance method returns -2 until a
     * new createInstance succeeds.
     */
    private static void release() {
        sOwnerCount = 0;
        sCallbacks.clear();
        sCarAdapter = null;
        sDMSDPAdapter = null;
        DMSDPAdapter.releaseInstance();
    }

    /**
     * Sends the car's device info, stamped with the car device type.
     *
     * @param deviceInfo device info
     * @return result code
     */
    public int setDeviceInfo(DeviceInfo deviceInfo) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            // A null deviceInfo also gives -2.
            if (sDMSDPAdapter == null || deviceInfo == null) {
                HwLog.e(TAG, "setDeviceInfo but sDMSDPAdapter or deviceInfo is null");
                return -2;
            }
            // Changes the caller's object, not a copy.
            deviceInfo.setDeviceType(DEVICE_TYPE_CAR);
            return sDMSDPAdapter.setDeviceInfo(BUSINESS_ID, deviceInfo);
        }
    }

    /**
     * @param dmsdpListener listener
     * @return result code
     */
    public int registerDMSDPListener(DMSDPListener dmsdpListener) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "registerDMSDPListener but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.registerDMSDPListener(BUSINESS_ID, dmsdpListener);
        }
    }

    /**
     * @param dmsdpListener listener
     * @return result code
     */
    public int unRegisterDMSDPListener(DMSDPListener dmsdpListener) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "unRegisterDMSDPListener but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.unRegisterDMSDPListener(BUSINESS_ID, dmsdpListener);
        }
    }

    /**
     * @param device device
     * @param dataType data type
     * @param listener listener
     * @return result code
     */
    public int registerDataListener(DMSDPDevice device, int dataType, DataListener listener) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "registerDataListener but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.registerDataListener(BUSINESS_ID, device, dataType, listener);
        }
    }

    /**
     * @param device device
     * @param dataType data type
     * @return result code
     */
    public int unRegisterDataListener(DMSDPDevice device, int dataType) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "unRegisterDataListener but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.unRegisterDataListener(BUSINESS_ID, device, dataType);
        }
    }

    /**
     * @param device device
     * @param dataType data type
     * @param data data
     * @return result code
     */
    public int sendData(DMSDPDevice device, int dataType, byte[] data) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "sendData but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.sendData(BUSINESS_ID, device, dataType, data);
        }
    }

    /**
     * @param keyCode key code
     * @param action action, 0 to 2
     * @return result code
     */
    public int sendKeyEvent(int keyCode, int action) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "sendKeyEvent but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.sendKeyEvent(BUSINESS_ID, keyCode, action);
        }
    }

    /**
     * @param hotWord hot word
     * @return result code
     */
    public int sendHotWord(String hotWord) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "sendHotWord but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.sendHotWord(BUSINESS_ID, hotWord);
        }
    }

    /**
     * @param service device service
     * @param updateType update type, such as 204 start, 205 stop, 202 pause
     * @return result code
     */
    public int updateDeviceService(DMSDPDeviceService service, int updateType) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "updateDeviceService but sDMSDPAdapter is null");
                return -2;
            }
            // The extra-arguments parameter is always passed as null.
            return sDMSDPAdapter.updateDeviceService(BUSINESS_ID, service, updateType, null);
        }
    }

    /**
     * @param channelType channel type
     * @param device device
     * @return result code
     */
    public int connectDevice(int channelType, DMSDPDevice device) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "connectDevice but sDMSDPAdapter is null");
                return -2;
            }
            // No extra connection arguments are passed.
            return sDMSDPAdapter.connectDevice(BUSINESS_ID, channelType, device, null);
        }
    }

    /**
     * @param channelType channel type
     * @param device device
     * @return result code
     */
    public int disconnectDevice(int channelType, DMSDPDevice device) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "disconnectDevice but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.disconnectDevice(BUSINESS_ID, channelType, device);
        }
    }

    /**
     * @param listener listener
     * @return result code
     */
    public int registerDmsdpCarAudioListener(DMSDPCarAudioListener listener) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "registerDmsdpCarAudioListener but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.registerDmsdpCarAudioListener(BUSINESS_ID, listener);
        }
    }

    /**
     * @param listener listener
     * @return result code
     */
    public int unRegisterDmsdpCarAudioListener(DMSDPCarAudioListener listener) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioListener but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.unRegisterDmsdpCarAudioListener(BUSINESS_ID, listener);
        }
    }

    /**
     * @param listener listener
     * @return result code
     */
    public int registerDmsdpCarAudioCustomListener(DMSDPCarAudioCustomListener listener) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "registerDmsdpCarAudioCustomListener but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.registerDmsdpCarAudioCustomListener(BUSINESS_ID, listener);
        }
    }

    /**
     * @param listener listener
     * @return result code
     */
    public int unRegisterDmsdpCarAudioCusListener(DMSDPCarAudioCustomListener listener) {
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioCusListener but sDMSDPAdapter is null");
                return -2;
            }
            return sDMSDPAdapter.unRegisterDmsdpCarAudioCustomListener(BUSINESS_ID, listener);
        }
    }

    /**
     * @param params report data
     */
    public void reportData(Map<String, Object> params) {
        // With no adapter held the data is dropped silently, since this method returns nothing.
        synchronized (DMSDPAdapter.getDMSDPLock()) {
            if (sDMSDPAdapter == null) {
                HwLog.e(TAG, "reportData but sDMSDPAdapter is null");
                return;
            }
            sDMSDPAdapter.reportData(params);
        }
    }

    /**
     * Answers createInstance.
     */
    public interface CarAdapterCallback {
        /**
         * @param carAdapter the adapter, or null when the service is not ready
         */
        void onAdapterGet(CarAdapter carAdapter);

        /**
         * The DMSDP service died; the adapter is released.
         */
        void onBinderDied();
    }
}
