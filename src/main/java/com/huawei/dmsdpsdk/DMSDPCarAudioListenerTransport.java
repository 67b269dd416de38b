/*
 * A binder stub that passes both audio questions straight to the wrapped listener. Nothing is
 * posted to a looper, because the answer must be returned to the caller.
 */
package com.huawei.dmsdpsdk;

import java.util.Map;

/**
 * The binder a DMSDPCarAudioListener is handed to the service as; it answers on the calling thread.
 */
class DMSDPCarAudioListenerTransport extends IDMSDPCarAudioListener.Stub {
    private final DMSDPCarAudioListener mListener;

    DMSDPCarAudioListenerTransport(DMSDPCarAudioListener listener) {
        mListener = listener;
    }

    /**
     * The raw Map from the binder is handed on as Map<String, String> unchecked, so entries of
     * other types are not rejected here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] type, int[] usage, int interactionType,
            Map arg) {
        return mListener.getCustomizedAudioAttributes(type, usage, interactionType, arg);
    }

    @Override
    public int getCarAudioRecordingStatus() {
        return mListener.getCarAudioRecordingStatus();
    }
}
