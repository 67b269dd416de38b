package com.huawei.dmsdpsdk;

import java.util.Map;

/**
 * Answers the car audio questions of the DMSDP service.
 */
public interface DMSDPCarAudioListener {
    /**
     * @param type stream types
     * @param usage stream usages
     * @param interactionType interaction type
     * @param arg further attributes
     * @return the customization for that stream, or null
     */
    CustomizedAudioAttributes getCustomizedAudioAttributes(int[] type, int[] usage, int interactionType,
            Map<String, String> arg);

    /**
     * @return whether voice recognition is being recorded
     */
    int getCarAudioRecordingStatus();
}
