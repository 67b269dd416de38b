/*
 * Hashes fingerprint text with the same routine that makes device id keys, so both share one
 * digest format and the empty-text rule.
 */
package com.huawei.managementsdk.hardware.impl;

import com.huawei.managementsdk.common.CommonUtils;

/**
 * Hash of the hardware fingerprint text.
 */
class HashCalculatorUtils {
    private HashCalculatorUtils() {
    }

    /**
     * Hash a text: SHA-256 in upper-case hex, as the device id key is made
     *
     * @param text text to hash
     * @return hex digest, "" for an empty text
     */
    static String hashSignatureText(String text) {
        return CommonUtils.createDeviceIdKey(text);
    }
}
