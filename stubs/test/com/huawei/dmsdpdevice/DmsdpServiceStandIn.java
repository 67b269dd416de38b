/*
 * Stand-in for the head unit's DMSDP system service (package com.huawei.dmsdpdevice, bound by
 * DMSDPAdapter with action com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE), which carries the phone
 * link: the IDMSDPAdapter binder it serves.
 */
package com.huawei.dmsdpdevice;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.IDMSDPCarAudioCustomListener;
import com.huawei.dmsdpsdk.IDMSDPCarAudioListener;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.dmsdpsdk.ISecureFileListener;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The DMSDP service as a test or the example drives it. It keeps the state the calls imply: DMSDP
 * and discover listeners by business id, the scanned protocols, data listeners by device and type,
 * car audio listeners, the secure-file listener, device info, one connected phone and the trusted
 * devices.
 *
 * <p>API for tests and the example:
 * <ul>
 * <li>{@link #register()}: a new service bound for DMSDPAdapter's intent in Robolectric; then idle
 * the main looper so the binding connects. The car gets a binder that looks remote, so every call
 * crosses a Parcel. {@link #setInit} makes hasInit answer false.</li>
 * <li>Play the phone: {@link #connectPhone} (event 101 with CONNECT_TYPE), {@link #disconnectPhone}
 * (102 with DISCONNECT_TYPE), {@link #reportDeviceEvent}, {@link #reportServiceEvent} (204, 205,
 * 207, 208), {@link #sendPhoneData} (to the data listeners of that type or -1, for that phone or
 * any device), {@link #die} (the service's binder dies: its death recipients are told),
 * {@link #reportDiscovery} (a device of a protocol found or lost: while startScan has started that
 * protocol and stopScan has not stopped it, the listeners discovering on it hear it). Key events
 * 2000 and 2001 from the car are answered with 106 and 107; a connectDevice for a peer connects it
 * (101), a disconnectDevice of the phone disconnects it (102 with type 2); requestDeviceService(ByType)
 * reports the phone's service of that type ({@link #SERVICE_FOUND}), startDeviceService and
 * stopDeviceService report 204 and 205 for the service, all -1 with no phone connected.</li>
 * <li>Read back what the car sent: {@link #getSentData(int)} by data type, {@link #getKeyEvents()}
 * ({keyCode, action} of type 3), {@link #getDeviceInfos()}, {@link #getServiceUpdates()} and
 * {@link #getUpdatedService()} (the last one updated),
 * {@link #getConnectRequests()}, {@link #getReportedData()}, and the car's listeners
 * {@link #getCarAudioListeners()}, {@link #getCarAudioCustomListeners()},
 * {@link #getSecureFileListener()} to ask them as the service would.</li>
 * </ul>
 * Events and data reach the car's listeners on the "DMSDPAdapter Looper" thread: run them with
 * {@link #idleCarCallbacks()}. Release the adapters (DMSDPAdapter/CarAdapter/WearAdapter
 * releaseInstance) after each test, as their state is static.
 */
public class DmsdpServiceStandIn extends IDMSDPAdapter.Stub {
    /**
     * Component DMSDPAdapter binds.
     */
    private static final ComponentName COMPONENT =
            new ComponentName("com.huawei.dmsdpdevice", "com.huawei.dmsdpdevice.DMSDPService");

    private static final String CONNECT_TYPE = "CONNECT_TYPE";

    private static final String DISCONNECT_TYPE = "DISCONNECT_TYPE";

    /**
     * Service event of requestDeviceService: the phone offers the service. The SDK names no code
     * for it; this is the stand-in's.
     */
    private static final int SERVICE_FOUND = 201;

    private final Map<Integer, List<IDMSDPListener>> mListeners = new HashMap<>();

    /**
     * Discover listeners by business id, each with the protocol it discovers on.
     */
    private final Map<Integer, Map<IDiscoverListener, Integer>> mDiscoverListeners = new HashMap<>();

    private final Set<Integer> mScanProtocols = new HashSet<>();

    private final List<DataEntry> mDataListeners = new ArrayList<>();

    private final List<IDMSDPCarAudioListener> mCarAudioListeners = new ArrayList<>();

    private final List<IDMSDPCarAudioCustomListener> mCarAudioCustomListeners = new ArrayList<>();

    private final List<DMSDPDevice> mTrustedDevices = new ArrayList<>();

    private final List<DataEntry> mSentData = new ArrayList<>();

    private final List<DeviceInfo> mDeviceInfos = new ArrayList<>();

    private final List<Integer> mServiceUpdates = new ArrayList<>();

    private final List<DMSDPDevice> mConnectRequests = new ArrayList<>();

    private final List<Map> mReportedData = new ArrayList<>();

    private final List<DeathRecipient> mDeathRecipients = new ArrayList<>();

    private ISecureFileListener mSecureFileListener;

    private DMSDPDeviceService mUpdatedService;

    private DMSDPDevice mPhone;

    private boolean mIsInit = true;

    /**
     * @return a new service, bound for DMSDPAdapter's intent in Robolectric
     */
    public static DmsdpServiceStandIn register() {
        DmsdpServiceStandIn service = new DmsdpServiceStandIn();
        Intent intent = new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE")
                .setPackage(COMPONENT.getPackageName()).setComponent(COMPONENT);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, COMPONENT, service.new Remote());
        return service;
    }

    /**
     * Runs the events and data posted to the car's "DMSDPAdapter Looper" thread.
     */
    public static void idleCarCallbacks() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "DMSDPAdapter Looper".equals(thread.getName())) {
                Looper looper = ((HandlerThread) thread).getLooper();
                // null once the thread has just ended
                if (looper != null) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /**
     * @param isInit what hasInit answers
     */
    public synchronized void setInit(boolean isInit) {
        mIsInit = isInit;
    }

    /**
     * A phone connects: every DMSDP listener hears 101 with CONNECT_TYPE.
     *
     * @return the phone, with name, Bluetooth MAC and IPs filled
     */
    public synchronized DMSDPDevice connectPhone(String deviceId, String bluetoothMac, int connectType) {
        mPhone = new DMSDPDevice(deviceId, 1);
        mPhone.setDeviceName("phone " + deviceId);
        mPhone.setBluetoothMac(bluetoothMac);
        mPhone.setRemoteIp("127.0.0.1");
        mPhone.setLocalIp("127.0.0.1");
        reportDeviceEvent(101, CONNECT_TYPE, connectType);
        return mPhone;
    }

    /**
     * The connected phone leaves: every DMSDP listener hears 102 with DISCONNECT_TYPE.
     */
    public synchronized void disconnectPhone(int disconnectType) {
        reportDeviceEvent(102, DISCONNECT_TYPE, disconnectType);
        mPhone = null;
    }

    /**
     * Reports a device event about the connected phone (or null) to every DMSDP listener.
     *
     * @param key argument key, or null for no arguments
     */
    public synchronized void reportDeviceEvent(int event, String key, Object value) {
        Map<String, Object> arg = null;
        if (key != null) {
            arg = new HashMap<>();
            arg.put(key, value);
        }
        for (List<IDMSDPListener> listeners : mListeners.values()) {
            for (IDMSDPListener listener : listeners) {
                try {
                    listener.onDeviceChange(mPhone, event, arg);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Reports a device-service event (204 start, 205 stop, 207 playing, 208 not projecting).
     */
    public synchronized void reportServiceEvent(DMSDPDeviceService service, int event) {
        for (List<IDMSDPListener> listeners : mListeners.values()) {
            for (IDMSDPListener listener : listeners) {
                try {
                    listener.onDeviceServiceChange(service, event, new HashMap<>());
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * A device of the protocol is found (or lost): while the protocol is scanned, every listener
     * discovering on it hears it.
     */
    public synchronized void reportDiscovery(DMSDPDevice device, int protocol, boolean isFound) {
        if (!mScanProtocols.contains(protocol)) {
            return;
        }
        for (Map<IDiscoverListener, Integer> listeners : mDiscoverListeners.values()) {
            for (Map.Entry<IDiscoverListener, Integer> entry : listeners.entrySet()) {
                if (entry.getValue() != protocol) {
                    continue;
                }
                try {
                    if (isFound) {
                        entry.getKey().onDeviceFound(device);
                    } else {
                        entry.getKey().onDeviceLost(device);
                    }
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * The connected phone sends data of a type to the car.
     *
     * @return how many listeners got it
     */
    public synchronized int sendPhoneData(int dataType, byte[] data) {
        int count = 0;
        for (DataEntry entry : mDataListeners) {
            if ((entry.mDataType == dataType || entry.mDataType == -1)
                    && (entry.mDeviceId == null || (mPhone != null && entry.mDeviceId.equals(mPhone.getDeviceId())))) {
                try {
                    entry.mListener.onDataReceive(mPhone, dataType, data);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
                count++;
            }
        }
        return count;
    }

    /**
     * The service dies: the recorded death recipients are told.
     */
    public void die() {
        List<DeathRecipient> recipients;
        synchronized (this) {
            recipients = new ArrayList<>(mDeathRecipients);
            mDeathRecipients.clear();
        }
        for (DeathRecipient recipient : recipients) {
            recipient.binderDied();
        }
    }

    public synchronized void addTrustedDevice(DMSDPDevice device) {
        mTrustedDevices.add(device);
    }

    /**
     * @return payloads the car sent with this data type, oldest first
     */
    public synchronized List<byte[]> getSentData(int dataType) {
        List<byte[]> result = new ArrayList<>();
        for (DataEntry entry : mSentData) {
            if (entry.mDataType == dataType) {
                result.add(entry.mData);
            }
        }
        return result;
    }

    /**
     * @return {keyCode, action} of every key event (data type 3) the car sent
     */
    public synchronized List<int[]> getKeyEvents() {
        List<int[]> result = new ArrayList<>();
        for (byte[] data : getSentData(3)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            result.add(new int[] {buffer.getInt(), buffer.getInt()});
        }
        return result;
    }

    /**
     * @return device infos
     */
    public synchronized List<DeviceInfo> getDeviceInfos() {
        return new ArrayList<>(mDeviceInfos);
    }

    /**
     * @return update types of updateDeviceService, in order
     */
    public synchronized List<Integer> getServiceUpdates() {
        return new ArrayList<>(mServiceUpdates);
    }

    /**
     * @return the service of the last updateDeviceService, or null
     */
    public synchronized DMSDPDeviceService getUpdatedService() {
        return mUpdatedService;
    }

    /**
     * @return connect requests
     */
    public synchronized List<DMSDPDevice> getConnectRequests() {
        return new ArrayList<>(mConnectRequests);
    }

    /**
     * @return reported data
     */
    public synchronized List<Map> getReportedData() {
        return new ArrayList<>(mReportedData);
    }

    /**
     * @return car audio listeners
     */
    public synchronized List<IDMSDPCarAudioListener> getCarAudioListeners() {
        return new ArrayList<>(mCarAudioListeners);
    }

    /**
     * @return car audio custom listeners
     */
    public synchronized List<IDMSDPCarAudioCustomListener> getCarAudioCustomListeners() {
        return new ArrayList<>(mCarAudioCustomListeners);
    }

    /**
     * @return the secure-file listener the car set, or null
     */
    public synchronized ISecureFileListener getSecureFileListener() {
        return mSecureFileListener;
    }

    /**
     * Android's Binder does nothing here for a local object, because a local binder never dies.
     * This class records the recipient instead, so that die() can call binderDied on it, and
     * Remote forwards the car's links to this method.
     */
    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        synchronized (this) {
            mDeathRecipients.add(recipient);
        }
    }

    /**
     * Android's local Binder always answers true and keeps no record. Here the answer is false
     * when the recipient was never linked, or when die() has already cleared it.
     */
    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        synchronized (this) {
            return mDeathRecipients.remove(recipient);
        }
    }

    @Override
    public synchronized boolean hasInit() {
        return mIsInit;
    }

    @Override
    public synchronized int registerDMSDPListener(int businessId, IDMSDPListener listener) {
        List<IDMSDPListener> listeners = mListeners.computeIfAbsent(businessId, k -> new ArrayList<>());
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        return 0;
    }

    @Override
    public synchronized int unRegisterDMSDPListener(int businessId, IDMSDPListener listener) {
        List<IDMSDPListener> listeners = mListeners.get(businessId);
        return listeners != null && listeners.remove(listener) ? 0 : -1;
    }

    @Override
    public synchronized int startDiscover(int businessId, int protocol, int deviceFilter, int serviceFilter,
            IDiscoverListener listener) {
        mDiscoverListeners.computeIfAbsent(businessId, k -> new HashMap<>()).put(listener, protocol);
        return 0;
    }

    @Override
    public synchronized int stopDiscover(int businessId, int protocol, IDiscoverListener listener) {
        Map<IDiscoverListener, Integer> listeners = mDiscoverListeners.get(businessId);
        return listeners != null && listeners.remove(listener) != null ? 0 : -1;
    }

    @Override
    public synchronized int startScan(int businessId, int protocol) {
        mScanProtocols.add(protocol);
        return 0;
    }

    @Override
    public synchronized int stopScan(int businessId, int protocol) {
        mScanProtocols.remove(protocol);
        return 0;
    }

    @Override
    public synchronized int connectDevice(int businessId, int channelType, DMSDPDevice device, Map params) {
        mConnectRequests.add(device);
        // Type 4 is the car itself: registering it opens the car to phones.
        if (device != null && device.getDeviceType() != 4) {
            connectPhone(device.getDeviceId(), null, channelType);
        }
        return 0;
    }

    @Override
    public synchronized int disconnectDevice(int businessId, int channelType, DMSDPDevice device) {
        if (device == null || mPhone == null || !mPhone.getDeviceId().equals(device.getDeviceId())) {
            return -1;
        }
        disconnectPhone(2);
        return 0;
    }

    @Override
    public synchronized int requestDeviceService(int businessId, DMSDPDevice device, int serviceType) {
        return mPhone == null ? -1 : reportPhoneServiceEvent(new DMSDPDeviceService(mPhone.getDeviceId(),
                mPhone.getDeviceName(), "service" + serviceType, serviceType), SERVICE_FOUND);
    }

    @Override
    public int requestDeviceServiceByType(int businessId, DMSDPDevice device, int serviceType, Map distributeTypeMap) {
        return requestDeviceService(businessId, device, serviceType);
    }

    @Override
    public int startDeviceService(int businessId, DMSDPDeviceService service, int nextState, Map params) {
        return reportPhoneServiceEvent(service, 204);
    }

    @Override
    public int stopDeviceService(int businessId, DMSDPDeviceService service, int state) {
        return reportPhoneServiceEvent(service, 205);
    }

    private synchronized int reportPhoneServiceEvent(DMSDPDeviceService service, int event) {
        if (mPhone == null) {
            return -1;
        }
        reportServiceEvent(service, event);
        return 0;
    }

    @Override
    public synchronized int updateDeviceService(int businessId, DMSDPDeviceService service, int updateType,
            Map params) {
        mServiceUpdates.add(updateType);
        mUpdatedService = service;
        return 0;
    }

    @Override
    public synchronized int registerDataListener(int businessId, DMSDPDevice device, int dataType,
            IDataListener listener) {
        unRegisterDataListener(businessId, device, dataType);
        mDataListeners.add(new DataEntry(businessId, device, dataType, null, listener));
        return 0;
    }

    @Override
    public synchronized int unRegisterDataListener(int businessId, DMSDPDevice device, int dataType) {
        String deviceId = device == null ? null : device.getDeviceId();
        boolean isRemoved = mDataListeners.removeIf(entry -> entry.mBusinessId == businessId
                && entry.mDataType == dataType && Objects.equals(entry.mDeviceId, deviceId));
        return isRemoved ? 0 : -1;
    }

    @Override
    public synchronized int sendData(int businessId, DMSDPDevice device, int dataType, byte[] data) {
        if (device != null && (mPhone == null || !mPhone.getDeviceId().equals(device.getDeviceId()))) {
            return -1;
        }
        mSentData.add(new DataEntry(businessId, device, dataType, data, null));
        if (dataType == 3 && data.length == 8) {
            int keyCode = ByteBuffer.wrap(data).getInt();
            if (keyCode == 2000 || keyCode == 2001) {
                // Advertising for pairing starts (106) or stops (107).
                reportDeviceEvent(keyCode == 2000 ? 106 : 107, null, null);
            }
        }
        return 0;
    }

    @Override
    public synchronized int setDeviceInfo(int businessId, DeviceInfo deviceInfo) {
        mDeviceInfos.add(deviceInfo);
        return 0;
    }

    @Override
    public synchronized int getTrustDeviceList(int businessId, List<DMSDPDevice> deviceList) {
        deviceList.addAll(mTrustedDevices);
        return 0;
    }

    @Override
    public synchronized int deleteTrustDevice(int businessId, String deviceId) {
        return mTrustedDevices.removeIf(device -> device.getDeviceId().equals(deviceId)) ? 0 : -1;
    }

    @Override
    public synchronized int setSecureFileListener(int businessId, ISecureFileListener listener) {
        mSecureFileListener = listener;
        return 0;
    }

    @Override
    public synchronized void reportData(Map params) {
        mReportedData.add(params);
    }

    @Override
    public synchronized int registerDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener) {
        if (!mCarAudioListeners.contains(listener)) {
            mCarAudioListeners.add(listener);
        }
        return 0;
    }

    @Override
    public synchronized int unRegisterDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener) {
        return mCarAudioListeners.remove(listener) ? 0 : -1;
    }

    @Override
    public synchronized int registerDmsdpCarAudioCusListener(int businessId, IDMSDPCarAudioCustomListener listener) {
        if (!mCarAudioCustomListeners.contains(listener)) {
            mCarAudioCustomListeners.add(listener);
        }
        return 0;
    }

    @Override
    public synchronized int unRegisterDmsdpCarAudioCusListener(int businessId,
            IDMSDPCarAudioCustomListener listener) {
        return mCarAudioCustomListeners.remove(listener) ? 0 : -1;
    }

    @Override
    public synchronized int takeoverDmsdpPinShow(IDMSDPListener listener) {
        for (List<IDMSDPListener> listeners : mListeners.values()) {
            if (listeners.contains(listener)) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * The binder handed to the car: it looks remote, so every call and result crosses a Parcel as
     * it would from the service's own process.
     */
    private final class Remote extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return DmsdpServiceStandIn.this.transact(code, data, reply, flags);
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            DmsdpServiceStandIn.this.linkToDeath(recipient, flags);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return DmsdpServiceStandIn.this.unlinkToDeath(recipient, flags);
        }
    }

    /**
     * A registered data listener, or data the car sent.
     */
    private static final class DataEntry {
        private final int mBusinessId;

        private final String mDeviceId;

        private final int mDataType;

        private final byte[] mData;

        private final IDataListener mListener;

        DataEntry(int businessId, DMSDPDevice device, int dataType, byte[] data, IDataListener listener) {
            mBusinessId = businessId;
            mDeviceId = device == null ? null : device.getDeviceId();
            mDataType = dataType;
            mData = data;
            mListener = listener;
        }
    }
}
