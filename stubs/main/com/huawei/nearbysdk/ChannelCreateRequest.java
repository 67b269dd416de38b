/*
 * Stand-in for the Nearby SDK client's ChannelCreateRequest (outside library): a phone's request
 * for a channel, made by NearbyPhone.requestChannel and handed to the car's SocketListener.
 */
package com.huawei.nearbysdk;

import com.huawei.nearbysdk.NearbyConfig.BusinessTypeEnum;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A pending channel request; the car accepts or rejects it.
 */
public class ChannelCreateRequest {
    private final BusinessTypeEnum mBusinessType;

    private final int mBusinessId;

    private final NearbyDevice mRemoteDevice;

    private final NearbySocket mCarSocket;

    private final CountDownLatch mDecided = new CountDownLatch(1);

    private boolean mIsAccepted;

    ChannelCreateRequest(BusinessTypeEnum businessType, int businessId, NearbyDevice remoteDevice,
        NearbySocket carSocket) {
        mBusinessType = businessType;
        mBusinessId = businessId;
        mRemoteDevice = remoteDevice;
        mCarSocket = carSocket;
    }

    public int getBusinessId() {
        return mBusinessId;
    }

    public BusinessTypeEnum getBusinessType() {
        return mBusinessType;
    }

    public NearbyDevice getRemoteNearbyDevice() {
        return mRemoteDevice;
    }

    /**
     * Refuses a request that is still pending; the phone's end is then closed. An accepted
     * channel is left open.
     */
    public synchronized void reject() {
        if (mDecided.getCount() > 0) {
            mCarSocket.close();
            mDecided.countDown();
        }
    }

    /**
     * Accepts the request.
     *
     * @param timeoutMs time the phone is waited for
     * @return the car's end of the channel
     * @throws IOException if the request was already rejected or the phone gave up
     */
    public synchronized NearbySocket acceptTimer(int timeoutMs) throws IOException {
        if (mDecided.getCount() == 0) {
            throw new IOException("channel request closed");
        }
        mIsAccepted = true;
        mDecided.countDown();
        return mCarSocket;
    }

    /**
     * Phone side: waits for the car's answer; a request left unanswered is closed.
     */
    boolean awaitAccepted(long timeoutMs) throws InterruptedException {
        if (!mDecided.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            reject();
        }
        synchronized (this) {
            return mIsAccepted;
        }
    }
}
