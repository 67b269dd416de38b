/*
 * Answers hardware-management commands from the connected device through a single shared instance.
 * feedbackHardwareInfo stores the caller's HardwareInfo and Context. Until it is called, replies
 * fall back to empty strings and a null context goes to the screen lookup. Each listener from
 * produceDataListener decodes incoming data of the hardware type into a command id and sends it to
 * handleCommand. The feature and network commands are answered once each, until setInitStates
 * clears the flags. Other commands start socket connections or record whether the phone supports
 * file sharing.
 */
package com.huawei.managementsdk.hardware.impl;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.common.version.VersionManager;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datachannel.IDataListenerManager;
import com.huawei.managementsdk.datasocket.DataSocketMgr;
import com.huawei.managementsdk.datasocket.SocketDataChannel;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;
import com.huawei.managementsdk.fileshare.FileShareDataChannel;
import com.huawei.managementsdk.fileshare.FileShareManager;
import com.huawei.managementsdk.hardware.IHardwareManager;
import com.huawei.managementsdk.hardware.constant.HardwareConstant;
import com.huawei.managementsdk.hardware.data.HardwareInfo;
import com.huawei.managementsdk.hardware.data.ScreenInfo;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Impl HardwareManager.
 */
public class HardwareManagerImpl implements IHardwareManager, IDataListenerManager {
    private static final String TAG = "HardwareManagerImpl ";

    /**
     * Command ids are strings because handleCommand switches on the decoded text or its cmdId
     * field.
     */
    private static final String FEATURE_COMMAND = "1";

    private static final String NETWORK_COMMAND = "2";

    private static final String LOG_PORT_COMMAND = "3";

    private static final String EVENT_PORT_COMMAND = "4";

    /**
     * Returned when building JSON fails, and then sent to the device as the reply text.
     */
    private static final String INVALID_RESPONSE = "-1";

    /**
     * Created lazily by getInstance; every listener and caller works on this one object.
     */
    private static HardwareManagerImpl sInstance;

    /**
     * Fallback values; null until feedbackHardwareInfo gets a non-null argument.
     */
    private HardwareInfo mHardwareInfo;
    private Context mContext;
    /**
     * Guards so that a repeated feature or network request is ignored until setInitStates resets
     * them.
     */
    private boolean mIsFeatureReply = false;
    private boolean mIsNetWorkReply = false;

    /**
     * get singleton instance.
     *
     * @return instance
     */
    public static synchronized HardwareManagerImpl getInstance() {
        // getInstance is synchronized, so concurrent first calls still create one instance.
        if (sInstance == null) {
            LogUtils.i(TAG, "init Hardware Manager.");
            sInstance = new HardwareManagerImpl();
        }
        return sInstance;
    }

    @Override
    public void feedbackHardwareInfo(Context context, HardwareInfo hardwareInfo) {
        if (context == null) {
            LogUtils.w(TAG, "context is null.");
            return;
        }
        if (hardwareInfo == null) {
            LogUtils.w(TAG, "hardwareInfo is null.");
            return;
        }
        // The reference is stored, so values added to the same object later show up in later
        // replies.
        mHardwareInfo = hardwareInfo;
        mContext = context;

        mHardwareInfo.printDetails();
    }

    @Override
    public DataListener produceDataListener() {
        // Each call gives a new listener, but all of them change this singleton's reply flags.
        return new HardwareDataListener();
    }

    private void replyFeatureToClient() {
        String result = queryHardwareInfo();
        // 17: hardware data type
        ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                result.getBytes(Charset.forName("UTF-8")));
    }

    private void replyNetworkToClient() {
        LogUtils.i(TAG, "reply network");
        String result = getNetworkInfo();
        ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                result.getBytes(Charset.forName("UTF-8")));
    }

    private String queryHardwareInfo() {
        // Car model, and Bluetooth and Wi-Fi chips below, come only from the supplied info, with
        // no fallback read.
        String carModel = getDetail(HardwareConstant.CAR_MODEL);

        // getValue prefers the value HardwareUtils reads and falls back to the supplied entry for
        // the same key.
        String manufacturer = getValue(HardwareUtils.getManufacturer(), getDetail(HardwareConstant.MANUFACTURER));
        String ccModel = getValue(HardwareUtils.getCentralControlModel(), getDetail(HardwareConstant.CENTRAL_CONTROL_MODEL));
        String osVersion = getValue(HardwareUtils.getOsVersion(), getDetail(HardwareConstant.OS_VERSION));
        String cpu = getValue(HardwareUtils.getCpu(), getDetail(HardwareConstant.CPU));
        String ram = getValue(HardwareUtils.getRam(), getDetail(HardwareConstant.RAM));
        String rom = getValue(HardwareUtils.getRom(), getDetail(HardwareConstant.ROM));
        // mContext is null if feedbackHardwareInfo was never called. When screenInfo is null, the
        // supplied screen values set just below are kept.
        ScreenInfo screenInfo = HardwareUtils.getScreenInfo(mContext);
        String screenSize = getDetail(HardwareConstant.SCREEN_SIZE);
        String screenMetrics = getDetail(HardwareConstant.SCREEN_METRICS);
        if (screenInfo != null) {
            screenSize = getValue(screenInfo.getScreenSizeStr(), getDetail(HardwareConstant.SCREEN_SIZE));
            screenMetrics = getValue(screenInfo.getScreenResolution(), getDetail(HardwareConstant.SCREEN_METRICS));
        }

        String linuxKernel = getValue(HardwareUtils.getLinuxKernel(), getDetail(HardwareConstant.LINUX_KERNEL));
        String bt = getDetail(HardwareConstant.BT_CHIP);
        String wifi = getDetail(HardwareConstant.WIFI_CHIP);
        String compileTime = getValue(HardwareUtils.getCompileOsTime(), getDetail(HardwareConstant.COMPILE_OS_TIME));

        StringBuffer buffer = new StringBuffer(5);
        // The order here (chips before OS version) differs from the order the values are read.
        // Changing either the order or any value changes the hash sent.
        buffer.append(carModel).append(manufacturer).append(ccModel).append(cpu).append(ram).append(rom).append(screenSize)
                .append(screenMetrics).append(bt).append(wifi).append(osVersion).append(linuxKernel).append(compileTime);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmdId", FEATURE_COMMAND);
            jsonObject.put("version", VersionManager.HARDWARE_VERSION);
            // Only the hash of the joined text is sent, not the separate values.
            jsonObject.put("hash", HashCalculatorUtils.hashSignatureText(buffer.toString()));
            jsonObject.put("fingerprint_version", VersionManager.FINGERPRINT_INFORMATION_VERSION);

            return jsonObject.toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException");
        }
        // Reached only when a put throws.
        return INVALID_RESPONSE;
    }

    private String getNetworkInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The remote address goes out as carIp and the local one as phoneIp, wrapped under
            // info in the command object.
            jsonObject.put("carIp", ConnectionController.getInstance().getRemoteIp());
            jsonObject.put("phoneIp", ConnectionController.getInstance().getLocalIp());
            JSONObject commandObject = new JSONObject();
            commandObject.put("cmdId", NETWORK_COMMAND);
            commandObject.put("version", VersionManager.HARDWARE_VERSION);
            commandObject.put("info", jsonObject);
            return commandObject.toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException");
        }
        return INVALID_RESPONSE;
    }

    /**
     * Null and "" both count as empty. For example, ("", "X") gives "X" and (null, null) gives "".
     */
    private String getValue(String first, String backup) {
        if (!TextUtils.isEmpty(first)) {
            return first;
        } else if (!TextUtils.isEmpty(backup)) {
            return backup;
        }
        return "";
    }

    /**
     * Never returns null: it gives "" without stored info, and HardwareInfo.getValue gives "" for
     * a missing key and stores only non-empty values.
     */
    private String getDetail(String key) {
        if (mHardwareInfo == null) {
            LogUtils.i(TAG, "mHardwareInfo is null.");
            return "";
        }

        return mHardwareInfo.getValue(key);
    }

    /**
     * Lets the next feature and network requests be answered again.
     */
    public void setInitStates() {
        LogUtils.i(TAG, "reset states");
        mIsFeatureReply = false;
        mIsNetWorkReply = false;
    }

    private class HardwareDataListener implements DataListener {

        @Override
        public void onDataReceive(DMSDPDevice dmsdpDevice, int dataType, byte[] dmsdpData) {
            if (dataType != ManagementConstant.DATA_TYPE_HARDWARE_MANAGER) {
                LogUtils.i(TAG, "it is not hardware manager.");
                return;
            }
            // A payload that is not a JSON object, such as the bare text 1, makes the constructor
            // throw. The raw text is then kept as the command id, and jsonObject stays an empty
            // object. For {"cmdId":"2"} the id is "2"; JSON without cmdId gives "", which reaches
            // the default branch.
            String commandId = CommonUtils.bytesToString(dmsdpData);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject = new JSONObject(commandId);
                commandId = jsonObject.optString("cmdId");
            } catch (JSONException e) {
                LogUtils.e(TAG, "old command, decode error");
            }
            LogUtils.i(TAG, "command id = " + commandId);
            handleCommand(commandId, jsonObject);
        }
    }

    private void handleCommand(String commandId, JSONObject jsonObject) {
        switch (commandId) {
            case FEATURE_COMMAND:
                // A repeat request returns before support info is sent again.
                if (mIsFeatureReply) {
                    return;
                }
                mIsFeatureReply = true;
                // After the feature reply, both the socket channel and the file-share manager send
                // their support info.
                replyFeatureToClient();
                SocketDataChannel.getInstance().sendSupportInfo();
                FileShareManager.getInstance().sendSupportInfo();
                break;
            case NETWORK_COMMAND:
                if (mIsNetWorkReply) {
                    return;
                }
                mIsNetWorkReply = true;
                replyNetworkToClient();
                break;
            case LOG_PORT_COMMAND:
            // Both port commands initialise DataSocketMgr before the port is read from the JSON.
            case EVENT_PORT_COMMAND:
                DataSocketMgr.getInstance().init();
                handleSocketPort(commandId, jsonObject);
                break;
            case DataSocketConstant.META_DATA_PORT_COMMAND:
                // The whole received JSON text is passed on for the channel to parse.
                SocketDataChannel.getInstance().connectServer(jsonObject.toString());
                break;
            case DataSocketConstant.FILE_SHARE_CONTROL_COMMAND:
                FileShareDataChannel.getInstance().connectControlSocketServer(jsonObject.toString());
                break;
            case DataSocketConstant.FILE_SHARE_DATA_COMMAND:
                FileShareDataChannel.getInstance().connectDataSocketServer(jsonObject.toString());
                break;
            case DataSocketConstant.COMMAND_FILE_CHANNEL_SUPPORT_INFO:
                FileShareManager.getInstance().setPhoneSupport(true);
                break;
            default:
                LogUtils.w(TAG, "Invalid command, not send to client.");
        }
    }

    private void handleSocketPort(String portId, JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        // Command 3 sets the log port; any other id reaching here, which from handleCommand is
        // only 4, sets the event port.
        if (LOG_PORT_COMMAND.equals(portId)) {
            DataSocketMgr.getInstance().setHiLogPort(jsonObject);
        } else {
            DataSocketMgr.getInstance().setHiEventPort(jsonObject);
        }
    }


}
