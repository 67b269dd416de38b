/*
 * Exposes one shared NearbyConnectControl through a lazily created process-wide singleton and
 * forwards connection setup, teardown, reset, pin code and timer calls to it. getAuthData wraps a
 * payload string in a JSON envelope carrying version info from ParamHandler, discover type 1 and
 * the HiChain operation type 3, then returns it as UTF-8 bytes, which callers can hand to
 * handleSendDataToRemote for the nearby link.
 */
package com.huawei.authagent.service.connect;

import android.content.Context;

import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.common.ParamHandler;
import com.huawei.authagent.service.constant.ConstantDevicePair;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePairAdapter {
    private static final int TYPE_NUM = 1;

    private static final String TAG = "DevicePairAdapter ";

    private static DevicePairAdapter sInstance;

    /**
     * Created along with the adapter, so every caller of getInstance shares this one control and
     * its state.
     */
    private NearbyConnectControl mNearbyConnectControl = new NearbyConnectControl();

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DevicePairAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new DevicePairAdapter();
        }

        return sInstance;
    }

    public void initConnection(Context context) {
        LogUtils.i(TAG, "initConnection");
        mNearbyConnectControl.initConnectControl(context);
    }

    public boolean startConnect(DeviceInfo deviceInfo) {
        LogUtils.i(TAG, "startConnect");
        return mNearbyConnectControl.startNearbyConnect(deviceInfo);
    }

    public void disConnection(Context context) {
        mNearbyConnectControl.destroyConnect();
    }

    public String getPinCode() {
        return mNearbyConnectControl.getNewPinCode();
    }

    public void releasePinCode(){
        mNearbyConnectControl.clearPinCode();
    }


    public byte[] getAuthData(String data) {
        JSONObject jsonData = getSendData(ConstantDevicePair.THROUGH_HICHAIN_OPER_TYPE, data);
        if (jsonData != null) {
            return CommonUtil.stringToBytes(jsonData.toString());
        }

        // A JSON failure yields an empty array rather than null, so callers can always read a
        // length.
        return new byte[0];
    }

    /**
     * The keys written here equal VERSION_KEY, DISCOVERTYPE_KEY, OPERTYPE_KEY and DATA_KEY in
     * ConstantDevicePair; returns null if any put throws.
     */
    private JSONObject getSendData(int operType, String data) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("version", ParamHandler.getInstance().getVersionInfo());
            jsonData.put("discover_type", TYPE_NUM);
            jsonData.put("oper_type", operType);
            jsonData.put("data", data);
        } catch (JSONException e) {
            LogUtils.e(TAG, "getSendData get send data exception.");
            return null;
        }

        return jsonData;
    }

    /**
     * 将数据交由近场连接发送到远端
     *
     * @param bytes 待分发的数据
     */
    public void handleSendDataToRemote(byte[] bytes) {
        mNearbyConnectControl.handleNearbySendData(bytes);
    }

    public void resetConnect() {
        mNearbyConnectControl.resetConnect("out use");
    }

    public void clearCountTime() {
        mNearbyConnectControl.clearCountRunnable();
    }
}
