package com.huawei.managementsdk.hardware;

import android.content.Context;

import com.huawei.managementsdk.hardware.data.HardwareInfo;

/**
 * Hardware manager: takes the hardware details the app supplies for the fingerprint reply.
 */
public interface IHardwareManager {
    /**
     * Feed back the hardware info of the head unit
     *
     * @param context app context
     * @param hardwareInfo hardware details supplied by the app
     */
    void feedbackHardwareInfo(Context context, HardwareInfo hardwareInfo);
}
