package com.huawei.managementsdk.hardware.data;

import android.text.TextUtils;

import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Hardware detail information.
 */
public class HardwareInfo {
    private static final String TAG = "HardwareInfo ";
    /**
     * Capacity 5 is only an initial sizing hint; the map grows as needed.
     */
    private Map<String, String> mHardwareMap = new HashMap<>(ManagementConstant.INIT_SIZE);

    /**
     * Add hardware key&value to object
     *
     * @param key   : key of HardwareInfo.
     * @param value : value of HardwareInfo.
     */
    public void addValue(String key, String value) {
        // Null or empty keys and values are dropped and an earlier value for the key is kept, so
        // stored values are never empty.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            LogUtils.w(TAG, "key or value is empty.");
            return;
        }
        mHardwareMap.put(key, value);
    }

    /**
     * get value for the key.
     *
     * @param key : key of HardwareInfo.
     * @return the value in data
     */
    public String getValue(String key) {
        // Returns "" rather than null for a null or unknown key.
        if (key == null || !mHardwareMap.containsKey(key)) {
            return "";
        }
        return mHardwareMap.get(key);
    }

    /**
     * Print HardwareInfo details.
     */
    public void printDetails() {
        if (mHardwareMap.isEmpty()) {
            LogUtils.w(TAG, "no details.");
            return;
        }

        Set<String> keySet = mHardwareMap.keySet();
        // HashMap order is unspecified, so the log order may vary.
        for (String key : keySet) {
            LogUtils.i(TAG, key + " is: " + mHardwareMap.get(key));
        }
    }
}
