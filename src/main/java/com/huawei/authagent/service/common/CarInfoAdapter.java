/*
 * Singleton holding the car's CarInfo and a show-running flag. getCarInfo creates an empty CarInfo
 * on demand, so neither the getter nor transCarInfoToStr sees null, and setCarInfo(null) only
 * makes the next read start from a fresh default.
 */
package com.huawei.authagent.service.common;

import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.service.utils.LogUtils;

import org.json.JSONObject;

public class CarInfoAdapter {
    private static CarInfoAdapter sInstance = null;
    private static final String TAG = "CarInfoAdapter ";
    private CarInfo mCarInfo;
    private boolean mIsShowRunning;

    public static synchronized CarInfoAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new CarInfoAdapter();
        }
        return sInstance;
    }

    public CarInfo getCarInfo() {
        if (mCarInfo == null) {
            mCarInfo = new CarInfo();
        }
        return mCarInfo;
    }

    public void setCarInfo(CarInfo carInfo) {
        this.mCarInfo = carInfo;
    }

    public boolean isShowRunning() {
        LogUtils.i(TAG, "is show running status:" + mIsShowRunning);
        return mIsShowRunning;
    }

    public void setIsShowRunning(boolean isShowRunning) {
        mIsShowRunning = isShowRunning;
    }

    /**
     * Serializes whatever getCarDetail returns through an org.json JSONObject; the lazy getter
     * guarantees a CarInfo exists first.
     */
    public String transCarInfoToStr() {
        return new JSONObject(getCarInfo().getCarDetail()).toString();
    }
}
