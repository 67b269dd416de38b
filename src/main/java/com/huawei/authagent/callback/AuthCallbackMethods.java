package com.huawei.authagent.callback;

import com.huawei.authagent.data.DeviceInfo;

/**
 * Host-side callbacks. registerAuthentication stores them before validating car info, and
 * unregisterAuthentication clears them. PIN start and release do nothing while none is set.
 */
public interface AuthCallbackMethods {

    boolean writeSecureFile(String filePrefixName, byte[] inputData);

    byte[] readSecureFile(String filePrefixName);

    long getSecureFileSize(String filePrefixName);

    boolean removeSecureFile(String filePrefixName);

    void authenticationSuccess(DeviceInfo deviceInfo, byte[] sessionKey);

    void authenticationFailed(int errorCode);

    /**
     * 是否允许 PIN 码验证，如果允许 返回 true 同时显示PIN码
     *
     * @param pinCode PIN 码
     * @return 是否允许 PIN 码验证
     */
    boolean isAllowPinAuthentication(String pinCode);

    /**
     * 通知是否允许开启蓝牙。
     *
     * @param isAllow 是否允许开启蓝牙
     */

    void notifyBluetoothCallback(boolean isAllow);

    /**
     * 通知刷新PIN码框。
     */
    void isRefreshPinCode();

    /**
     * 手机和HMI时间同步
     */
    void syncPhoneTime(long time);
}
