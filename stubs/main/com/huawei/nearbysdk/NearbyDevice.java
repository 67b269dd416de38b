/*
 * Stand-in for the Nearby SDK client's NearbyDevice (outside library): a remote device as the
 * car code reads and builds it.
 */
package com.huawei.nearbysdk;

import com.huawei.nearbysdk.NearbyConfig.BusinessTypeEnum;

/**
 * A remote device.
 */
public class NearbyDevice {
    private String mSummary;

    private String mBrMac;

    private String mHuaweiIdName;

    private int mBusinessId;

    public String getSummary() {
        return mSummary;
    }

    public String getBluetoothMac() {
        return mBrMac;
    }

    public String getHuaweiIdName() {
        return mHuaweiIdName;
    }

    public int getBusinessId() {
        return mBusinessId;
    }

    /**
     * Builds a NearbyDevice. Business type, availability and account flags are accepted but not
     * kept: nothing here reads them.
     */
    public static class Builder {
        private final NearbyDevice mDevice = new NearbyDevice();

        public Builder withSummary(String summary) {
            mDevice.mSummary = summary;
            return this;
        }

        public Builder withBrMac(String brMac) {
            mDevice.mBrMac = brMac;
            return this;
        }

        public Builder withHuaWeiIdName(String name) {
            mDevice.mHuaweiIdName = name;
            return this;
        }

        public Builder withBusinessId(int businessId) {
            mDevice.mBusinessId = businessId;
            return this;
        }

        public Builder withBusinessType(BusinessTypeEnum businessType) {
            return this;
        }

        public Builder withIsAvailability(boolean isAvailability) {
            return this;
        }

        public Builder withIsSameHwAccount(boolean isSameHwAccount) {
            return this;
        }

        public NearbyDevice build() {
            return mDevice;
        }
    }
}
