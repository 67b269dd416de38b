/*
 * A process-wide singleton holding the two version strings in a ParamData, both starting at
 * DEFAULT_VERSION. initParam overwrites them from the host app's manifest meta-data, and
 * getVersionInfo reads the joined form from ParamData. Any call before initParam, or after an
 * initParam that found no meta-data, sees the defaults.
 */
package com.huawei.authagent.service.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.huawei.authagent.service.common.param.ParamData;
import com.huawei.authagent.service.constant.ConstantDevicePair;
import com.huawei.authagent.service.utils.LogUtils;

/**
 * Holds the SDK version sent in every packet. The host application states it in its manifest
 * meta-data under "sdkVersion" and "versionTime"; a missing value stays "A_0".
 */
public class ParamHandler {
    private static final String TAG = "ParamHandler ";

    /**
     * Created lazily in getInstance under the class lock, so all callers share one ParamData.
     */
    private static ParamHandler sInstance;

    private final ParamData mParamData = new ParamData();

    private ParamHandler() {
        mParamData.setSdkVersion(ConstantDevicePair.DEFAULT_VERSION);
        mParamData.setVersionTime(ConstantDevicePair.DEFAULT_VERSION);
    }

    public static synchronized ParamHandler getInstance() {
        if (sInstance == null) {
            sInstance = new ParamHandler();
        }
        return sInstance;
    }

    /**
     * Reads the SDK version and version time from the application's meta-data.
     *
     * @param context context of the host application
     */
    public void initParam(Context context) {
        // A null context or a package lookup failure leaves the current values unchanged.
        if (context == null) {
            LogUtils.w(TAG, "initParam context is null");
            return;
        }
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "initParam package not found");
        }
        if (metaData == null) {
            return;
        }
        // Each key falls back to DEFAULT_VERSION on its own. Meta-data with only sdkVersion
        // therefore sets the version time back to the default, even if an earlier call had read
        // one.
        mParamData.setSdkVersion(metaData.getString(ConstantDevicePair.SDK_VERSION,
            ConstantDevicePair.DEFAULT_VERSION));
        mParamData.setVersionTime(metaData.getString(ConstantDevicePair.VERSION_TIME,
            ConstantDevicePair.DEFAULT_VERSION));
        LogUtils.i(TAG, "version info: " + getVersionInfo());
    }

    /**
     * @return "sdkVersion@versionTime", "A_0@A_0" until initParam finds other values
     */
    public String getVersionInfo() {
        return mParamData.getVersionInfo();
    }
}
