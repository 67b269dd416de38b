package com.huawei.authagent.data;

import android.text.TextUtils;

import com.huawei.authagent.constant.HiCarAuthenticationConstant;
import com.huawei.authagent.service.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Car device info
 */
public class CarInfo {

    /**
     * Mutable holder; it must be passed to setLocalCarInfo before registerAuthentication.
     */
    private static final String TAG = "CarInfo";

    private String mCarName;

    private String mDeviceId;

    private Map<String, String> mCarDetailMap = new HashMap<>(HiCarAuthenticationConstant.CAR_DETAIL_SIIZE);

    /**
     * get car name
     *
     * @return car name
     */
    public String getCarName() {
        return mCarName;
    }

    /**
     * set car name
     *
     * @param carName car name
     */
    public void setCarName(String carName) {
        this.mCarName = carName;
    }

    /**
     * get car device id length<=64
     *
     * @return device id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * set car device id  its length<=64
     *
     * @param deviceId car device id
     */
    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    /**
     * Only called from getCarDetail() while the connection ability is not set.
     */
    private void initCarDetailMap() {
        mCarDetailMap.put(HiCarAuthenticationConstant.CONNECT_ABILITY_KEY,
                HiCarAuthenticationConstant.SUPPORT_USB_AND_WLAN);
    }

    /**
     * 设置车机参数信息，
     * 支持配置车机支持的连接能力(CONNECT_ABILITY_KEY key)，
     * 如不配置则默认车机支持USB和WLAN连接
     * 其它未识别的key值，参数会被缓存
     *
     * @param key 参数key
     * @param value 参数值
     */
    public void setCarDetail(String key, String value) {
        // A null or empty key or value is dropped silently, so this method cannot clear or blank
        // out an existing entry.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        switch (key) {
            case HiCarAuthenticationConstant.CONNECT_ABILITY_KEY:
                mCarDetailMap.put(HiCarAuthenticationConstant.CONNECT_ABILITY_KEY, value);
                break;
            default:
                mCarDetailMap.put(key, value);
                LogUtils.i(TAG, "Set new detail key: " + key);
                break;
        }
    }

    /**
     * 重载setCarDetail
     *
     * @param key 参数key
     * @param value 参数值
     */
    public void setCarDetail(String key, int value) {
        // The int is stored as its decimal text. For example, 3 becomes "3", which equals
        // SUPPORT_USB_AND_WLAN.
        setCarDetail(key, String.valueOf(value));
    }

    /**
     * 获取完整的车机参数
     *
     * @return 车机参数
     */
    public Map<String, String> getCarDetail() {
        // The default is filled in lazily, on a read while no connection ability is set.
        if (!mCarDetailMap.containsKey(HiCarAuthenticationConstant.CONNECT_ABILITY_KEY)) {
            initCarDetailMap();
        }
        // Returns the backing map itself, so callers see later setCarDetail changes.
        return mCarDetailMap;
    }

    /**
     * 获取车机参数，key为空时返回空字符串
     *
     * @param key 参数key
     * @return 参数值
     */
    public String getCarDetail(String key) {
        String value = "";
        // A null or empty key returns "". Other keys return whatever the map holds for them.
        if (key == null || key.isEmpty()) {
            return value;
        }
        value = getCarDetail().get(key);
        return value;
    }
}
