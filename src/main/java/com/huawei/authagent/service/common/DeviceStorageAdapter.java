/*
 * Keeps the trusted-device list in memory, stores it encrypted through the host's secure-file
 * callbacks, and keeps HiChainAuthControl trust peers in step with it. initTrustDeviceList must
 * run first: it creates the list, reads "deviceExtra" (length header, iv, salt) and "deviceInfo"
 * (ciphertext), decrypts them, drops stale records and prunes peers missing from the list.
 * recordDevice and deleteDevice then change the list and rewrite both files through
 * saveDeviceListToFile. List access is guarded by the static LOCK, and the save path also holds
 * the instance monitor.
 */
package com.huawei.authagent.service.common;

import android.text.TextUtils;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.common.crypto.KeystoreDecryptor;
import com.huawei.authagent.service.common.crypto.KeystoreEncryptor;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStorageAdapter {
    private static DeviceStorageAdapter sInstance = null;

    /**
     * Device of the current link; it is set and read without LOCK and is not part of the persisted
     * list.
     */
    private DeviceInfo mLinkDeviceInfo;

    /**
     * Null until initTrustDeviceList runs; it is kept newest-first by saveTime and trimmed back to
     * INIT_SIZE entries whenever updateDeviceList adds one.
     */
    private ArrayList<DeviceInfo> mDeviceInfoList;

    private static final int BIGGER = 1;

    /**
     * Serves both as the initial list capacity and as the maximum number of devices kept after an
     * update.
     */
    private static final int INIT_SIZE = 10;

    private static final long AGING_TIME = 15552000000L; // Max aging time 180 days

    private static final int SMALLER = -1;

    private static final String TAG = "DeviceStorageAdapter ";

    /**
     * Guards every read and write of mDeviceInfoList; it is static, so it is shared across
     * instances.
     */
    private static final Object LOCK = new Object();

    private KeystoreEncryptor mKeystoreEncryptor = new KeystoreEncryptor();

    /**
     * Reused for each load: setKeySalt must come before generateKey, and both must come before
     * decryptData.
     */
    private KeystoreDecryptor mKeystoreDecryptor = new KeystoreDecryptor();

    public static synchronized DeviceStorageAdapter getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "init DeviceStorageAdapter.");
            sInstance = new DeviceStorageAdapter();
        }
        return sInstance;
    }

    /**
     * Get a copy of the trusted device list.
     *
     * @return copy of the trusted device list.
     */
    public List<DeviceInfo> getTrustDeviceList() {
        // Builds a new list of deviceClone results under LOCK, so copying never races with updates
        // and changes to the returned list leave mDeviceInfoList alone.
        ArrayList<DeviceInfo> listCopy = new ArrayList<>();
        synchronized (LOCK) {
            // Before initTrustDeviceList has run, the result is simply empty.
            if (mDeviceInfoList == null) {
                return listCopy;
            }
            for (DeviceInfo deviceInfo : mDeviceInfoList) {
                listCopy.add(deviceInfo.deviceClone());
            }
        }
        return listCopy;
    }

    /**
     * reset device info status.
     */
    public void resetDeviceInfoStatus() {
        synchronized (LOCK) {
            if (CommonUtil.isListEmpty(mDeviceInfoList)) {
                LogUtils.i(TAG, "device list is empty.");
                return;
            }
            for (DeviceInfo deviceInfo : mDeviceInfoList) {
                // The connected flag is not one of the saved JSON fields, so this reset only
                // affects memory.
                deviceInfo.setConnected(false);
            }
        }
    }

    /**
     * Initialize the device list.
     */
    public void initTrustDeviceList() {
        synchronized (LOCK) {
            // The list is replaced before the callback check, so later calls find an empty,
            // non-null list even when no callbacks or records exist; any earlier in-memory entries
            // are discarded.
            mDeviceInfoList = new ArrayList<>(INIT_SIZE);
        }
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "initTrustDeviceList,authCallbackMethods is null.");
            return;
        }
        // Read the deviceInfo from callback
        byte[] deviceRecords = authCallbackMethods.readSecureFile("deviceInfo");
        if (deviceRecords == null || deviceRecords.length == 0) {
            LogUtils.w(TAG, "deviceRecords is null or length is zero.");
            return;
        }
        // An empty string comes back on any read or decrypt failure, and agingTimeDevice then hits
        // a JSONException on it.
        String deviceRecordsStr = readDataFromFile(authCallbackMethods, deviceRecords);
        // The files are rewritten only when an expired record was dropped, so the stored copy no
        // longer holds it.
        if (agingTimeDevice(authCallbackMethods, deviceRecordsStr)) {
            saveDeviceListToFile(authCallbackMethods);
        }
        // Runs whether or not anything expired, pruning trust peers against the list just loaded.
        removeHiChainExtraDeviceId();
    }

    private String readDataFromFile(AuthCallbackMethods authCallbackMethods, byte[] deviceRecords) {
        byte[] ivAndSalt = authCallbackMethods.readSecureFile("deviceExtra");
        if (ivAndSalt == null || ivAndSalt.length == 0) {
            LogUtils.w(TAG, "iv and salt is null or length is zero.");
            authCallbackMethods.removeSecureFile("deviceInfo");
            authCallbackMethods.removeSecureFile("deviceExtra");
            return "";
        }

        // Length header (4 chars) + iv + salt
        LogUtils.i(TAG, "iv and salt length = " + ivAndSalt.length);

        // The record holds a four-byte header of two two-digit lengths, then the iv, then the
        // salt; e.g. header "1216" means 12 iv bytes followed by 16 salt bytes, 32 bytes in all.
        byte[] ivAndSaltLength = new byte[4];
        byte[] ivAndSaltValue = new byte[ivAndSalt.length - 4];
        System.arraycopy(ivAndSalt, 0, ivAndSaltLength, 0, 4);
        System.arraycopy(ivAndSalt, 4, ivAndSaltValue, 0,
                ivAndSalt.length - 4);
        String ivAndSaltLengthString =  CommonUtil.bytesToString(ivAndSaltLength);
        // These defaults are kept when the header cannot be parsed or disagrees with the data.
        int ivLength = 12;
        int saltLength = 16;
        // A header that does not decode to exactly four characters keeps both defaults; if one
        // half is not numeric, parsing stops there and the default stays for that half and any
        // after it.
        if (ivAndSaltLengthString.length() == 4) {
            String ivLengthString = ivAndSaltLengthString.substring(0, 2);
            String saltLengthString = ivAndSaltLengthString.substring(2);
            try {
                ivLength = Integer.parseInt(ivLengthString);
                saltLength = Integer.parseInt(saltLengthString);
            } catch (NumberFormatException e) {
                LogUtils.e(TAG, "NumberFormatException");
            }
            LogUtils.i(TAG, " ivAndSaltValue.length=" + ivAndSaltValue.length);
        }
        LogUtils.i(TAG, "readDataFromFile ivLength = " + ivLength + " saltLength=" + saltLength + " ivAndSaltValue.length="
            + ivAndSaltValue.length);
        // Example: header "1216" with 28 value bytes keeps 12 and 16 and drops the header; with 30
        // value bytes the defaults return and the whole record, header included, is passed on,
        // which getDeviceInfo accepts only if its total length is 12 or 28.
        if (ivLength + saltLength != ivAndSaltValue.length) {
            ivLength = 12;
            saltLength = 16;
        } else {
            ivAndSalt = ivAndSaltValue;
        }

        return getDeviceInfo(authCallbackMethods, deviceRecords, ivAndSalt, ivLength, saltLength);
    }

    private String getDeviceInfo(AuthCallbackMethods authCallbackMethods, byte[] deviceRecords, byte[] ivAndSalt,
        int ivLength, int saltLength) {
        byte[] iv;
        byte[] salt = new byte[0];

        // The record length picks the format: exactly ivLength bytes means an iv alone, ivLength +
        // saltLength bytes means iv then salt, and anything else deletes both files and returns
        // "".
        if (ivAndSalt.length == ivLength) {
            // Only the iv is stored, decrypt with an empty salt.
            iv = new byte[ivLength];
            System.arraycopy(ivAndSalt, 0, iv, 0, ivLength);
        } else if (ivAndSalt.length == ivLength + saltLength) {
            iv = new byte[ivLength];
            salt = new byte[saltLength];

            // Iv + salt
            System.arraycopy(ivAndSalt, 0, iv, 0, ivLength);
            System.arraycopy(ivAndSalt, ivLength, salt, 0, saltLength);
        } else {
            LogUtils.i(TAG, "removeSecureFile iv reason, length = " + ivAndSalt.length);
            authCallbackMethods.removeSecureFile("deviceInfo");
            authCallbackMethods.removeSecureFile("deviceExtra");
            return "";
        }
        // The salt is set before generateKey so that key generation uses it; an iv-only record
        // passes the empty salt created above.
        mKeystoreDecryptor.setKeySalt(salt);
        mKeystoreDecryptor.generateKey();

        String jsonStr = mKeystoreDecryptor.decryptData(deviceRecords, iv);
        // An empty result is treated as a decryption failure, and both files are removed so
        // nothing unreadable is loaded again.
        if (TextUtils.isEmpty(jsonStr)) {
            LogUtils.i(TAG, "removeSecureFile");
            authCallbackMethods.removeSecureFile("deviceInfo");
            authCallbackMethods.removeSecureFile("deviceExtra");
            return "";
        }

        LogUtils.i(TAG, "iv length = " + iv.length + ", data length = " + jsonStr.length() + ", salt length = " + salt.length);
        return jsonStr;
    }

    /**
     * Parses the decrypted JSON array into mDeviceInfoList, keeping only fresh records, and
     * reports whether any record had expired.
     */
    private boolean agingTimeDevice(AuthCallbackMethods authCallbackMethods, String jsonStr) {
        boolean isAgingTimeDevice = false;
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceInfo deviceInfo = convertDeviceInfoByJson(jsonObject);
                // Entries missing a required field are skipped: they are neither kept nor counted
                // as expired, and they drop out of the file at the next save.
                if (deviceInfo == null) {
                    continue;
                }
                LogUtils.i(TAG, "device time = " + deviceInfo.getSaveTime() + ", system time = " + System.currentTimeMillis());
                // Example: a record with saveTime 1,000,000 is kept while currentTimeMillis is
                // below 15,553,000,000.
                if (deviceInfo.getSaveTime() + AGING_TIME > System.currentTimeMillis()) {
                    synchronized (LOCK) {
                        mDeviceInfoList.add(deviceInfo);
                    }
                } else {
                    // An expired record is not added, and its HiChainAuthControl trust peer is
                    // deleted right away.
                    isAgingTimeDevice = true;
                    HiChainAuthControl.getInstance().deleteTrustPeer(deviceInfo.getDeviceId());
                }
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "getTrustDeviceList get json data exception and delete");
            // Only "deviceInfo" is removed here; "deviceExtra" stays. This path also runs when
            // jsonStr is "" after a failed read, and entries added before the error stay in the
            // list.
            authCallbackMethods.removeSecureFile("deviceInfo");
        }
        LogUtils.i(TAG, "list length = " + mDeviceInfoList.size());
        return isAgingTimeDevice;
    }

    /**
     * Remove the HiChain trust peers that are not in the HiCar trusted device list.
     */
    public void removeHiChainExtraDeviceId() {
        LogUtils.i(TAG, "remove hichain extra device id");
        CarInfo carInfo = CarInfoAdapter.getInstance().getCarInfo();
        List<DeviceInfo> hicarDeviceInfoList = getTrustDeviceList();
        // An empty trusted list returns before any peer is deleted, so pruning happens only when
        // at least one local device exists.
        if (CommonUtil.isListEmpty(hicarDeviceInfoList)) {
            return;
        }
        LogUtils.i(TAG, "hicar phone list length = " + hicarDeviceInfoList.size());
        List<String> hiCarDeviceIdList = new ArrayList<>(INIT_SIZE);
        for (DeviceInfo deviceInfo : hicarDeviceInfoList) {
            if (deviceInfo == null) {
                continue;
            }
            hiCarDeviceIdList.add(deviceInfo.getDeviceId());
        }
        // Trust peers are looked up under the car's device id; a null result means there is
        // nothing to prune.
        List<String> hiChainDeviceIdList = HiChainAuthControl.getInstance().getTrustPeerLists(carInfo.getDeviceId());
        if (hiChainDeviceIdList == null) {
            return;
        }
        LogUtils.i(TAG, "hichain phone list length = " + hiChainDeviceIdList.size());
        for (String deviceId : hiChainDeviceIdList) {
            // Any peer whose id is absent from the local list is deleted; e.g. local ids {A, B}
            // and peers {A, C} delete only C.
            if (!hiCarDeviceIdList.contains(deviceId)) {
                HiChainAuthControl.getInstance().deleteTrustPeer(deviceId);
            }
        }
    }

    /**
     * Get the current link device information.
     *
     * @return link device Info.
     */
    public DeviceInfo getLinkDeviceInfo() {
        return mLinkDeviceInfo;
    }

    /**
     * Set the link device information.
     *
     * @param linkDeviceInfo Link device info.
     */
    public void setLinkDeviceInfo(DeviceInfo linkDeviceInfo) {
        LogUtils.i(TAG, "set device info.");
        this.mLinkDeviceInfo = linkDeviceInfo;
    }

    /**
     * All five keys are required; a missing or mistyped one gives null rather than a partly filled
     * DeviceInfo, and the connected flag is not read.
     */
    private DeviceInfo convertDeviceInfoByJson(JSONObject jsonObject) {
        DeviceInfo deviceInfo = new DeviceInfo();
        try {
            deviceInfo.setDeviceId(jsonObject.getString("deviceId"));
            deviceInfo.setDeviceName(jsonObject.getString("deviceName"));
            deviceInfo.setDeviceMac(jsonObject.getString("deviceMac"));
            deviceInfo.setSaveTime(jsonObject.getLong("saveTime"));
            deviceInfo.setSummary(jsonObject.getString("summary"));
        } catch (JSONException e) {
            LogUtils.e(TAG, "convertDeviceInfoByJson get json data exception.");
            return null;
        }
        return deviceInfo;
    }

    /**
     * Delete the device whose device Id is deviceId
     *
     * @param deviceId device id.
     * @return true if delete device successfully.
     */
    public boolean deleteDevice(String deviceId) {
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "deleteDevice,authCallbackMethods is null.");
            return false;
        }
        if (TextUtils.isEmpty(deviceId)) {
            LogUtils.w(TAG, "wait device id is null");
            return false;
        }

        DeviceInfo waitDeviceInfo = null;
        synchronized (LOCK) {
            // Iterates mDeviceInfoList without a null check, so initTrustDeviceList must already
            // have run; ids match exactly and only the first match is taken.
            for (DeviceInfo deviceInfo : mDeviceInfoList) {
                if (deviceId.equals(deviceInfo.getDeviceId())) {
                    waitDeviceInfo = deviceInfo;
                    break;
                }
            }
        }
        if (waitDeviceInfo == null) {
            LogUtils.w(TAG, "deleteDevice is not exist.");
            return false;
        }

        synchronized (LOCK) {
            mDeviceInfoList.remove(waitDeviceInfo);
        }

        // The trust peer is deleted before the file is rewritten, so a failed write still returns
        // false after the peer is gone.
        HiChainAuthControl.getInstance().deleteTrustPeer(waitDeviceInfo.getDeviceId());
        return saveDeviceListToFile(authCallbackMethods);
    }

    /**
     * Builds the plaintext JSON array under LOCK, skipping null entries, and converts the string
     * to bytes for saveDeviceListToFile to encrypt.
     */
    private byte[] convertBytesFromDeviceList() {
        JSONArray jsonArray = new JSONArray();
        synchronized (LOCK) {
            for (DeviceInfo deviceInfo : mDeviceInfoList) {
                if (deviceInfo == null) {
                    continue;
                }
                jsonArray.put(convertJsonFromDeviceInfo(deviceInfo));
            }
        }
        return CommonUtil.stringToBytes(jsonArray.toString());
    }

    /**
     * Merges one device into the list by MAC, then re-sorts the list and enforces the INIT_SIZE
     * cap.
     */
    private void updateDeviceList(DeviceInfo deviceInfo) {
        LogUtils.i(TAG, "Device update time: " + deviceInfo.getSaveTime());
        synchronized (LOCK) {
            if (CommonUtil.isListEmpty(mDeviceInfoList)) {
                mDeviceInfoList.add(deviceInfo);
            } else {
                boolean isHasExistedFlag = false;
                for (DeviceInfo device : mDeviceInfoList) {
                    // The MAC comparison ignores case. A match copies only the connected state,
                    // save time and name, so the stored id and summary are kept, and every
                    // matching entry is updated, not just the first.
                    if (deviceInfo.getDeviceMac().equalsIgnoreCase(device.getDeviceMac())) {
                        device.setConnected(deviceInfo.isConnected());
                        device.setSaveTime(deviceInfo.getSaveTime());
                        device.setDeviceName(deviceInfo.getDeviceName());
                        isHasExistedFlag = true;
                    }
                    LogUtils.i(TAG, "Device info time: " + device.getSaveTime() + " connect : " + device.isConnected());
                }
                if (!isHasExistedFlag) {
                    mDeviceInfoList.add(deviceInfo);
                }
            }
        }

        // Called outside the LOCK block above because sortDeviceList takes LOCK itself.
        sortDeviceList();
        synchronized (LOCK) {
            // Example: with ten stored devices and a new MAC, the list grows to eleven, the sort
            // puts the oldest saveTime last, and index 10 is removed and its trust peer deleted;
            // one removal is enough because at most one entry is added per call.
            if (mDeviceInfoList.size() > INIT_SIZE) {
                DeviceInfo removeDevice = mDeviceInfoList.remove(INIT_SIZE);
                if (removeDevice == null) {
                    return;
                }
                HiChainAuthControl.getInstance().deleteTrustPeer(removeDevice.getDeviceId());
            }
        }
    }

    /**
     * Record the device information to local.
     * Save the device information.
     *
     * @param deviceInfo device info.
     * @return true if record success.
     */
    public boolean recordDevice(DeviceInfo deviceInfo) {
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "recordDevice,authCallbackMethods is null.");
            return false;
        }
        if (deviceInfo == null) {
            LogUtils.w(TAG, "device info is null.");
            return false;
        }

        // The list changes in memory before the write, so when saveDeviceListToFile returns false
        // the change still stays in memory.
        updateDeviceList(deviceInfo);
        return saveDeviceListToFile(authCallbackMethods);
    }

    private void sortDeviceList() {
        synchronized (LOCK) {
            if (CommonUtil.isListEmpty(mDeviceInfoList)) {
                LogUtils.w(TAG, "mDeviceInfoList is empty");
                return;
            }
            // Newest save time first
            Collections.sort(mDeviceInfoList, new Comparator<DeviceInfo>() {
                @Override
                public int compare(DeviceInfo t0, DeviceInfo t1) {
                    if (t0 == null || t1 == null) {
                        return SMALLER;
                    }
                    Long d0 = t0.getSaveTime();
                    Long d1 = t1.getSaveTime();
                    // Comparing d1 with d0 reverses the natural order: save times 100 and 200 sort
                    // as 200, then 100.
                    return d1.compareTo(d0);
                }
            });
        }
    }

    /**
     * Writes the same five keys that convertDeviceInfoByJson requires, so renaming a key on either
     * side breaks loading.
     */
    private JSONObject convertJsonFromDeviceInfo(DeviceInfo deviceInfo) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("deviceId", deviceInfo.getDeviceId());
            jsonData.put("deviceName", deviceInfo.getDeviceName());
            jsonData.put("deviceMac", deviceInfo.getDeviceMac());
            jsonData.put("saveTime", deviceInfo.getSaveTime());
            jsonData.put("summary", deviceInfo.getSummary());
        } catch (JSONException e) {
            LogUtils.e(TAG, "convertJsonFromDeviceInfo get json data exception.");
            return null;
        }
        return jsonData;
    }

    /**
     * Synchronized on the instance, separately from LOCK, so two saves cannot interleave their
     * encrypt-and-write steps; initTrustDeviceList, deleteDevice and recordDevice all call it.
     */
    private synchronized boolean saveDeviceListToFile(AuthCallbackMethods authCallbackMethods) {
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "saveDeviceListToFile,authCallbackMethods is null.");
            return false;
        }
        sortDeviceList();

        // Get the json + device data
        byte[] datas = convertBytesFromDeviceList();
        if (datas.length == 0) {
            LogUtils.w(TAG, "data is null. ");
            return false;
        }

        // Encrypt data
        mKeystoreEncryptor.generateKey();
        byte[] encryptDatas = mKeystoreEncryptor.encrypt(datas);

        if (encryptDatas != null) {
            LogUtils.i(TAG, "encrypt length = " + encryptDatas.length);
        } else {
            // When encryption returns null, "deviceInfo" is overwritten with an empty array and
            // "deviceExtra" is left alone; the next initTrustDeviceList treats the empty record as
            // absent.
            return authCallbackMethods.writeSecureFile("deviceInfo", new byte[0]);
        }

        // Save iv and salt with their lengths
        byte[] salt = mKeystoreEncryptor.getKeySalt();
        byte[] iv = mKeystoreEncryptor.getIv();

        String ivLengthString = String.valueOf(iv.length);
        // One-digit lengths are padded to two characters so the reader can split the
        // four-character header at index 2: an iv length of 12 stays "12", and a length of 8
        // becomes "08".
        String ivLengthStr = ivLengthString.length() == 2 ? ivLengthString : "0" + iv.length;
        String saltLengthString = String.valueOf(salt.length);
        String saltLengthStr = saltLengthString.length() == 2 ? saltLengthString : "0" + salt.length;
        byte[] ivAndSaltLength = CommonUtil.stringToBytes(ivLengthStr.concat(saltLengthStr));
        LogUtils.i(TAG, "ivAndSaltLength.length = " + ivAndSaltLength.length);
        // The reader expects the iv bytes first and the salt bytes after them, directly behind the
        // header.
        byte[] ivAndSaltValue = CommonUtil.byteMerger(iv, salt, salt.length);
        LogUtils.i(TAG, "ivAndSaltValue.length = " + ivAndSaltValue.length);
        byte[] ivAndSalt = CommonUtil.byteMerger(ivAndSaltLength, ivAndSaltValue, ivAndSaltValue.length);

        // Both writes always run, "deviceExtra" first, and the result is true only if both
        // succeed.
        boolean writeIvRes = authCallbackMethods.writeSecureFile("deviceExtra", ivAndSalt);
        boolean writeDataRes = authCallbackMethods.writeSecureFile("deviceInfo", encryptDatas);
        LogUtils.i(TAG, "save iv and salt res = " + writeIvRes + ",write data res = " + writeDataRes);
        return writeDataRes && writeIvRes;
    }
}
