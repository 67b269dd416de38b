/*
 * Holds an SDK version and a version time and joins them into one label.
 */
package com.huawei.authagent.service.common.param;

public class ParamData {
    private String mSdkVersion;

    private String mVersionTime;

    public String getSdkVersion() {
        return mSdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        mSdkVersion = sdkVersion;
    }

    public String getVersionTime() {
        return mVersionTime;
    }

    public void setVersionTime(String versionTime) {
        mVersionTime = versionTime;
    }

    /**
     * Joined by "@", so "A_0" and "t1" give "A_0@t1"; an unset field shows as "null".
     */
    public String getVersionInfo() {
        return mSdkVersion + "@" + mVersionTime;
    }
}
