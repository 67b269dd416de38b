package com.huawei.dmsdpsdk;

import com.huawei.dmsdpsdk.CustomizedAudioAttributes;

/**
 * Car audio questions the DMSDP service asks, answered synchronously.
 */
interface IDMSDPCarAudioListener {
    CustomizedAudioAttributes getCustomizedAudioAttributes(in int[] type, in int[] usage, int interactionType,
            in Map arg);

    int getCarAudioRecordingStatus();
}
