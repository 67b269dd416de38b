package com.huawei.managementsdk.launcher;

import java.util.List;

/**
 * Listener of the linked phone's app list; called on the thread that received the change.
 */
public interface AppInfoChangeListener {
    /**
     * The full app list of a phone
     *
     * @param deviceId device id key of the phone
     * @param list app infos
     */
    void onLoadAllAppInfo(String deviceId, List<AppInfoBean> list);

    /**
     * Apps added on a phone
     *
     * @param deviceId device id key of the phone
     * @param list app infos
     */
    void onAppInfoAdd(String deviceId, List<AppInfoBean> list);

    /**
     * Apps removed from a phone
     *
     * @param deviceId device id key of the phone
     * @param list app infos
     */
    void onAppInfoRemove(String deviceId, List<AppInfoBean> list);

    /**
     * Apps updated on a phone
     *
     * @param deviceId device id key of the phone
     * @param list app infos
     */
    void onAppInfoUpdate(String deviceId, List<AppInfoBean> list);
}
