/*
 * Stand-in for the Nearby SDK client's NearbyConfig (outside library): only the business types the
 * car code names.
 */
package com.huawei.nearbysdk;

/**
 * Nearby configuration values.
 */
public class NearbyConfig {
    /**
     * Business type of a channel: InstantMessage over Bluetooth, Data over USB.
     */
    public enum BusinessTypeEnum {
        InstantMessage,
        Data
    }
}
