package com.huawei.dmsdpsdk;

/**
 * Custom car audio recording driven by the DMSDP service, answered synchronously.
 */
interface IDMSDPCarAudioCustomListener {
    int openAudioRecordCustom(int sessionId, int audioSource, int sampleRate, int channelConfig, int audioFormat);

    byte[] readStreamBufferCustom(int sessionId, int length);

    int closeAudioRecordCustom(int sessionId);
}
