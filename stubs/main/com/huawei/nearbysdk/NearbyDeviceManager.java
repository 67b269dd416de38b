/*
 * Stand-in for the Nearby SDK client's device manager (outside library), returned by
 * NearbyAdapter.getDeviceManager().
 */
package com.huawei.nearbysdk;

import android.text.TextUtils;

/**
 * Publishes the car's model id to nearby devices.
 */
public class NearbyDeviceManager {
    /**
     * Publishes the model id; both parts are needed.
     *
     * @param moduleCode first six characters of the model id
     * @param versionCode last two characters of the model id
     * @return whether the model id was published
     */
    public boolean publishModelId(String moduleCode, String versionCode) {
        return !TextUtils.isEmpty(moduleCode) && !TextUtils.isEmpty(versionCode);
    }
}
