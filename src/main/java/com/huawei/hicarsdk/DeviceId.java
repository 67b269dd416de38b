/*
 * Keeps the device identity in process-wide static fields. The two validators check the model id
 * and MAC, and setDeviceId stores the model id plus a key derived from both; the getters return
 * null until it runs.
 */
package com.huawei.hicarsdk;

import com.huawei.hicarsdk.hiview.HwLog;
import com.huawei.managementsdk.common.CommonUtils;

class DeviceId {
    private static final String TAG = "DeviceId";
    private static final int MODE_ID_LEN = 6;
    private static final int SUB_MODE_ID_LEN = 2;

    private static String mDeviceId;
    private static String mModeId;

    private DeviceId() {}

    // modeId须为8位十六进制字符串
    public static boolean isModeIdValid(String modeId) {
        // Exactly 8 characters (6 + 2) are needed before the hex check, e.g. "0A1B2C3D".
        if (modeId == null || (modeId.length() != (MODE_ID_LEN + SUB_MODE_ID_LEN))) {
            return false;
        }

        return Util.isHexString(modeId);
    }

    public static boolean isBrMacValid(String brMac) {
        if (brMac == null || brMac.length() == 0) {
            return false;
        }

        // Lowercase letters don't match, so a MAC must be uppercased first, as Builder.withBrMac
        // does.
        String matchRule = "([A-F0-9)]{2}[:]){5}[A-F0-9]{2}";
        if (brMac.matches(matchRule)) {
            return true;
        }

        return false;
    }

    public static void setDeviceId(String modelId, String brMac) {
        HwLog.info(TAG, "getDeviceID");
        mModeId = modelId;
        // A null brMac throws here; colons are dropped, so "0A1B2C3D" and "AA:BB:CC:DD:EE:FF" give
        // "0A1B2C3DAABBCCDDEEFF".
        String btAddress = brMac.replace(":", "");
        String deviceIdKey = modelId + btAddress;

        mDeviceId = CommonUtils.createDeviceIdKey(deviceIdKey);
    }

    public static String getDeviceId() {
        return mDeviceId;
    }

    public static String getModeId() {
        return mModeId;
    }
}
