/*
 * Runs HiCarAdapter end to end: init with a CarConfig, registration, advertising over BLE, PIN or
 * QR pairing through NearbyPhone and HiChainPhone, connection, reconnection, projection, data,
 * Bluetooth recommend over RFCOMM and car audio listeners. The adapter works on several handler
 * threads, so idle drains loopers found by thread name and waitFor polls with a 5 s limit. Car
 * records callbacks as strings in mEvents, and await takes each out so the next await sees only
 * later events. setUp binds a HiViewLiteStandIn for the hiviewlite intent; tearDown disconnects,
 * deInits and drains the management thread so no work reaches the next test.
 */
package com.huawei.hicarsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;

import com.huawei.dmsdpdevice.DmsdpServiceStandIn;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.hichain.HiChainPhone;
import com.huawei.hicarsdk.bluetooth.BluetoothLeServer;
import com.huawei.hiviewlite.HiViewLiteStandIn;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.nearbysdk.NearbyConfig.BusinessTypeEnum;
import com.huawei.nearbysdk.NearbyPhone;
import com.huawei.nearbysdk.NearbySocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Jobs 1-14 through HiCarAdapter with the DMSDP service, Nearby and native HiChain stand-ins and
 * Robolectric's Bluetooth; the test plays the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class HiCarAdapterTest {
    /**
     * Eight hex digits; the QR test shows it split into moduleid 0A1B2C and submoduleid 3D, while
     * "0A1B2C3X" and "12" are refused.
     */
    private static final String MODEL_ID = "0A1B2C3D";

    /**
     * The car's BR MAC; the device id key is built from MODEL_ID followed by this MAC without
     * colons.
     */
    private static final String CAR_MAC = "AA:BB:CC:DD:EE:FF";

    private static final String PHONE_ID = "PHONE-1";

    private static final String PHONE_MAC = "11:22:33:44:55:66";

    /**
     * The id the car listener sees for the phone: device events, data and the trusted list all
     * report this key rather than PHONE_ID.
     */
    private static final String PHONE_KEY = CommonUtils.createDeviceIdKey(PHONE_ID);

    private final Car mCar = new Car();

    /**
     * setReachable decides whether the car's reconnect attempts reach the phone: reachable in the
     * automatic-reconnect case, unreachable in the three-failures case and in tearDown.
     */
    private final NearbyPhone mPhone = new NearbyPhone(PHONE_MAC, "summary");

    /**
     * Performs the handshake and PIN authentication as the phone; pairing counts as done once its
     * session key appears in a DeviceInfo the service received.
     */
    private final HiChainPhone mHiChain = new HiChainPhone(PHONE_ID, "Phone");

    /**
     * Answers recording status 7 and records the flags it was asked with, so
     * carAudioListenersAnswerTheService can check the service calls reach it.
     */
    private final CarAudioListener mAudio = new CarAudioListener() {
        @Override
        public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] usages, int[] types, int flags,
                Map<String, String> attributes) {
            mCar.add("audioAttributes:" + flags);
            return null;
        }

        @Override
        public int getCarAudioRecordingStatus() {
            return 7;
        }
    };

    private DmsdpServiceStandIn mService;

    private HiCarAdapter mAdapter;

    /**
     * The phone's open Nearby channel, or null; closePhoneChannel closes it and waits for the
     * car's receive threads.
     */
    private NearbySocket mSocket;

    /** The head unit's app: callbacks recorded as "name:args", secure files in memory. */
    private static final class Car implements CarListener, HiCarInitCallback, CarAudioCustomListener {
        /**
         * Guarded by the Car instance's lock: add is synchronized and await locks mCar while it
         * searches and removes.
         */
        final List<String> mEvents = new ArrayList<>();

        final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

        /**
         * Written in onInitSuccess on an adapter thread and read by the test thread after await
         * sees "init:0".
         */
        volatile HiCarAdapter mAdapter;

        /**
         * Set through onPinCode and read by pair when the PIN is not taken from the QR code.
         */
        volatile String mPin;

        synchronized void add(String event) {
            mEvents.add(event);
        }

        @Override
        public void onInitSuccess(HiCarAdapter adapter) {
            mAdapter = adapter;
            add("init:0");
        }

        @Override
        public void onInitFail(int errorCode) {
            add("init:" + errorCode);
        }

        @Override
        public void onBinderDied() {
            add("died");
        }

        @Override
        public void onDeviceChange(String deviceId, int event, int code) {
            add("device:" + event + ":" + code + ":" + deviceId);
        }

        @Override
        public void onDeviceServiceChange(String serviceId, int state) {
            add("service:" + serviceId + ":" + state);
        }

        @Override
        public void onDataReceive(String deviceId, int type, byte[] data) {
            add("data:" + deviceId + ":" + type + ":" + new String(data, StandardCharsets.UTF_8));
        }

        @Override
        public void onPinCode(String pinCode) {
            mPin = pinCode;
        }

        @Override
        public long getSecureFileSize(String name) {
            // -1 marks a missing file; otherwise the stored length.
            return mFiles.containsKey(name) ? mFiles.get(name).length : -1;
        }

        @Override
        public byte[] readSecureFile(String name) {
            // A missing file reads as an empty array.
            return mFiles.getOrDefault(name, new byte[0]);
        }

        @Override
        public boolean writeSecureFile(String name, byte[] data) {
            mFiles.put(name, data);
            return true;
        }

        @Override
        public boolean removeSecureFile(String name) {
            return mFiles.remove(name) != null;
        }

        @Override
        public void onShowStartPage() {
            add("startPage");
        }

        @Override
        public void syncPhoneTime(long time) {
        }

        @Override
        public int openAudioRecordCustom(int sessionId, int source, int rate, int channel, int format) {
            // sessionId + rate, so opening session 5 at 16000 answers 16005.
            return sessionId + rate;
        }

        @Override
        public byte[] readStreamBufferCustom(int sessionId, int length) {
            return new byte[length];
        }

        @Override
        public int closeAudioRecordCustom(int sessionId) {
            // The negated session id, so closing session 5 answers -5.
            return -sessionId;
        }
    }

    /** Records the RFCOMM server sockets the car opens, so the test can connect as the phone. */
    @Implements(BluetoothAdapter.class)
    public static class RecordingBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * Static so the test can reach the server socket the shadow created; cleared before each
         * use since it outlives a single test.
         */
        static final BlockingQueue<BluetoothServerSocket> LISTENING = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            LISTENING.add(socket);
            return socket;
        }
    }

    @Before
    public void setUp() {
        mService = DmsdpServiceStandIn.register();
        // Resolves the hiviewlite bind intent to a HiViewLiteStandIn so that bind succeeds under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.huawei.intent.action.HIVIEW_LITE_SERVICE").setPackage("com.huawei.hiviewlite"),
                new ComponentName("com.huawei.hiviewlite", "com.huawei.hiviewlite.HiViewLiteService"),
                new HiViewLiteStandIn(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        // Unreachable first, so the disconnect below cannot end in a successful reconnect during
        // teardown.
        mPhone.setReachable(false);
        if (mAdapter != null) {
            // Code 2 gives a plain disconnect (device:102:2 in dataBothWaysAndLinkFacts); code 1
            // starts reconnect attempts instead.
            mService.disconnectPhone(2);
            idle();
            mAdapter.deInit();
            // the management channel's teardown ends here, not in the next test
            shadowOf(looper("ConnectionController ")).idle();
        }
        closePhoneChannel();
    }

    private static CarConfig.Builder config(String modelId) {
        // Defaults for every test: wireless on, USB off, reconnect on, 1920x720 video, and
        // hardware name "Model X", which becomes devicename in the QR string.
        return new CarConfig.Builder().withModeId(modelId).withBrMac(CAR_MAC).withSupportWireless(true).withSupportUsb(false)
                .withSupportReconnect(true).withVideoWidth(1920).withVideoHeight(720)
                .withHardwareInfo(new HardwareInfo("Model X", "bt", "wifi"));
    }

    /** The looper of the newest live handler thread with this name. */
    private static Looper looper(String name) {
        // The highest thread id wins because a same-named thread from earlier work may still be
        // alive; with no match the main looper is returned.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof HandlerThread
                && thread.isAlive() && thread.getName().equals(name)).max(Comparator.comparingLong(Thread::getId))
                .map(thread -> ((HandlerThread) thread).getLooper()).orElse(Looper.getMainLooper());
    }

    /** Runs the main looper, the DMSDP client's and DmsdpAdapter's until nothing is left. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the main looper and the threads named "DMSDPAdapter Looper" and
        // "DmsdpMessageThread" are drained; other adapter threads run on their own.
        Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof HandlerThread && thread.isAlive()
                && ("DMSDPAdapter Looper".equals(thread.getName()) || "DmsdpMessageThread".equals(thread.getName())))
                .forEach(thread -> {
                    try {
                        shadowOf(((HandlerThread) thread).getLooper()).idle();
                    } catch (IllegalStateException quit) {
                        // a released adapter's looper that has quit and whose thread is still ending
                    }
                });
    }

    /** Idles until the condition holds (at most 5 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle plus a 10 ms sleep, about 5 s; the final assert fails the test
        // if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the first recorded event with the prefix and removes it. */
    private String await(String prefix) throws InterruptedException {
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (mCar) {
                // The matched event is removed, so a second await on the same prefix waits for a
                // later occurrence.
                mCar.mEvents.stream().filter(event -> event.startsWith(prefix)).findFirst().ifPresent(event -> {
                    found[0] = event;
                    mCar.mEvents.remove(event);
                });
            }
            return found[0] != null;
        });
        return found[0];
    }

    private HiCarAdapter init(CarConfig config) throws InterruptedException {
        HiCarAdapter.init(RuntimeEnvironment.getApplication(), config, mCar);
        // The init result arrives asynchronously as an "init:" event; anything but code 0 fails
        // here.
        assertEquals("init:0", await("init:"));
        mAdapter = mCar.mAdapter;
        return mAdapter;
    }

    private HiCarAdapter initAndRegister() throws InterruptedException {
        init(config(MODEL_ID).build());
        assertEquals(0, mAdapter.registerCarListener(mCar));
        return mAdapter;
    }

    /** The phone asks for a channel, shakes hands and proves the PIN the car showed (or put in the QR code). */
    private void pair(boolean isQrCode) throws Exception {
        assertEquals(0, mAdapter.startAdv());
        // For the QR path the digits after "pin=" in generateQrCode are used; otherwise the PIN
        // the car passed to onPinCode.
        String pin = isQrCode ? mAdapter.generateQrCode().replaceAll(".*pin=(\\d+).*", "$1") : mCar.mPin;
        mSocket = mPhone.requestChannel(BusinessTypeEnum.InstantMessage, 19, 2);
        mHiChain.handshake(mSocket, true);
        assertTrue(mHiChain.authenticate(mSocket, pin));
        // Pairing ends when the service holds a DeviceInfo whose session key equals the one
        // HiChainPhone derived.
        waitFor(() -> mService.getDeviceInfos().stream().anyMatch(info -> info.getSessionKey() != null
                && Arrays.equals(info.getSessionKey(), mHiChain.getSessionKey())));
    }

    /** The phone closes its Nearby channel; waits until the car has dropped the link. */
    private void closePhoneChannel() throws Exception {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
        // Waits up to 5 s for each thread whose class name ends in "$ReceiveThread", so the car
        // has noticed the closed channel before the test goes on.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$ReceiveThread")) {
                thread.join(5000);
            }
        }
    }

    private void connect() throws InterruptedException {
        mService.connectPhone(PHONE_ID, PHONE_MAC, 4);
        assertEquals("device:101:0:" + PHONE_KEY, await("device:101"));
    }

    private Object lastProperty(int key) {
        Object value = null;
        for (DeviceInfo info : mService.getDeviceInfos()) {
            // Later infos override earlier ones, so this is the most recent value pushed for the
            // key, or null if none carried it.
            value = info.getProperties().containsKey(key) ? info.getProperties().get(key) : value;
        }
        return value;
    }

    /** Job 1 and 14: init pushes the config, a bad model id fails with -2; updates reach the service. */
    @Test
    public void initPushesConfigAndUpdatesReachService() throws Exception {
        // Differing from MODEL_ID only in its last character, X, this model id makes init fail
        // with -2, as does a null HardwareInfo.
        HiCarAdapter.init(RuntimeEnvironment.getApplication(), config("0A1B2C3X").build(), mCar);
        assertEquals("init:-2", await("init:"));
        HiCarAdapter.init(RuntimeEnvironment.getApplication(), config(MODEL_ID).withHardwareInfo(null).build(), mCar);
        assertEquals("init:-2", await("init:"));

        init(config(MODEL_ID).build());
        // Property 2003 carries the model id and 1005 the video width.
        assertEquals(MODEL_ID, lastProperty(2003));
        assertEquals(1920, lastProperty(1005));
        // The first DeviceInfo's id is the key made from MODEL_ID plus the MAC without colons.
        assertEquals(CommonUtils.createDeviceIdKey(MODEL_ID + "AABBCCDDEEFF"),
                mService.getDeviceInfos().get(0).getDeviceId());

        // An invalid model id in an update is refused with -2; a valid update then shows up as
        // 1005 = 1280 and 1033 = 5, the adv power.
        assertEquals(-2, mAdapter.updateCarConfig(config("12").build(), false));
        assertEquals(0, mAdapter.updateCarConfig(config(MODEL_ID).withVideoWidth(1280).withAdvPower(5).build(), false));
        assertEquals(1280, lastProperty(1005));
        assertEquals(5, lastProperty(1033));
        mAdapter.enableMultiAudioBusPolicy();
        // enableMultiAudioBusPolicy pushes property 2023, whose value contains "8:4096:1".
        assertTrue(String.valueOf(lastProperty(2023)).contains("8:4096:1"));

        mAdapter.deInit();
        // After deInit, the old adapter answers -1, DmsdpAdapter's startAdv answers -2, and a
        // fresh init still succeeds.
        assertEquals(-1, mAdapter.sendHotWord("1"));
        assertEquals(-2, DmsdpAdapter.getInstance().startAdv());
        init(config(MODEL_ID).build());
    }

    /** Jobs 2, 3 and 4: register, PIN advertising with the BLE server, QR string, adv timeout. */
    @Test
    public void registerAdvertiseWithPinAndQrCode() throws Exception {
        init(config(MODEL_ID).build());
        // Before any car listener is registered, and while the package manager lacks BLE, startAdv
        // answers -1.
        assertEquals(-1, mAdapter.startAdv());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(0, mAdapter.registerCarListener(mCar));
        // Registering sends the service a connect request with device type 4.
        assertEquals(4, mService.getConnectRequests().get(0).getDeviceType());

        assertEquals(0, mAdapter.startAdv());
        assertTrue(mCar.mPin.matches("\\d{6}"));
        // startAdv sends key event {2000, 0}, stored here as the third key event; stopAdv adds
        // {2001, 0} as the fourth.
        assertArrayEquals(new int[] {2000, 0}, mService.getKeyEvents().get(2));
        // Lets the adapter threads finish starting advertising before isAdvertising and the GATT
        // service are checked.
        idle();
        assertTrue(DmsdpAdapter.getInstance().isAdvertising());
        BluetoothGattService service = gattServer().getService(BluetoothLeServer.SERVICE_UUID);
        assertNotNull(service.getCharacteristic(BluetoothLeServer.MODEL_ID_UUID));
        ShadowBluetoothGattServer gatt = shadowOf(gattServer());
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PHONE_MAC);
        // Plays the phone reading the BR MAC characteristic; the car's first GATT response is
        // CAR_MAC as UTF-8.
        gatt.getGattServerCallback().onCharacteristicReadRequest(phone, 1, 0,
                service.getCharacteristic(BluetoothLeServer.BR_MAC_UUID));
        assertEquals(CAR_MAC, new String(gatt.getResponses().get(0), StandardCharsets.UTF_8));

        // The QR string carries the hardware name, the car MAC, MODEL_ID split 6 + 2, a six-digit
        // PIN and ability=4.
        assertTrue(mAdapter.generateQrCode().matches("hicar://car/connect\\?devicename=Model X&mac=" + CAR_MAC
                + "&moduleid=0A1B2C&submoduleid=3D&pin=\\d{6}&ability=4"));

        assertEquals(0, mAdapter.stopAdv());
        assertArrayEquals(new int[] {2001, 0}, mService.getKeyEvents().get(3));
        assertTrue(gatt.isClosed());

        assertEquals(0, mAdapter.startAdv());
        idle();
        // Advancing DmsdpMessageThread's clock two minutes ends advertising, reported as device
        // event 124 with a null device id.
        shadowOf(looper("DmsdpMessageThread")).idleFor(Duration.ofMinutes(2));
        assertEquals("device:124:0:null", await("device:124"));
        assertFalse(DmsdpAdapter.getInstance().isAdvertising());

        // Unregistering a Car that was never registered answers -2.
        assertEquals(-2, mAdapter.unRegisterCarListener(new Car()));
        assertEquals(0, mAdapter.unRegisterCarListener(mCar));
    }

    private static BluetoothGattServer gattServer() throws ReflectiveOperationException {
        // Reads the private mGattServer field of the BluetoothLeServer singleton to reach the GATT
        // server it opened.
        Field field = BluetoothLeServer.class.getDeclaredField("mGattServer");
        field.setAccessible(true);
        return (BluetoothGattServer) field.get(BluetoothLeServer.getInstance());
    }

    /**
     * Jobs 4, 5, 6, 8 and 10: pairing with the QR code's PIN, connect with the hashed id, trusted list, automatic
     * reconnect after an abnormal disconnect, manual reconnect rules, deleting the phone.
     */
    @Test
    public void pairConnectReconnectAndForgetPhone() throws Exception {
        initAndRegister();
        assertFalse(mAdapter.isSupportHiCar(PHONE_MAC));
        pair(true);
        // After pairing the phone counts as supported, also when its MAC is given in lower case.
        waitFor(() -> mAdapter.isSupportHiCar(PHONE_MAC.toLowerCase()));
        // startReconnect answers -52 for a paired phone that has not connected, and -50 once it is
        // connected.
        assertEquals(-52, mAdapter.startReconnect(PHONE_MAC));
        connect();
        assertEquals(4, mAdapter.getConnectionType());
        assertEquals(-50, mAdapter.startReconnect(PHONE_MAC));
        List<TrustPhoneInfo> trusted = mAdapter.getTrustDeviceList();
        assertEquals(1, trusted.size());
        assertEquals(PHONE_KEY, trusted.get(0).getDeviceId());
        assertEquals(PHONE_MAC, trusted.get(0).getDeviceMac());
        assertEquals("Phone", trusted.get(0).getDeviceName());

        closePhoneChannel();
        // A reachable phone plus an abnormal disconnect (code 1) makes the car open a channel to
        // it; the handshake without PIN and authentication with a null PIN reconnect the trusted
        // phone.
        mPhone.setReachable(true);
        mService.disconnectPhone(1);
        idle();
        mSocket = mPhone.awaitChannel(5000);
        assertNotNull(mSocket);
        mHiChain.handshake(mSocket, false);
        assertTrue(mHiChain.authenticate(mSocket, null));
        connect();
        // The automatic reconnect happens without the listener hearing a disconnect event.
        assertFalse(mCar.mEvents.toString().contains("device:102"));

        mService.disconnectPhone(2);
        assertEquals("device:102:2:" + PHONE_KEY, await("device:102"));
        closePhoneChannel();
        // A manual reconnect with the flag set opens a channel whose handshake reports
        // is_manual_reconnect as true.
        assertEquals(0, mAdapter.startReconnect(PHONE_MAC, true));
        mSocket = mPhone.awaitChannel(5000);
        assertNotNull(mSocket);
        assertTrue(DmsdpAdapter.getInstance().isReconnecting());
        assertTrue(mHiChain.handshake(mSocket, false).getBoolean("is_manual_reconnect"));
        closePhoneChannel();

        // Deleting an unknown key answers -2; deleting the phone empties the trusted list, after
        // which startReconnect answers -1.
        assertEquals(-2, mAdapter.deleteTrustDevice(CommonUtils.createDeviceIdKey("OTHER")));
        assertEquals(0, mAdapter.deleteTrustDevice(PHONE_KEY));
        assertTrue(mAdapter.getTrustDeviceList().isEmpty());
        assertEquals(-1, mAdapter.startReconnect(PHONE_MAC));
    }

    /** Job 6: after three failed reconnects to an unreachable phone the listener hears 102 with code 1. */
    @Test
    public void abnormalDisconnectReportedAfterThreeReconnects() throws Exception {
        initAndRegister();
        pair(false);
        connect();
        closePhoneChannel();
        // Counted before the disconnect: with the phone unreachable, three reports reach the
        // service before the listener hears 102 with code 1.
        int reports = mService.getReportedData().size();
        mService.disconnectPhone(1);
        assertEquals("device:102:1:" + PHONE_KEY, await("device:102"));
        assertEquals(reports + 3, mService.getReportedData().size());
        assertEquals(-1, mAdapter.getConnectionType());
    }

    /**
     * Job 7: projection needs a connection (-50) and follows its state rules (-53); after a deInit while connected,
     * the next phone's projection goes to that phone.
     */
    @Test
    public void projectionFollowsStateRules() throws Exception {
        initAndRegister();
        // Projection state, traced below: start gives 0, a second start -53; pause is refused
        // until the service reports 207, then gives 0 once; start resumes; stop gives 0 and then
        // -53.
        assertEquals(-50, mAdapter.startProjection());
        connect();
        // Stopping before any start answers -53.
        assertEquals(-53, mAdapter.stopProjection());
        assertEquals(0, mAdapter.startProjection());
        assertEquals(-53, mAdapter.startProjection());
        assertEquals(-53, mAdapter.pauseProjection());
        DMSDPDeviceService display = new DMSDPDeviceService(PHONE_ID, "phone", "display1", 8);
        mService.reportServiceEvent(display, 207);
        assertEquals("service:display1:207", await("service:"));
        assertEquals(0, mAdapter.pauseProjection());
        assertEquals(-53, mAdapter.pauseProjection());
        assertEquals(0, mAdapter.startProjection());
        assertEquals(0, mAdapter.stopProjection());
        assertEquals(-53, mAdapter.stopProjection());
        // The service received one update per successful call: start 204, pause 202, resume 204,
        // stop 205.
        assertEquals(List.of(204, 202, 204, 205), mService.getServiceUpdates());
        assertEquals(0, mAdapter.startProjection());
        // After the service itself reports 205, startProjection is accepted again.
        mService.reportServiceEvent(display, 205);
        assertEquals("service:display1:205", await("service:"));
        assertEquals(0, mAdapter.startProjection());

        mAdapter.deInit();
        // the management channel's teardown, queued by deInit, ends before the next registration
        shadowOf(looper("ConnectionController ")).idle();
        initAndRegister();
        // A different phone connects after the re-init; the service that startProjection updates
        // names "PHONE-2" first in its parcel.
        mService.connectPhone("PHONE-2", PHONE_MAC, 4);
        assertEquals("device:101:0:" + CommonUtils.createDeviceIdKey("PHONE-2"), await("device:101"));
        assertEquals(0, mAdapter.startProjection());
        Parcel parcel = Parcel.obtain();
        mService.getUpdatedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("PHONE-2", parcel.readString());
    }

    /** Jobs 9 and 11: data both ways, hot word, key events, link facts, disconnect, version. */
    @Test
    public void dataBothWaysAndLinkFacts() throws Exception {
        initAndRegister();
        assertEquals(-1, mAdapter.getConnectionType());
        assertEquals(-1, mAdapter.disconnectDevice(PHONE_KEY));
        connect();
        // sendCarData accepts types 500 to 599 with non-empty data: 499, 600 and an empty array
        // are refused with -2, and 599 reaches the service unchanged.
        assertEquals(-2, mAdapter.sendCarData(499, new byte[] {1}));
        assertEquals(-2, mAdapter.sendCarData(600, new byte[] {1}));
        assertEquals(-2, mAdapter.sendCarData(500, new byte[0]));
        assertEquals(0, mAdapter.sendCarData(599, "hi".getBytes(StandardCharsets.UTF_8)));
        assertEquals("hi", new String(mService.getSentData(599).get(0), StandardCharsets.UTF_8));
        assertEquals(0, mAdapter.sendHotWord("3"));
        // Key code 2000 is refused with -50 here, while key 4 with action 1 reaches the service as
        // the pair {4, 1}.
        assertEquals(-50, mAdapter.sendKeyEvent(2000, 0));
        assertEquals(0, mAdapter.sendKeyEvent(4, 1));
        assertArrayEquals(new int[] {4, 1}, mService.getKeyEvents().get(0));

        // Type-1 phone data reaches onDataReceive tagged with PHONE_KEY.
        mService.sendPhoneData(1, "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("data:" + PHONE_KEY + ":1:hello", await("data:"));

        assertEquals(4, mAdapter.getConnectionType());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.versionName), mAdapter.getVersion());
        // An empty id answers -1; disconnecting PHONE_KEY answers 0 and leads to 102 with code 2,
        // after which the connection type is -1 and car data is refused with -2.
        assertEquals(-1, mAdapter.disconnectDevice(""));
        assertEquals(0, mAdapter.disconnectDevice(PHONE_KEY));
        assertEquals("device:102:2:" + PHONE_KEY, await("device:102"));
        assertEquals(-1, mAdapter.getConnectionType());
        assertEquals(-2, mAdapter.sendCarData(500, new byte[] {1}));
    }

    /** Job 12: a phone over RFCOMM gets "version,modelId" and asks for the start page. */
    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void bluetoothRecommendOverRfcomm() throws Exception {
        initAndRegister();
        // Dropped so the poll below returns the socket this test's startBlueToothRecommend opens.
        RecordingBluetoothAdapter.LISTENING.clear();
        mAdapter.startBlueToothRecommend();
        // startBlueToothRecommend opens its RFCOMM server socket on another thread, so the test
        // waits up to 5 s for it to show up.
        BluetoothServerSocket listening = RecordingBluetoothAdapter.LISTENING.poll(5, TimeUnit.SECONDS);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PHONE_MAC);
        BluetoothSocket socket = shadowOf(listening).deviceConnected(phone);
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        // A dataType 2 request; the car replies with a string containing "1.0.0," followed by
        // MODEL_ID.
        shadowSocket.getInputStreamFeeder().write("{\"dataType\":2,\"dataContent\":\"\"}".getBytes(StandardCharsets.UTF_8));
        byte[] reply = new byte[256];
        int length = shadowSocket.getOutputStreamSink().read(reply);
        assertTrue(new String(reply, 0, length, StandardCharsets.UTF_8).contains("1.0.0," + MODEL_ID));
        // The version exchange alone does not mark the phone as supported; the showStartPage
        // request later triggers onShowStartPage and then does.
        assertFalse(mAdapter.isSupportHiCar(PHONE_MAC));
        shadowSocket.getInputStreamFeeder().write("{\"dataType\":1,\"dataContent\":\"showStartPage\"}"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("startPage", await("startPage"));
        waitFor(() -> mAdapter.isSupportHiCar(PHONE_MAC));
    }

    /** Job 13: the service asks the car audio listeners; unregistering stops it. */
    @Test
    public void carAudioListenersAnswerTheService() throws Exception {
        init(config(MODEL_ID).build());
        // Unregistering before any registration answers -1; an unknown listener later answers -2,
        // and a second custom unregister -1.
        assertEquals(-1, mAdapter.unRegisterCarAudioListener(mAudio));
        assertEquals(0, mAdapter.registerCarAudioListener(mAudio));
        assertEquals(0, mAdapter.registerCarAudioCustomListener(mCar));
        // The service holds the registered listener, and calls through it reach mAudio, which
        // answers 7.
        assertEquals(7, mService.getCarAudioListeners().get(0).getCarAudioRecordingStatus());
        mService.getCarAudioListeners().get(0).getCustomizedAudioAttributes(new int[] {1}, new int[] {2}, 3, Map.of());
        assertEquals("audioAttributes:3", await("audio"));
        // Calls through the custom listener reach Car: 5 + 16000 = 16005, a 4-byte buffer, and -5
        // on close.
        assertEquals(16005, mService.getCarAudioCustomListeners().get(0).openAudioRecordCustom(5, 1, 16000, 2, 2));
        assertEquals(4, mService.getCarAudioCustomListeners().get(0).readStreamBufferCustom(5, 4).length);
        assertEquals(-5, mService.getCarAudioCustomListeners().get(0).closeAudioRecordCustom(5));

        assertEquals(-2, mAdapter.unRegisterCarAudioListener(new CarAudioListener()));
        assertEquals(0, mAdapter.unRegisterCarAudioListener(mAudio));
        assertEquals(0, mAdapter.unRegisterCarAudioCustomListener(mCar));
        assertTrue(mService.getCarAudioListeners().isEmpty());
        assertTrue(mService.getCarAudioCustomListeners().isEmpty());
        assertEquals(-1, mAdapter.unRegisterCarAudioCustomListener(mCar));
    }
}
