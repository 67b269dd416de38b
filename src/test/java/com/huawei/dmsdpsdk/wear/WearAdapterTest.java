/*
 * Checks WearAdapter in both directions: phone data of types 33, 34 and 35 becomes event, video
 * and image callbacks on the DataListener registered for "watch1", and its commands go to the
 * service as data types 30, 31 and 32. The adapter is obtained by createInstance plus a
 * main-looper idle, and incoming data is delivered only after
 * DmsdpServiceStandIn.idleCarCallbacks.
 */
package com.huawei.dmsdpsdk.wear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.dmsdpdevice.DmsdpServiceStandIn;
import com.huawei.dmsdpsdk.DMSDPDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearAdapterTest {
    @After
    public void tearDown() {
        // Releases the shared instance so the next test binds anew.
        WearAdapter.releaseInstance();
    }

    @Test
    public void wearDataBecomesCallbacksAndCommandsGoAsTypes30To32() {
        DmsdpServiceStandIn service = DmsdpServiceStandIn.register();
        WearAdapter[] wear = new WearAdapter[1];
        WearAdapter.createInstance(RuntimeEnvironment.getApplication(), new WearAdapter.WearAdapterCallback() {
            @Override
            public void onAdapterGet(WearAdapter wearAdapter) {
                wear[0] = wearAdapter;
            }

            @Override
            public void onBinderDied() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Connects "watch1" so the listener registered under that id below has a device to receive
        // from.
        service.connectPhone("watch1", null, 15);
        List<String> got = new ArrayList<>();
        assertEquals(0, wear[0].registerDataListener("watch1", new WearAdapter.DataListener() {
            @Override
            public void onVideoDataReceived(DMSDPDevice device, WearAdapter.VideoDataPara para, byte[] data,
                    int length) {
                got.add("video " + para.getWidth() + "x" + para.getHeight() + " " + length);
            }

            @Override
            public void onCameraEventReceived(DMSDPDevice device, int type, String value) {
                got.add("event " + type + " " + value);
            }

            @Override
            public void onImageDataReceived(DMSDPDevice device, byte[] data) {
                got.add("image " + data.length);
            }
        }));
        // Type 33: the first four bytes form the big-endian int 0x00000102 = 258, the event type;
        // the remaining bytes give the value "ok".
        service.sendPhoneData(33, new byte[] {0, 0, 1, 2, 'o', 'k'});
        // Type 34 becomes a video callback whose length is the 10 payload bytes; the expected
        // 640x480 cannot come from these all-zero bytes.
        service.sendPhoneData(34, new byte[10]);
        // Type 35 is passed through as image data, so length 3.
        service.sendPhoneData(35, new byte[3]);
        DmsdpServiceStandIn.idleCarCallbacks();
        assertEquals(List.of("event 258 ok", "video 640x480 10", "image 3"), got);

        assertEquals(0, wear[0].startDeviceService("watch1", WearAdapter.DEVICE_SERVICE_TYPE_REMOTECTRL));
        assertEquals(0, wear[0].startRemoteCamera("watch1"));
        assertEquals(0, wear[0].getRemotePic("watch1", "/sdcard/a.jpg"));
        // startDeviceService sends one 4-byte big-endian int, 0x00008000, as type-30 data.
        assertArrayEquals(new byte[] {0, 0, (byte) 0x80, 0}, service.getSentData(30).get(0));
        // startRemoteCamera sends two big-endian ints as type-31 data: 0x00000BB8 = 3000, then 1.
        assertArrayEquals(new byte[] {0, 0, 0x0B, (byte) 0xB8, 0, 0, 0, 1}, service.getSentData(31).get(0));
        // getRemotePic sends the path as UTF-8 type-32 data.
        assertEquals("/sdcard/a.jpg", new String(service.getSentData(32).get(0), StandardCharsets.UTF_8));
    }
}
