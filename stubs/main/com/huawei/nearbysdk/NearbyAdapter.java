/*
 * Stand-in for the Nearby SDK client's NearbyAdapter (outside library): one adapter per process,
 * socket listeners by business type and id, and openNearbySocket to phones that NearbyPhone made
 * reachable.
 */
package com.huawei.nearbysdk;

import android.content.Context;

import com.huawei.nearbysdk.NearbyConfig.BusinessTypeEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The car's entry to the Nearby service.
 */
public class NearbyAdapter {
    /**
     * onCreateFail code when no reachable device has the requested MAC.
     */
    private static final int ERROR_DEVICE_NOT_FOUND = -1;

    private static NearbyAdapter sInstance;

    private final List<Registration> mRegistrations = new ArrayList<>();

    private final NearbyDeviceManager mDeviceManager = new NearbyDeviceManager();

    private NearbyAdapter() {
    }

    /**
     * Makes (or reuses) the adapter and hands it to the callback.
     *
     * @param context context
     * @param callback receives the adapter
     */
    public static void createInstance(Context context, NearbyAdapterCallback callback) {
        NearbyAdapter adapter;
        synchronized (NearbyAdapter.class) {
            if (sInstance == null) {
                sInstance = new NearbyAdapter();
            }
            adapter = sInstance;
        }
        callback.onAdapterGet(adapter);
    }

    /**
     * Drops the adapter; its listeners are no longer reached.
     */
    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    /**
     * Phone side: waits up to timeoutMs for a listener of the current adapter.
     */
    static SocketListener awaitListener(BusinessTypeEnum type, int businessId, long timeoutMs)
        throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (NearbyAdapter.class) {
            while (true) {
                if (sInstance != null) {
                    for (Registration registration : sInstance.mRegistrations) {
                        if (registration.mType == type && registration.mBusinessId == businessId) {
                            return registration.mListener;
                        }
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                NearbyAdapter.class.wait(left);
            }
        }
    }

    /**
     * Registers a listener for channel requests of one business type and id.
     */
    public void registerSocketListener(BusinessTypeEnum type, int businessId, SocketListener listener) {
        synchronized (NearbyAdapter.class) {
            mRegistrations.add(new Registration(type, businessId, listener));
            NearbyAdapter.class.notifyAll();
        }
    }

    /**
     * Removes every registration of the listener.
     */
    public void unRegisterSocketListener(SocketListener listener) {
        synchronized (NearbyAdapter.class) {
            mRegistrations.removeIf(registration -> registration.mListener == listener);
        }
    }

    /**
     * Opens a channel to the device's Bluetooth MAC; the result comes to the listener on another
     * thread: onCreateSuccess when a NearbyPhone with that MAC is reachable, else onCreateFail.
     *
     * @return false if device or listener is missing
     */
    public boolean openNearbySocket(BusinessTypeEnum type, int channel, int businessId, String tag,
        NearbyDevice device, int timeoutMs, CreateSocketListener listener) {
        if (device == null || listener == null) {
            return false;
        }
        new Thread(() -> {
            NearbyPhone phone = NearbyPhone.findReachable(device.getBluetoothMac());
            if (phone == null) {
                listener.onCreateFail(ERROR_DEVICE_NOT_FOUND);
                return;
            }
            try {
                NearbySocket[] sockets = NearbySocket.pair(phone.getDevice(), channel);
                phone.offerIncoming(sockets[1]);
                listener.onCreateSuccess(sockets[0]);
            } catch (IOException e) {
                listener.onCreateFail(ERROR_DEVICE_NOT_FOUND);
            }
        }, "nearby-open").start();
        return true;
    }

    public NearbyDeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    private static class Registration {
        private final BusinessTypeEnum mType;

        private final int mBusinessId;

        private final SocketListener mListener;

        Registration(BusinessTypeEnum type, int businessId, SocketListener listener) {
            mType = type;
            mBusinessId = businessId;
            mListener = listener;
        }
    }
}
