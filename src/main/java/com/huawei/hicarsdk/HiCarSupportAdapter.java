/*
 * Stores a set of AES-encrypted Bluetooth MACs in private SharedPreferences and answers whether a
 * MAC is among them. Both methods first obtain the preferences, which also initialises the AES
 * key, so encryption and decryption here only run after that step. Both are synchronized on the
 * single instance, and saveDeviceMac reenters isMacExist under the same lock.
 */
package com.huawei.hicarsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.huawei.hicarsdk.hiview.HwLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the Bluetooth MACs of phones known to support the SDK (paired, or asked for the start
 * page), kept AES-encrypted in the SDK's preferences.
 */
class HiCarSupportAdapter {
    private static final String TAG = "HiCarSupportAdapter";

    private static final String PREFERENCE_NAME = "car_support_device";

    private static final String KEY_DEVICE_MACS = "device_macs";

    private static HiCarSupportAdapter mInstance;

    private HiCarSupportAdapter() {
    }

    /**
     * Returns the single instance.
     *
     * @return the instance
     */
    static synchronized HiCarSupportAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new HiCarSupportAdapter();
        }
        return mInstance;
    }

    /**
     * Saves a phone's Bluetooth MAC.
     *
     * @param mac Bluetooth MAC
     * @return whether it was saved
     */
    synchronized boolean saveDeviceMac(String mac) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null || TextUtils.isEmpty(mac)) {
            return false;
        }
        // Duplicates are found by decrypting the stored entries, so a MAC already saved in another
        // letter case counts as saved and nothing is added.
        if (isMacExist(mac)) {
            return true;
        }
        String encryptedMac = AesUtils.encrypt(mac);
        if (TextUtils.isEmpty(encryptedMac)) {
            HwLog.error(TAG, "encrypt mac fail");
            return false;
        }
        // A new HashSet is built from the stored set rather than changing the returned set in
        // place, which SharedPreferences does not allow.
        Set<String> macs = new HashSet<>(preferences.getStringSet(KEY_DEVICE_MACS, Collections.emptySet()));
        macs.add(encryptedMac);
        // commit writes synchronously, so the returned boolean is the write's actual outcome.
        return preferences.edit().putStringSet(KEY_DEVICE_MACS, macs).commit();
    }

    /**
     * Whether a phone's Bluetooth MAC was saved; letter case is ignored.
     *
     * @param mac Bluetooth MAC
     * @return true when saved
     */
    synchronized boolean isMacExist(String mac) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null || TextUtils.isEmpty(mac)) {
            return false;
        }
        for (String encryptedMac : preferences.getStringSet(KEY_DEVICE_MACS, Collections.emptySet())) {
            if (mac.equalsIgnoreCase(AesUtils.decrypt(encryptedMac))) {
                return true;
            }
        }
        return false;
    }

    private SharedPreferences getPreferences() {
        Context context = Util.getContext();
        if (context == null) {
            HwLog.error(TAG, "context is null");
            return null;
        }
        // Runs before any use of AesUtils in this class, because both methods call getPreferences
        // first.
        AesUtils.initSecretKey();
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
