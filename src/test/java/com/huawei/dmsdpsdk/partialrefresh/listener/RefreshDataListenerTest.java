/*
 * Sends partial-refresh data from the phone side and checks that it reaches a RefreshProcessor:
 * type-38 data sets a base time and type-37 data carries frames. The path runs from the registered
 * DmsdpServiceStandIn through DMSDPAdapter and RefreshDataListener into RefreshFrameProcessor,
 * which hands each rect's bitmap to assemble and its window-scaled region to invalidateRect.
 * Drawing happens off the test thread, so latches wait first for the processor to be installed and
 * then for the draws. The frame helpers come from RefreshFrameDecoderTest.
 */
package com.huawei.dmsdpsdk.partialrefresh.listener;

import static com.huawei.dmsdpsdk.partialrefresh.decoder.RefreshFrameDecoderTest.frame;
import static com.huawei.dmsdpsdk.partialrefresh.decoder.RefreshFrameDecoderTest.jpeg;
import static com.huawei.dmsdpsdk.partialrefresh.decoder.RefreshFrameDecoderTest.rect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import com.huawei.dmsdpdevice.DmsdpServiceStandIn;
import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPAdapterCallback;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshFrameProcessor;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshProcessor;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RefreshDataListenerTest {
    @After
    public void tearDown() {
        // The listener's hold on the adapter is dropped before the adapter itself is released.
        RefreshDataListener.getInstance().releaseDmsdpAdapter();
        DMSDPAdapter.releaseInstance();
    }

    @Test
    public void phoneFramesReachRefreshProcessor() throws Exception {
        DmsdpServiceStandIn service = DmsdpServiceStandIn.register();
        DMSDPAdapter[] adapter = new DMSDPAdapter[1];
        DMSDPAdapter.createInstance(RuntimeEnvironment.getApplication(), new DMSDPAdapterCallback() {
            @Override
            public void onAdapterGet(DMSDPAdapter dmsdpAdapter) {
                adapter[0] = dmsdpAdapter;
            }

            @Override
            public void onBinderDied() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // window 200x100 over a 100x50 video: regions scale by 2
        List<String> calls = new CopyOnWriteArrayList<>();
        // Counted down the first time the frame processor asks the new RefreshProcessor for its
        // video width, so frames are sent only after the processor is in place.
        CountDownLatch installed = new CountDownLatch(1);
        // Two draws are expected, one per rect of the single valid frame.
        CountDownLatch drawn = new CountDownLatch(2);
        RefreshFrameProcessor.getInstance().setRefreshProcessor(new RefreshProcessor() {
            public int getWindowWidth() {
                return 200;
            }

            public int getWindowHeight() {
                return 100;
            }

            public int getVideoWidth() {
                installed.countDown();
                return 100;
            }

            public int getVideoHeight() {
                return 50;
            }

            public void assemble(Bitmap bitmap, Rect srcRect) {
                // Records the region as decoded with its bitmap size, before any scaling.
                calls.add(srcRect.toShortString() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }

            public void invalidateRect(Rect dstRect) {
                // Records the region in window coordinates: [0,0][8,6] doubled gives [0,0][16,12],
                // and [10,20][14,24] gives [20,40][28,48].
                calls.add(dstRect.toShortString());
                drawn.countDown();
            }

            public void clear() {
            }
        });
        assertTrue(installed.await(5, TimeUnit.SECONDS));
        RefreshDataListener.getInstance().setDmsdpAdapter(adapter[0], 1);
        RefreshDataListener.getInstance().onServiceChange(204);

        // a base time whose microseconds are not a whole number of 90 kHz ticks
        long baseTime = 1_234_567L;
        // The type-38 payload is the base time as one big-endian long.
        service.sendPhoneData(38, ByteBuffer.allocate(8).putLong(baseTime).array());
        DmsdpServiceStandIn.idleCarCallbacks();
        // frames are drawn from one frame time (16 ms) after the base update
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        // This frame announces a payload one byte longer than it holds (lenError 1), so decoding
        // fails and its green rect at 30,30 never shows up in calls.
        service.sendPhoneData(37, frame(baseTime, 1, 1, rect(30, 30, 34, 34, jpeg(4, 4, Color.GREEN))));
        // A valid frame with two rects; each is assembled and then invalidated, in the order
        // written.
        service.sendPhoneData(37, frame(baseTime, 2, 0, rect(0, 0, 8, 6, jpeg(8, 6, Color.RED)),
                rect(10, 20, 14, 24, jpeg(4, 4, Color.BLUE))));
        DmsdpServiceStandIn.idleCarCallbacks();

        assertTrue(drawn.await(5, TimeUnit.SECONDS));
        // Assemble and invalidate alternate per rect, and nothing from the malformed first frame
        // appears.
        assertEquals(Arrays.asList("[0,0][8,6] 8x6", "[0,0][16,12]", "[10,20][14,24] 4x4", "[20,40][28,48]"), calls);
    }
}
