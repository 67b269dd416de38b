/*
 * A Robolectric test that plays a head unit using the HiCar SDK from start to finish. It registers
 * the DMSDP service through DmsdpServiceStandIn, routes the HiViewLite bind to a local binder,
 * initializes HiCarAdapter, plays the phone's pairing steps, then projects and exchanges data in
 * both directions. The class is its own init callback and car listener. Those callbacks write the
 * volatile fields that run() polls through waitFor, so each step waits for the callback the next
 * step needs. registerCarListener needs the adapter from onInitSuccess, authenticate needs the PIN
 * from onPinCode, and projection waits for connect event 101.
 */
package com.huawei.hicarsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.huawei.dmsdpdevice.DmsdpServiceStandIn;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.hichain.HiChainPhone;
import com.huawei.hicarsdk.CarConfig;
import com.huawei.hicarsdk.CarListener;
import com.huawei.hicarsdk.HardwareInfo;
import com.huawei.hicarsdk.HiCarAdapter;
import com.huawei.hicarsdk.HiCarInitCallback;
import com.huawei.hiviewlite.HiViewLiteStandIn;
import com.huawei.nearbysdk.NearbyConfig.BusinessTypeEnum;
import com.huawei.nearbysdk.NearbyPhone;
import com.huawei.nearbysdk.NearbySocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * A head unit's app using the SDK, run under Robolectric with the stand-ins playing the DMSDP
 * service and the phone: {@code mvn -B --no-transfer-progress test -Dtest=CarHostExample}. It prints
 * each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CarHostExample implements HiCarInitCallback, CarListener {
    /**
     * The same id goes to the HiChain phone, the connect report and the display service event, so
     * all three refer to one peer.
     */
    private static final String PHONE_ID = "PHONE-1";

    /**
     * Used both for the nearby channel request and for the connect report, so the channel and the
     * connected device match.
     */
    private static final String PHONE_MAC = "11:22:33:44:55:66";

    /**
     * Backs the four secure-file callbacks in memory, so anything the SDK stores lasts only for
     * this run.
     */
    private final Map<String, byte[]> mSecureFiles = new ConcurrentHashMap<>();

    /**
     * Null until onInitSuccess sets it; volatile so a write from a callback thread is seen by the
     * loop in waitFor.
     */
    private volatile HiCarAdapter mAdapter;

    /**
     * Last PIN given to onPinCode; the phone side proves it through authenticate.
     */
    private volatile String mPin;

    /**
     * Latched true by the first device event 101 and never cleared.
     */
    private volatile boolean mIsConnected;

    /**
     * Set by the first onDataReceive, which ends the last wait in run().
     */
    private volatile boolean mHasPhoneData;

    /**
     * The host's part, with the phone's steps marked.
     */
    @Test
    public void run() throws Exception {
        // Registers the DMSDP service side that later reports the connect, the display service and
        // the phone's data.
        DmsdpServiceStandIn service = DmsdpServiceStandIn.register();
        // Makes a bindService for the HiViewLite action and package resolve to a HiViewLiteStandIn
        // binder, so the bind succeeds under Robolectric with no such app installed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.huawei.intent.action.HIVIEW_LITE_SERVICE").setPackage("com.huawei.hiviewlite"),
                new ComponentName("com.huawei.hiviewlite", "com.huawei.hiviewlite.HiViewLiteService"),
                new HiViewLiteStandIn(RuntimeEnvironment.getApplication()));
        // Video 1920x720, with wireless connection and reconnect both supported.
        CarConfig config = new CarConfig.Builder().withModeId("0A1B2C3D").withBrMac("AA:BB:CC:DD:EE:FF")
                .withSupportWireless(true).withSupportReconnect(true).withVideoWidth(1920).withVideoHeight(720)
                .withHardwareInfo(new HardwareInfo("Example car", "bt-chip", "wifi-chip")).build();
        // The result arrives later through onInitSuccess or onInitFail, so the next line waits for
        // it.
        HiCarAdapter.init(RuntimeEnvironment.getApplication(), config, this);
        // waitFor returns after its tries even if the condition never held, so a failed init
        // leaves mAdapter null here.
        waitFor(() -> mAdapter != null);
        System.out.println("registerCarListener: " + mAdapter.registerCarListener(this));
        // The PIN printed is whatever onPinCode has stored by the time startAdv returns.
        System.out.println("startAdv: " + mAdapter.startAdv() + ", PIN " + mPin);

        // The phone: asks for a channel, proves the PIN, then the service reports it connected.
        NearbySocket socket = new NearbyPhone(PHONE_MAC, "phone").requestChannel(BusinessTypeEnum.InstantMessage, 19, 2);
        HiChainPhone phone = new HiChainPhone(PHONE_ID, "Example phone");
        phone.handshake(socket, true);
        // The PIN read from mPin is what the phone presents, so this depends on onPinCode having
        // run.
        System.out.println("phone paired: " + phone.authenticate(socket, mPin));
        // The service reports the phone connected, which reaches onDeviceChange as event 101 and
        // sets mIsConnected.
        service.connectPhone(PHONE_ID, PHONE_MAC, 4);
        waitFor(() -> mIsConnected);

        System.out.println("startProjection: " + mAdapter.startProjection());
        // Reports the phone's display service (type 8), which reaches onDeviceServiceChange.
        service.reportServiceEvent(new DMSDPDeviceService(PHONE_ID, "Example phone", "display1", 8), 207);
        System.out.println("sendCarData: " + mAdapter.sendCarData(500, "hello phone".getBytes(StandardCharsets.UTF_8)));
        // The phone sends data type 1; it reaches onDataReceive only when waitFor idles the
        // loopers.
        service.sendPhoneData(1, "hello car".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> mHasPhoneData);
        // The adapter is released before the phone's socket is closed.
        mAdapter.deInit();
        socket.close();
        System.out.println("deInit done");
    }

    /**
     * Runs the main looper and the DMSDP client's looper until the condition holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of about 10 ms, so roughly ten seconds. Each round runs the tasks
        // posted to the main looper and the DMSDP client's callbacks, because under Robolectric
        // the posted callbacks only run when a looper is idled.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DmsdpServiceStandIn.idleCarCallbacks();
            Thread.sleep(10);
        }
    }

    @Override
    public void onInitSuccess(HiCarAdapter adapter) {
        System.out.println("onInitSuccess");
        mAdapter = adapter;
    }

    @Override
    public void onInitFail(int errorCode) {
        System.out.println("onInitFail " + errorCode);
    }

    @Override
    public void onBinderDied() {
        System.out.println("onBinderDied");
    }

    @Override
    public void onDeviceChange(String deviceId, int event, int errorCode) {
        System.out.println("onDeviceChange " + event + " " + errorCode + " " + deviceId);
        // The OR keeps the flag set, so a later event such as 102 does not clear it.
        mIsConnected |= event == 101;
    }

    @Override
    public void onDeviceServiceChange(String serviceId, int state) {
        System.out.println("onDeviceServiceChange " + serviceId + " " + state);
    }

    @Override
    public void onDataReceive(String deviceId, int dataType, byte[] data) {
        System.out.println("onDataReceive " + dataType + " " + new String(data, StandardCharsets.UTF_8));
        mHasPhoneData = true;
    }

    @Override
    public void onPinCode(String pinCode) {
        System.out.println("onPinCode " + pinCode);
        mPin = pinCode;
    }

    @Override
    public long getSecureFileSize(String name) {
        // A missing name gives -1; a stored empty array gives 0.
        return mSecureFiles.containsKey(name) ? mSecureFiles.get(name).length : -1;
    }

    @Override
    public byte[] readSecureFile(String name) {
        // A missing name reads as an empty array, not null.
        return mSecureFiles.getOrDefault(name, new byte[0]);
    }

    @Override
    public boolean writeSecureFile(String name, byte[] data) {
        // Keeps the caller's array itself and always reports success, replacing any earlier file
        // of that name.
        mSecureFiles.put(name, data);
        return true;
    }

    @Override
    public boolean removeSecureFile(String name) {
        // True only when the name was stored before.
        return mSecureFiles.remove(name) != null;
    }

    @Override
    public void onShowStartPage() {
        System.out.println("onShowStartPage");
    }

    @Override
    public void syncPhoneTime(long time) {
        System.out.println("syncPhoneTime " + time);
    }
}
