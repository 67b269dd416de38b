package com.huawei.dmsdpsdk;

/**
 * Records car audio for the DMSDP service in a custom way.
 */
public interface DMSDPCarAudioCustomListener {
    /**
     * @return result code
     */
    int openAudioRecordCustom(int sessionId, int audioSource, int sampleRate, int channelConfig, int audioFormat);

    /**
     * @return up to length bytes of recorded audio
     */
    byte[] readStreamBufferCustom(int sessionId, int length);

    /**
     * @return result code
     */
    int closeAudioRecordCustom(int sessionId);
}
