package com.huawei.hicarsdk;

import com.huawei.dmsdpsdk.CustomizedAudioAttributes;

import java.util.Map;

/**
 * The listener for the SDK to interact with the HiCar APP.
 */
public class CarAudioListener {
    /**
     * Indicates whether voice recognition is being recorded.
     *
     * @return int.
     */
    public int getCarAudioRecordingStatus() {
        // The car machine returns whether to record the attributes of an audio stream..
        return 0;
    }

    /**
     * Obtains audio stream attributes.
     *
     * @param usages       Attributes, which indicate the audio stream service scenario,
     *                     such as USAGE_VIRTUAL_SOURCE and USAGE_UNKNOWN.
     * @param contentTypes Attributes that indicate the audio stream content type,
     *                     such as AUDIO_CONTENT_TYPE_UNKNOWN and AUDIO_CONTENT_TYPE_MUSIC.
     * @param flags        Attributes used to restrict device attributes,
     *                     such as AUDIO_FLAG_AUDIBILITY_ENFORCED and AUDIO_FLAG_HW_AV_SYNC.
     *                     For details, see AudioAttributes.AUDIO_FLAG_AUDIBILITY_ENFORCED.
     *                     This parameter can be used together with usages and contentTypes attributes.
     * @param attributes   Reserved. The value can be obtained from CustomizedAudioAttributes.getAttributes().
     * @return Audio customization parameters.
     */
    public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] usages, int[] contentTypes, int flags,
        Map<String, String> attributes) {
        // Return to the audio customization parameter.
        return null;
    }
}
