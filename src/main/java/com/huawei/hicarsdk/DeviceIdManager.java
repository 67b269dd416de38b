/*
 * Keeps an in-memory table from hashed device keys to real device ids: each key handed out is
 * recorded so later calls that give a key back can be resolved, and trusted-device lists are
 * turned into TrustPhoneInfo objects carrying keys instead of real ids. The table is static and
 * concurrent and lives until cleared or entries are removed.
 */
package com.huawei.hicarsdk;

import android.text.TextUtils;

import com.huawei.authagent.data.DeviceInfo;
import com.huawei.managementsdk.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a phone's real id to the hashed key the app sees, and back.
 */
class DeviceIdManager {
    private static final Map<String, String> mDeviceIdMap = new ConcurrentHashMap<>();

    private DeviceIdManager() {
    }

    /**
     * Returns the key of a phone's real id and remembers the pair.
     *
     * @param deviceId real device id
     * @return hashed key, empty for an empty id
     */
    static String getDeviceIdKey(String deviceId) {
        String key = CommonUtils.createDeviceIdKey(deviceId);
        // Only a non-empty key is recorded, so an id that yields an empty key can never be looked
        // up later.
        if (!TextUtils.isEmpty(key)) {
            mDeviceIdMap.put(key, deviceId);
        }
        return key;
    }

    /**
     * Returns the real id behind a key.
     *
     * @param key hashed key
     * @return real device id, or null when the key is unknown
     */
    static String getDeviceId(String key) {
        return mDeviceIdMap.get(key);
    }

    /**
     * Forgets a key.
     *
     * @param key hashed key
     */
    static void removeDeviceId(String key) {
        mDeviceIdMap.remove(key);
    }

    /**
     * Forgets all keys.
     */
    static void clearMap() {
        mDeviceIdMap.clear();
    }

    /**
     * Turns the trusted devices into the app's view of them, keyed by hashed id.
     *
     * @param deviceInfos trusted devices
     * @return trusted phones
     */
    static List<TrustPhoneInfo> getPhoneInfo(List<DeviceInfo> deviceInfos) {
        List<TrustPhoneInfo> phoneInfos = new ArrayList<>(deviceInfos.size());
        for (DeviceInfo deviceInfo : deviceInfos) {
            // Each device passes through getDeviceIdKey, so listing trusted devices also records
            // their keys for getDeviceId.
            phoneInfos.add(new TrustPhoneInfo(getDeviceIdKey(deviceInfo.getDeviceId()), deviceInfo.getDeviceName(),
                    deviceInfo.getDeviceMac()));
        }
        return phoneInfos;
    }
}
