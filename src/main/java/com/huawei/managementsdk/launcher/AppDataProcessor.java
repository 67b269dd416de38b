/*
 * Decodes each app-info frame into an operation and a list of AppInfoBean, applies it to DbManager
 * under the linked phone's key, then hands the same list to the matching AppTransManager notify
 * call. init opens the cache before registering, so no frame can arrive against an unopened cache;
 * release unregisters first and closes the cache last.
 */
package com.huawei.managementsdk.launcher;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.SocketDataChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the linked phone's app-info frames from the data channel into the app cache
 * ({@link DbManager}) and the {@link AppInfoChangeListener} callbacks.
 * <p>
 * Protocol choices, not fixed by the rest of the code:
 * <ul>
 * <li>Frames of data type 528 ({@code DATA_TYPE_REQUEST_APP_INFO}) carry app info; other types are
 * left to the other listeners.</li>
 * <li>Body: {@code {"operation":N,"appList":[{"name":..,"pkgName":..,"icon":base64,"type":int}]}},
 * N being 0 full list, 1 add, 2 remove, 3 update.</li>
 * <li>A full list replaces the phone's cache: its cached apps are deleted, the list inserted.</li>
 * <li>Apps are kept under the linked phone's device id key ({@code CommonUtils.createDeviceIdKey} of
 * its DMSDP id), whose first 16 characters also key the cache's encryption.</li>
 * <li>Frames are handled on the data channel's thread; the processor never asks the phone for a
 * list itself.</li>
 * </ul>
 */
public class AppDataProcessor implements SocketDataChannel.DataListener {
    private static final String TAG = "AppDataProcessor: ";

    private static final String KEY_OPERATION = "operation";

    private static final String KEY_APP_LIST = "appList";

    private static final int OPERATION_ALL = 0;

    private static final int OPERATION_ADD = 1;

    private static final int OPERATION_REMOVE = 2;

    private static final int OPERATION_UPDATE = 3;

    /**
     * The channel registered on; kept because the channel may be released before this processor.
     */
    private SocketDataChannel mDataChannel;

    /**
     * Open the app cache and listen on the data channel
     *
     * @param context Context
     */
    void init(Context context) {
        DbManager.getInstance().init(context);
        mDataChannel = SocketDataChannel.getInstance();
        mDataChannel.registerDataListener(this);
    }

    /**
     * Stop listening and close the app cache
     */
    void release() {
        // The null check skips the channel when init never ran or release already ran;
        // DbManager.release is called either way.
        if (mDataChannel != null) {
            mDataChannel.unregisterDataListener(this);
            mDataChannel = null;
        }
        DbManager.release();
    }

    @Override
    public String getCurrentName() {
        // The fully qualified class name, so every instance reports the same name to the channel.
        return getClass().getName();
    }

    @Override
    public void onDataReceive(int dataType, String responseBean) {
        if (dataType != ManagementConstant.DATA_TYPE_REQUEST_APP_INFO) {
            return;
        }
        DMSDPDevice device = ConnectionController.getInstance().getCurrentLinkDevice();
        // The key comes from the phone linked when the frame arrives, not the one linked when init
        // ran.
        String deviceId = device == null ? "" : CommonUtils.createDeviceIdKey(device.getDeviceId());
        // Covers both a missing device and an empty key from createDeviceIdKey, so nothing is
        // cached without an owner.
        if (TextUtils.isEmpty(deviceId)) {
            LogUtils.w(TAG, "no linked device");
            return;
        }
        int operation;
        List<AppInfoBean> appList;
        try {
            JSONObject frame = JSON.parseObject(responseBean);
            // A null or empty body parses to null and is dropped without a log.
            if (frame == null) {
                return;
            }
            // A missing operation reads as 0, so {"appList":[...]} without one is handled as a
            // full list and replaces the cache.
            operation = frame.getIntValue(KEY_OPERATION);
            JSONArray array = frame.getJSONArray(KEY_APP_LIST);
            // A missing appList becomes empty; with operation 0 that clears this phone's cached
            // apps and reports an empty full list.
            appList = array == null ? new ArrayList<>() : array.toJavaList(AppInfoBean.class);
        } catch (JSONException | NumberFormatException e) {
            LogUtils.e(TAG, "app info decode error");
            return;
        }
        LogUtils.i(TAG, "app info operation: " + operation + ", size: " + appList.size());
        DbManager dbManager = DbManager.getInstance();
        // Set only while invalid, from the phone of this frame; a valid key stays even when a
        // different phone is now linked.
        if (dbManager.isSessionKeyInvalid()) {
            dbManager.initSessionKey(deviceId);
        }
        AppTransManager appTransManager = AppTransManager.getInstance();
        switch (operation) {
            case OPERATION_ALL:
                // Reads this phone's cached apps and deletes exactly those before inserting the
                // new list.
                dbManager.deleteAppInfo(deviceId, dbManager.getAllAppInfo(deviceId));
                dbManager.insertAppInfoData(deviceId, appList);
                appTransManager.notifyAllAppInfoData(deviceId, appList);
                break;
            case OPERATION_ADD:
                dbManager.insertAppInfoData(deviceId, appList);
                appTransManager.notifyNewAppInfoData(deviceId, appList);
                break;
            case OPERATION_REMOVE:
                dbManager.deleteAppInfo(deviceId, appList);
                appTransManager.notifyRemoveAppInfoData(deviceId, appList);
                break;
            case OPERATION_UPDATE:
                dbManager.updateAppInfo(deviceId, appList);
                appTransManager.notifyUpdateAppInfoData(deviceId, appList);
                break;
            default:
                // An unknown operation changes no data and notifies nobody, though the session key
                // may already have been set above.
                LogUtils.w(TAG, "unknown app info operation");
                break;
        }
    }
}
