/*
 * Checks that CarAdapter shares one service binding among all owners that call createInstance,
 * counting them so that each releaseInstance drops one owner and only the last ends the binding.
 * It also checks that a lost service is reported to every owner, that adapters refuse calls
 * afterwards, and that later creates bind again and answer null while the service is not ready.
 * Owner records each callback in order so tests compare whole sequences.
 */
package com.huawei.dmsdpsdk.hicar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.dmsdpdevice.DmsdpServiceStandIn;
import com.huawei.dmsdpsdk.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarAdapterTest {
    private DmsdpServiceStandIn mService;

    @Before
    public void setUp() {
        mService = DmsdpServiceStandIn.register();
    }

    @After
    public void tearDown() {
        CarAdapter.releaseInstance();
        // Released twice because tests create two owners; a single release would keep the binding
        // held into the next test.
        CarAdapter.releaseInstance();
    }

    /**
     * An owner recording what it hears: the adapter (or "null") and "died".
     */
    private static final class Owner implements CarAdapter.CarAdapterCallback {
        /**
         * Callbacks in arrival order: "adapter" or "null" per onAdapterGet, "died" per
         * onBinderDied.
         */
        private final List<Object> mHeard = new ArrayList<>();

        private CarAdapter mAdapter;

        @Override
        public void onAdapterGet(CarAdapter carAdapter) {
            mAdapter = carAdapter;
            mHeard.add(carAdapter == null ? "null" : "adapter");
        }

        @Override
        public void onBinderDied() {
            mHeard.add("died");
        }
    }

    private static void create(Owner... owners) {
        for (Owner owner : owners) {
            CarAdapter.createInstance(RuntimeEnvironment.getApplication(), owner);
        }
        // Idled once after all creates, so every owner's callback runs from the same bind.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoOwnersShareTheBindingUntilTheLastReleases() {
        Owner projection = new Owner();
        Owner management = new Owner();
        create(projection, management);
        assertEquals(List.of("adapter"), projection.mHeard);
        assertEquals(List.of("adapter"), management.mHeard);

        DeviceInfo info = new DeviceInfo("car1");
        assertEquals(0, projection.mAdapter.setDeviceInfo(info));
        // The DeviceInfo set through CarAdapter reaches the service with device type 4 although
        // the test never set a type on it.
        assertEquals(4, mService.getDeviceInfos().get(0).getDeviceType());

        CarAdapter.releaseInstance();
        // After the first of two releases the binding is still held, so this key event reaches the
        // service; after the second, calls answer -2 and getKeyEvents still holds only one entry.
        assertEquals(0, management.mAdapter.sendKeyEvent(2000, 0));
        CarAdapter.releaseInstance();
        assertEquals(-2, management.mAdapter.sendKeyEvent(2001, 0));
        assertEquals(1, mService.getKeyEvents().size());
    }

    @Test
    public void lostServiceTellsEveryOwnerAndNextCreateBindsAgain() {
        Owner projection = new Owner();
        Owner management = new Owner();
        create(projection, management);
        // die reaches both owners as onBinderDied, and their adapter refuses calls with -2 from
        // then on.
        mService.die();
        assertEquals(List.of("adapter", "died"), projection.mHeard);
        assertEquals(List.of("adapter", "died"), management.mHeard);
        assertEquals(-2, projection.mAdapter.sendHotWord("hi"));

        mService.setInit(false);
        Owner late = new Owner();
        // With the service not ready, both the new owner and the one that already heard "died" are
        // answered null, so an owner whose binding died can create again.
        create(late, projection);
        assertEquals(List.of("null"), late.mHeard);
        assertEquals(List.of("adapter", "died", "null"), projection.mHeard);

        mService.setInit(true);
        // Once the service is ready, a new create binds again and the returned adapter's calls
        // succeed.
        create(late);
        assertNotNull(late.mAdapter);
        assertEquals(0, late.mAdapter.sendHotWord("hi"));
    }
}
