/*
 * Phone side of the Nearby SDK client stand-in (the Nearby service on a phone), for tests and the
 * example that play the phone. A phone is a Bluetooth MAC and summary that can:
 * - requestChannel(type, businessId, channel): ask the car for a channel; the car's SocketListener
 *   for that type and id gets a ChannelCreateRequest, and once the car accepts, the phone holds the
 *   other end of the car's NearbySocket;
 * - setReachable(true) and awaitChannel(ms): be reached by the car's openNearbySocket to its MAC.
 * Closing the phone's end makes the car's reads throw IOException (end of stream on a USB channel).
 */
package com.huawei.nearbysdk;

import com.huawei.nearbysdk.NearbyConfig.BusinessTypeEnum;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A phone as the car's Nearby service sees it.
 */
public class NearbyPhone {
    private static final long REQUEST_TIMEOUT_MS = 10000;

    private static final Map<String, NearbyPhone> REACHABLE = new ConcurrentHashMap<>();

    private final NearbyDevice mDevice;

    private final BlockingQueue<NearbySocket> mIncoming = new LinkedBlockingQueue<>();

    /**
     * @param bluetoothMac the phone's Bluetooth MAC
     * @param summary the phone's summary
     */
    public NearbyPhone(String bluetoothMac, String summary) {
        mDevice = new NearbyDevice.Builder().withBrMac(bluetoothMac).withSummary(summary).build();
    }

    static NearbyPhone findReachable(String bluetoothMac) {
        return bluetoothMac == null ? null : REACHABLE.get(bluetoothMac);
    }

    NearbyDevice getDevice() {
        return mDevice;
    }

    void offerIncoming(NearbySocket socket) {
        mIncoming.add(socket);
    }

    /**
     * Asks the car for a channel and waits for its answer.
     *
     * @param type business type (InstantMessage for Bluetooth, Data for USB)
     * @param businessId business id the car listens on
     * @param channel channel number the car reads back (2 Bluetooth, 6 USB)
     * @return the phone's end of the channel
     * @throws IOException if no car listens for the type, or the car rejects the request
     */
    public NearbySocket requestChannel(BusinessTypeEnum type, int businessId, int channel) throws IOException {
        try {
            SocketListener listener = NearbyAdapter.awaitListener(type, businessId, REQUEST_TIMEOUT_MS);
            if (listener == null) {
                throw new IOException("no listener for " + type);
            }
            NearbySocket[] sockets = NearbySocket.pair(mDevice, channel);
            ChannelCreateRequest request = new ChannelCreateRequest(type, businessId, mDevice, sockets[0]);
            listener.onConnectRequest(request);
            if (!request.awaitAccepted(REQUEST_TIMEOUT_MS)) {
                sockets[1].close();
                throw new IOException("channel rejected");
            }
            return sockets[1];
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * Makes this phone reachable (or not) by the car's openNearbySocket.
     */
    public void setReachable(boolean isReachable) {
        if (isReachable) {
            REACHABLE.put(mDevice.getBluetoothMac(), this);
        } else {
            REACHABLE.remove(mDevice.getBluetoothMac(), this);
        }
    }

    /**
     * Waits for a channel the car opened to this phone.
     *
     * @return the phone's end, or null after timeoutMs
     */
    public NearbySocket awaitChannel(long timeoutMs) throws InterruptedException {
        return mIncoming.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
