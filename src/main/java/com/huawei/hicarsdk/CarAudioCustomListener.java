package com.huawei.hicarsdk;

/**
 * The listener for the SDK to interact with the HiCar APP.
 */
public interface CarAudioCustomListener {
    /**
     * Open audio record custom.
     *
     * @param sampleRateInHz The sample rate expressed in hertz.
     * @param channelConfig  Describes the configuration of the audio channels.
     * @param audioFormat    The format in which the audio data is represented.
     * @param bufferSize     The total size (in bytes) of the internal buffer where audio data is read from.
     * @param channels       Input audio channels.
     * @return int
     */
    int openAudioRecordCustom(int sampleRateInHz, int channelConfig, int audioFormat, int bufferSize, int channels);

    /**
     * Read stream buffer custom.
     *
     * @param id               class AudioRecord ID.
     * @param audioBufferSizec the size of the audio buffer.
     * @return byte[]
     */
    byte[] readStreamBufferCustom(int id, int audioBufferSizec);

    /**
     * Close audio record custom.
     *
     * @param id class AudioRecord ID.
     * @return int
     */
    int closeAudioRecordCustom(int id);
}
