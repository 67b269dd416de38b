/*
 * A binder stub that passes each custom recording call straight to the wrapped listener and
 * returns its result. Unlike the event transports it posts nothing to a looper, so the listener
 * runs on the thread that delivers the call and must answer there.
 */
package com.huawei.dmsdpsdk;

/**
 * The binder a DMSDPCarAudioCustomListener is handed to the service as; it answers on the calling
 * thread.
 */
class DMSDPCarAudCusLisTransport extends IDMSDPCarAudioCustomListener.Stub {
    private final DMSDPCarAudioCustomListener mListener;

    DMSDPCarAudCusLisTransport(DMSDPCarAudioCustomListener listener) {
        mListener = listener;
    }

    @Override
    public int openAudioRecordCustom(int sessionId, int audioSource, int sampleRate, int channelConfig,
            int audioFormat) {
        return mListener.openAudioRecordCustom(sessionId, audioSource, sampleRate, channelConfig, audioFormat);
    }

    @Override
    public byte[] readStreamBufferCustom(int sessionId, int length) {
        return mListener.readStreamBufferCustom(sessionId, length);
    }

    @Override
    public int closeAudioRecordCustom(int sessionId) {
        return mListener.closeAudioRecordCustom(sessionId);
    }
}
