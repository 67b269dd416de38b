/*
 * Drives the car-side authentication singleton end to end with the test acting as the phone: Host
 * keeps the secure files and records callbacks, NearbyPhone opens channels and HiChainPhone runs
 * the handshake and PIN exchange over them. Because mAuth is one shared instance, setUp registers
 * a fresh Host each time and tearDown closes the socket and joins the receive threads so one
 * test's link does not reach the next. Callbacks arrive on other threads, so tests read them
 * through Host.next, which waits up to five seconds per event.
 */
package com.huawei.authagent.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.hichain.HiChainPhone;
import com.huawei.nearbysdk.NearbyConfig.BusinessTypeEnum;
import com.huawei.nearbysdk.NearbyPhone;
import com.huawei.nearbysdk.NearbySocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Phone pairing, trust list and reconnect through HiCarAuthenticationImpl, with the Nearby and
 * native HiChain stand-ins; the test plays the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class HiCarAuthenticationImplTest {
    private static final String CAR_ID = "CAR-1";

    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private static final String PHONE_ID = "PHONE-1";

    private final HiCarAuthenticationImpl mAuth = HiCarAuthenticationImpl.getInstance();

    private final NearbyPhone mPhone = new NearbyPhone(MAC, "summary-1");

    private final HiChainPhone mHiChain = new HiChainPhone(PHONE_ID, "Phone One");

    private final Host mHost = new Host();

    private NearbySocket mSocket;

    /** The host: secure files in memory, callbacks recorded as "name:value" events. */
    private static class Host implements AuthCallbackMethods {
        /**
         * The host's secure storage; tests copy or damage entries here to stand for a restart or a
         * corrupted file.
         */
        final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

        /**
         * Callbacks land here as strings in arrival order; an empty queue shows that no callback
         * came.
         */
        final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();

        /**
         * The PIN the car offered through isAllowPinAuthentication, returned by connectWithPin.
         */
        volatile String mPin;

        volatile byte[] mKey;

        volatile DeviceInfo mDevice;

        @Override
        public boolean writeSecureFile(String name, byte[] data) {
            mFiles.put(name, data);
            return true;
        }

        @Override
        public byte[] readSecureFile(String name) {
            return mFiles.getOrDefault(name, new byte[0]);
        }

        @Override
        public long getSecureFileSize(String name) {
            // -1 marks a missing file, while an empty one gives 0.
            return mFiles.containsKey(name) ? mFiles.get(name).length : -1;
        }

        @Override
        public boolean removeSecureFile(String name) {
            return mFiles.remove(name) != null;
        }

        @Override
        public void authenticationSuccess(DeviceInfo deviceInfo, byte[] key) {
            mDevice = deviceInfo;
            mKey = key;
            mEvents.add("success");
        }

        @Override
        public void authenticationFailed(int errorCode) {
            mEvents.add("failed:" + errorCode);
        }

        @Override
        public boolean isAllowPinAuthentication(String pinCode) {
            mPin = pinCode;
            return true;
        }

        @Override
        public void notifyBluetoothCallback(boolean isAllow) {
            mEvents.add("bluetooth:" + isAllow);
        }

        @Override
        public void isRefreshPinCode() {
            mEvents.add("refreshPin");
        }

        @Override
        public void syncPhoneTime(long time) {
        }

        String next() throws InterruptedException {
            // poll returns null after the timeout, which the assert turns into a failure instead
            // of a hang.
            String event = mEvents.poll(5, TimeUnit.SECONDS);
            assertNotNull("no callback", event);
            return event;
        }
    }

    @Before
    public void setUp() {
        CarInfo carInfo = new CarInfo();
        carInfo.setDeviceId(CAR_ID);
        // The handshake reply in connectWithPin must carry this model id back.
        carInfo.setCarDetail("CAR_MODE_ID", "0A1B2C3D");
        mAuth.setLocalCarInfo(carInfo);
        assertTrue(mAuth.registerAuthentication(RuntimeEnvironment.getApplication(), mHost));
    }

    /** The phone leaves; waits until the car has reset the link, so the next test starts clean. */
    @After
    public void tearDown() throws InterruptedException {
        mAuth.setIsShowRunning(false);
        mPhone.setReachable(false);
        if (mSocket != null) {
            mSocket.close();
        }
        // Receive threads are matched by a class name ending in $ReceiveThread; each join waits at
        // most 5 seconds, so a stuck thread slows teardown rather than hanging it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$ReceiveThread")) {
                thread.join(5000);
            }
        }
    }

    /** Offers a PIN, opens a channel, shakes hands; returns the PIN. */
    private String connectWithPin() throws Exception {
        assertTrue(mAuth.startPinAuthentication());
        mSocket = mPhone.requestChannel(BusinessTypeEnum.InstantMessage, 19, 2);
        JSONObject reply = mHiChain.handshake(mSocket, true);
        assertEquals(1, reply.getInt("oper_type"));
        assertEquals("0A1B2C3D", new JSONObject(reply.getString("data")).getString("CAR_MODE_ID"));
        // The data field is itself JSON text, parsed again to read the car's details.
        assertEquals("3", new JSONObject(reply.getString("data")).getString("CONNECT_ABILITY_KEY"));
        assertFalse(reply.getString("version").isEmpty());
        // Whatever PIN the car has passed to isAllowPinAuthentication by now; the main test checks
        // it has six characters.
        return mHost.mPin;
    }

    /** Pairs with the PIN, then shows projection so the phone is recorded as trusted. */
    private void pairAndTrust() throws Exception {
        String pin = connectWithPin();
        assertTrue(mHiChain.authenticate(mSocket, pin));
        assertEquals("success", mHost.next());
        // Turning projection on records the phone as trusted, and turning it off again keeps the
        // record, as the main test shows after its restart.
        mAuth.setIsShowRunning(true);
        mAuth.setIsShowRunning(false);
    }

    /** Job 5 and job 10: PIN pairing, the trust list across registrations, deleting the phone. */
    @Test
    public void pairWithPinThenTrustListSurvivesAndDeletes() throws Exception {
        String pin = connectWithPin();
        assertEquals(6, pin.length());
        assertTrue(mHiChain.authenticate(mSocket, pin));
        assertEquals("success", mHost.next());
        // The session key reaches the host as 16 bytes and equals the key HiChain derived on the
        // phone side.
        assertEquals(16, mHost.mKey.length);
        assertArrayEquals(mHiChain.getSessionKey(), mHost.mKey);
        assertEquals(MAC, mHost.mDevice.getDeviceMac());
        assertEquals(PHONE_ID, mHost.mDevice.getDeviceId());
        // Pairing alone does not make the phone trusted; only showing projection does.
        assertFalse(mAuth.isTrustPeerDevice(MAC));

        mAuth.setIsShowRunning(true);
        assertTrue(mAuth.isTrustPeerDevice(MAC));
        // Decoded as ISO-8859-1 so each byte is one char; the MAC must not appear as plain text in
        // the stored trust file.
        assertFalse(new String(mHost.mFiles.get("deviceInfo"), StandardCharsets.ISO_8859_1).contains(MAC));

        // A new Host with copied files stands for the car starting again with its storage intact.
        Host restarted = new Host();
        restarted.mFiles.putAll(mHost.mFiles);
        mAuth.setIsShowRunning(false);
        assertTrue(mAuth.registerAuthentication(RuntimeEnvironment.getApplication(), restarted));
        List<DeviceInfo> list = mAuth.getTrustPeerDeviceList();
        assertEquals(1, list.size());
        assertEquals(PHONE_ID, list.get(0).getDeviceId());
        assertEquals("summary-1", list.get(0).getSummary());

        assertTrue(mAuth.deleteTrustPeerDevice(PHONE_ID));
        assertTrue(mAuth.getTrustPeerDeviceList().isEmpty());
        assertFalse(mAuth.isTrustPeerDevice(MAC));
        // Registering again from the same files still gives an empty list, so the delete also
        // rewrote what is stored.
        assertTrue(mAuth.registerAuthentication(RuntimeEnvironment.getApplication(), restarted));
        assertTrue(mAuth.getTrustPeerDeviceList().isEmpty());
    }

    /** A wrong PIN fails each time; the third failure asks the host for a new PIN. */
    @Test
    public void wrongPinThreeTimesRefreshesPin() throws Exception {
        String pin = connectWithPin();
        // Picks a wrong PIN that cannot equal the real one.
        String wrong = pin.equals("000000") ? "111111" : "000000";
        assertFalse(mHiChain.authenticate(mSocket, wrong));
        assertFalse(mHiChain.authenticate(mSocket, wrong));
        assertTrue(mHost.mEvents.isEmpty());
        assertFalse(mHiChain.authenticate(mSocket, wrong));
        // The third failure sends refreshPin and nothing else; authenticationFailed is not called.
        assertEquals("refreshPin", mHost.next());
        assertTrue(mHost.mEvents.isEmpty());
        // The original PIN still works, so refreshPin only asks the host and does not change the
        // PIN the car checks.
        assertTrue(mHiChain.authenticate(mSocket, pin));
        assertEquals("success", mHost.next());
    }

    /** A deleted phone cannot skip the PIN any more; a busy car rejects a second phone. */
    @Test
    public void deletedPhoneNeedsPinAndBusyCarRejects() throws Exception {
        pairAndTrust();
        assertTrue(mAuth.deleteTrustPeerDevice(PHONE_ID));
        assertFalse(mAuth.startConnectTrustPeerDevice(MAC, true));
        // Called mid-test to drop the first link before the phone connects again.
        tearDown();

        mSocket = mPhone.requestChannel(BusinessTypeEnum.InstantMessage, 19, 2);
        mHiChain.handshake(mSocket, false);
        // Without a PIN the deleted phone cannot authenticate.
        assertFalse(mHiChain.authenticate(mSocket, null));
        try {
            // While the first phone's channel is open, a second phone's request throws
            // IOException.
            new NearbyPhone("AA:BB:CC:DD:EE:02", "s2").requestChannel(BusinessTypeEnum.InstantMessage, 19, 2);
            fail("second phone accepted while one is connected");
        } catch (IOException expected) {
            // rejected
        }
        assertTrue(mHost.mEvents.isEmpty());
    }

    /**
     * A manual reconnect to an unreachable phone, or one that refuses, reports the failure. A
     * reconnect without a model id to publish, and a USB channel the phone ends, leave the car free.
     */
    @Test
    public void reconnectFailuresAreReported() throws Exception {
        pairAndTrust();
        tearDown();

        // A CarInfo with no CAR_MODE_ID, so this reconnect has no model id to publish.
        CarInfo carInfo = new CarInfo();
        carInfo.setDeviceId(CAR_ID);
        mAuth.setLocalCarInfo(carInfo);
        assertTrue(mAuth.startConnectTrustPeerDevice(MAC, true));
        mSocket = mPhone.requestChannel(BusinessTypeEnum.Data, 19, 6);
        mHiChain.handshake(mSocket, false);
        tearDown();
        // Adds the model id to the object given to setLocalCarInfo before the next reconnect.
        carInfo.setCarDetail("CAR_MODE_ID", "0A1B2C3D");

        // tearDown left the phone unreachable, so this reconnect reports bluetooth:false and then
        // the failure code 2102 to the host.
        assertTrue(mAuth.startConnectTrustPeerDevice(MAC, true));
        assertEquals("bluetooth:false", mHost.next());
        assertEquals("failed:2102", mHost.next());

        mPhone.setReachable(true);
        assertTrue(mAuth.startConnectTrustPeerDevice(MAC, false));
        mSocket = mPhone.awaitChannel(5000);
        assertEquals("bluetooth:true", mHost.next());
        mHiChain.handshake(mSocket, false);
        // The phone refuses with oper_type 3 and a reason, and that reason reaches the host as the
        // failure code.
        HiChainPhone.send(mSocket, new JSONObject().put("oper_type", 3).put("connect_failed_reason", 2101));
        assertEquals("failed:2101", mHost.next());
    }

    /** Trust files that cannot be read back are removed and the list starts empty. */
    @Test
    public void unreadableTrustFilesAreDropped() throws Exception {
        pairAndTrust();
        byte[] records = mHost.mFiles.get("deviceInfo");
        // Flips the lowest bit of the last byte; the map holds this same array, so the stored
        // record is damaged in place.
        records[records.length - 1] ^= 1;
        // Registering with the damaged record drops both trust files and leaves the list empty.
        assertTrue(mAuth.registerAuthentication(RuntimeEnvironment.getApplication(), mHost));
        assertTrue(mAuth.getTrustPeerDeviceList().isEmpty());
        assertFalse(mHost.mFiles.containsKey("deviceInfo"));
        assertFalse(mHost.mFiles.containsKey("deviceExtra"));

        mHost.mFiles.put("deviceInfo", records);
        // Puts back the damaged records with a hand-made deviceExtra; this pair is refused as
        // well.
        mHost.mFiles.put("deviceExtra", new byte[] {'1', '2', '1', '6', 1, 2, 3});
        assertTrue(mAuth.registerAuthentication(RuntimeEnvironment.getApplication(), mHost));
        assertTrue(mAuth.getTrustPeerDeviceList().isEmpty());
        assertFalse(mHost.mFiles.containsKey("deviceExtra"));
    }
}
