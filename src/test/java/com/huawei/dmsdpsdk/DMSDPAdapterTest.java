/*
 * Exercises DMSDPAdapter under Robolectric against a DmsdpServiceStandIn that setUp registers
 * fresh for each test. The test acts as the car app through the adapter and as the phone through
 * that service object. Every test gets its adapter from connect, which calls createInstance and
 * idles the main looper so the bind and its callback finish before it returns. tearDown releases
 * the shared instance so the next test must bind again. Phone-side events pushed through the
 * service reach listeners only once DmsdpServiceStandIn.idleCarCallbacks runs, so listener
 * assertions always come after that call.
 */
package com.huawei.dmsdpsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.huawei.dmsdpdevice.DmsdpServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DMSDPAdapterTest {
    /**
     * Recreated in setUp; tests push phone-side events through it and read back what the adapter
     * sent, such as getSentData by type and getDeviceInfos.
     */
    private DmsdpServiceStandIn mService;

    /**
     * Set by connect on every call, to null when the callback answered null, so a failed connect
     * never leaves a stale adapter here.
     */
    private DMSDPAdapter mAdapter;

    /** How many times createInstance's callbacks were answered. */
    private int mAnswers;

    /** A caller's own context, as an Activity's is: it unbinds only what was bound through it. */
    private static class CallerContext extends ContextWrapper {
        /**
         * Connections bound through this wrapper and not yet unbound; an empty list after release
         * shows the adapter unbound through the same context it bound with.
         */
        private final List<ServiceConnection> mBound = new ArrayList<>();

        CallerContext() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public boolean bindService(Intent service, ServiceConnection conn, int flags) {
            // Recorded before delegating, so unbindService below accepts exactly the connections
            // that went through this wrapper.
            mBound.add(conn);
            return super.bindService(service, conn, flags);
        }

        @Override
        public void unbindService(ServiceConnection conn) {
            // Unbinding a connection never bound here, or unbinding it twice, throws like the
            // platform's "Service not registered" error, so an unbind through the wrong context
            // fails the test.
            if (!mBound.remove(conn)) {
                throw new IllegalArgumentException("Service not registered: " + conn);
            }
            super.unbindService(conn);
        }
    }

    @Before
    public void setUp() {
        mService = DmsdpServiceStandIn.register();
    }

    @After
    public void tearDown() {
        DMSDPAdapter.releaseInstance();
    }

    private DMSDPAdapter connect() {
        // Binding through the application context leaves nothing the test can inspect, unlike
        // CallerContext's mBound.
        return connect(RuntimeEnvironment.getApplication());
    }

    private DMSDPAdapter connect(Context context) {
        // A one-element array lets the anonymous callback hand back the adapter; it stays null if
        // the callback answers null.
        DMSDPAdapter[] got = new DMSDPAdapter[1];
        DMSDPAdapter.createInstance(context, new DMSDPAdapterCallback() {
            @Override
            public void onAdapterGet(DMSDPAdapter adapter) {
                got[0] = adapter;
                mAnswers++;
            }

            @Override
            public void onBinderDied() {
            }
        });
        // Idling the main looper runs the queued bind and connection callbacks, so onAdapterGet
        // has already fired when this method reads got[0].
        shadowOf(Looper.getMainLooper()).idle();
        mAdapter = got[0];
        return got[0];
    }

    @Test
    public void dmsdpListenerHearsPhoneConnect() {
        connect();
        List<Object> heard = new ArrayList<>();
        assertEquals(0, mAdapter.registerDMSDPListener(1, new DMSDPListener() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int event, Map<String, Object> arg) {
                heard.add(device.getBluetoothMac());
                heard.add(event);
                heard.add(arg.get("CONNECT_TYPE"));
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int eventCode, Map<String, Object> arg) {
                heard.add(service.getServiceId());
                heard.add(eventCode);
            }
        }));
        // connectPhone's last argument, 4, comes back to the listener as CONNECT_TYPE, after the
        // MAC and event 101.
        mService.connectPhone("phone1", "AA:BB:CC:DD:EE:FF", 4);
        assertEquals(0, mAdapter.startDeviceService(1, new DMSDPDeviceService("phone1", "phone", "display1", 8), 0,
                null));
        List<String> found = new ArrayList<>();
        assertEquals(0, mAdapter.startDiscover(1, 1, 0, 0, new DiscoverListener() {
            @Override
            public void onDeviceFound(DMSDPDevice device) {
                found.add(device.getDeviceId());
            }

            @Override
            public void onDeviceLost(DMSDPDevice device) {
            }
        }));
        assertEquals(0, mAdapter.startScan(1, 1));
        mService.reportDiscovery(new DMSDPDevice("phone2", 1), 1, true);
        // Listener and discovery callbacks are queued until this call, so both lists would still
        // be empty if asserted earlier.
        DmsdpServiceStandIn.idleCarCallbacks();
        // Expected order: connectPhone gives onDeviceChange (MAC, 101, 4); startDeviceService
        // gives onDeviceServiceChange ("display1", 204). The discovery report goes only to the
        // DiscoverListener, which is why found holds just "phone2".
        assertEquals(List.of("AA:BB:CC:DD:EE:FF", 101, 4, "display1", 204), heard);
        assertEquals(List.of("phone2"), found);
    }

    @Test
    public void dataListenerGetsPhoneData() {
        connect();
        List<Object> got = new ArrayList<>();
        // Registered for data type 17, the same type sendPhoneData uses below; the bytes arrive
        // unchanged and are read back as UTF-8.
        mAdapter.registerDataListener(1, null, 17, (device, type, data) -> {
            got.add(device.getDeviceId());
            got.add(new String(data, StandardCharsets.UTF_8));
        });
        mService.connectPhone("phone1", null, 4);
        mService.sendPhoneData(17, "{\"cmd\":1}".getBytes(StandardCharsets.UTF_8));
        DmsdpServiceStandIn.idleCarCallbacks();
        assertEquals(List.of("phone1", "{\"cmd\":1}"), got);
    }

    @Test
    public void carCallsReachService() {
        connect();
        DMSDPDevice phone = mService.connectPhone("phone1", null, 4);
        assertEquals(0, mAdapter.sendData(1, phone, 501, new byte[] {7}));
        assertEquals(0, mAdapter.sendKeyEvent(1, 2002, 2));
        assertEquals(0, mAdapter.sendHotWord(1, "hello"));
        DeviceInfo info = new DeviceInfo("car1");
        info.addProperties(1005, 1920);
        // The same key added twice keeps the later value, so property 1005 reaches the service as
        // 1280, not 1920.
        info.addProperties(1005, 1280);
        assertEquals(0, mAdapter.setDeviceInfo(1, info));

        assertArrayEquals(new byte[] {7}, mService.getSentData(501).get(0));
        // sendKeyEvent(1, 2002, 2) reaches the service as type-3 data made of two big-endian ints:
        // 0x000007D2 = 2002, then 2.
        assertArrayEquals(new byte[] {0, 0, 0x07, (byte) 0xD2, 0, 0, 0, 2}, mService.getSentData(3).get(0));
        // sendHotWord goes out as type-2 data holding the word's UTF-8 bytes.
        assertEquals("hello", new String(mService.getSentData(2).get(0), StandardCharsets.UTF_8));
        assertEquals(1280, mService.getDeviceInfos().get(0).getProperties().get(1005));
    }

    @Test
    public void unregisteredListenerGivesMinusFour() {
        connect();
        DMSDPListener listener = new DMSDPListener() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int event, Map<String, Object> arg) {
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int eventCode, Map<String, Object> arg) {
            }
        };
        // -4 answers an unregister of a listener that is not currently registered, both before it
        // is registered and after it has already been removed once.
        assertEquals(-4, mAdapter.unRegisterDMSDPListener(1, listener));
        mAdapter.registerDMSDPListener(1, listener);
        assertEquals(0, mAdapter.unRegisterDMSDPListener(1, listener));
        assertEquals(-4, mAdapter.unRegisterDMSDPListener(1, listener));
    }

    @Test
    public void trustDeviceListFillsCallersList() {
        connect();
        DMSDPDevice trusted = new DMSDPDevice("phone1", 1);
        trusted.setDeviceName("phone A");
        trusted.setBluetoothMac("AA:BB:CC:DD:EE:FF");
        mService.addTrustedDevice(trusted);
        List<DMSDPDevice> list = new ArrayList<>();
        // The adapter fills the list passed in; the entry carries the id, name and MAC the service
        // holds for the trusted device.
        assertEquals(0, mAdapter.getTrustDeviceList(1, list));
        assertEquals(1, list.size());
        assertEquals("phone1", list.get(0).getDeviceId());
        assertEquals("phone A", list.get(0).getDeviceName());
        assertEquals("AA:BB:CC:DD:EE:FF", list.get(0).getBluetoothMac());
    }

    @Test
    public void serviceNotReadyAnswersNullAndBindsAgainLater() {
        mService.setInit(false);
        // While the service reports not initialised, createInstance answers null through the
        // callback; the non-null connect after setInit(true) shows the failed try left nothing
        // blocking a new bind.
        assertNull(connect());
        DMSDPAdapter.releaseInstance();
        mService.setInit(true);
        assertNotNull(connect());

        // not ready for a caller's own context: unbound through it; the next create binds again
        DMSDPAdapter.releaseInstance();
        mService.setInit(false);
        CallerContext caller = new CallerContext();
        assertNull(connect(caller));
        // An empty mBound shows the not-ready path unbound through the caller's own context; an
        // unbind through the application context would leave the connection listed here.
        assertTrue(caller.mBound.isEmpty());
        mService.setInit(true);
        assertNotNull(connect());
    }

    @Test
    public void refusedBindAnswersNullAndBindsAgainLater() {
        // Robolectric now throws from bindService; the adapter still answers the callback exactly
        // once, with null, as mAnswers confirms.
        shadowOf(RuntimeEnvironment.getApplication()).setThrowInBindService(new SecurityException("refused"));
        assertNull(connect());
        assertEquals(1, mAnswers);
        // With the throw cleared, the next connect binds normally, so the refused attempt left no
        // pending state behind.
        shadowOf(RuntimeEnvironment.getApplication()).setThrowInBindService(null);
        assertNotNull(connect());
    }

    @Test
    public void secondCallerWhileConnectedLeavesTheUnbindToTheFirst() {
        CallerContext first = new CallerContext();
        assertNotNull(connect(first));
        // While already connected, a second caller is answered from the existing binding;
        // releaseInstance then unbinds through the first caller's context, emptying first.mBound,
        // because an unbind through the second wrapper would throw.
        assertNotNull(connect(new CallerContext()));
        DMSDPAdapter.releaseInstance();
        assertTrue(first.mBound.isEmpty());
    }

    @Test
    public void lostServiceLetsTheNextCreateBindAgain() {
        connect();
        // the service process dies: the platform tells the connection
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(
                new ComponentName("com.huawei.dmsdpdevice", "com.huawei.dmsdpdevice.DMSDPService"));
        // A non-null adapter after onServiceDisconnected shows the next createInstance binds again
        // instead of reusing the lost connection.
        assertNotNull(connect());
    }

    @Test
    public void badArgumentsAreRefusedBeforeTheService() {
        connect();
        // Each call here is refused with -2: key actions 3 and -1 (0 passes below), an empty hot
        // word, null device info, scan type 1008 and a null list.
        assertEquals(-2, mAdapter.sendKeyEvent(1, 2000, 3));
        assertEquals(-2, mAdapter.sendKeyEvent(1, 2000, -1));
        assertEquals(-2, mAdapter.sendHotWord(1, ""));
        assertEquals(-2, mAdapter.setDeviceInfo(1, null));
        assertEquals(-2, mAdapter.startScan(1, 1008));
        assertEquals(-2, mAdapter.getTrustDeviceList(1, null));
        // Adds up the type-3 and type-2 data and the device infos the service received; zero shows
        // every refusal above happened before any call reached it.
        assertEquals(0, mService.getSentData(3).size() + mService.getSentData(2).size()
                + mService.getDeviceInfos().size());
        // Action 0 is accepted, marking the lower end of the valid key-action range.
        assertEquals(0, mAdapter.sendKeyEvent(1, 2000, 0));
    }
}
