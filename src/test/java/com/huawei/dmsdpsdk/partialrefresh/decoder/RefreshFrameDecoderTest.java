/*
 * Builds partial-refresh frames byte by byte and checks that RefreshFrameDecoder.decodeFrame reads
 * a well-formed one and returns null for each kind of malformed input. The helpers jpeg, rect and
 * frame are public static so RefreshDataListenerTest can feed the same layout through the phone
 * data path. A frame is a fixed header followed by rect entries, each a position, a JPEG length
 * and the JPEG bytes.
 */
package com.huawei.dmsdpsdk.partialrefresh.decoder;

import static com.huawei.dmsdpsdk.partialrefresh.decoder.RefreshFrameDecoder.decodeFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.huawei.dmsdpsdk.partialrefresh.constant.RefreshCompressType;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshFrame;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshFrameProcessor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshFrameDecoderTest {
    /** Video size of every test frame. */
    public static final int VIDEO_WIDTH = 100;

    /**
     * Written into every frame header with VIDEO_WIDTH, giving the 100x50 video that listener
     * tests scale to their window.
     */
    public static final int VIDEO_HEIGHT = 50;

    /** A solid JPEG made by Bitmap.compress. */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** One rect entry: its place in the video, the JPEG length and the JPEG. */
    public static byte[] rect(int left, int top, int right, int bottom, byte[] jpeg) {
        // 20 bytes for five 4-byte ints (left, top, right, bottom, JPEG length) before the JPEG;
        // ByteBuffer writes them big-endian by default.
        return ByteBuffer.allocate(20 + jpeg.length).putInt(left).putInt(top).putInt(right).putInt(bottom)
                .putInt(jpeg.length).put(jpeg).array();
    }

    /** A frame whose header announces rectCount rects and a payload length off by lenError. */
    public static byte[] frame(long baseTime, int rectCount, int lenError, byte[]... rects) {
        // Sum of the rect entry sizes; the header announces len + lenError, so a lenError of 0
        // gives a consistent frame.
        int len = 0;
        for (byte[] rect : rects) {
            len += rect.length;
        }
        // Header is 34 bytes: two single bytes (1 and the JPEG code), width and height ints (8),
        // base time and base time + 40000 as longs (16), then rect count and payload length ints
        // (8): 2 + 8 + 16 + 8 = 34.
        ByteBuffer buffer = ByteBuffer.allocate(34 + len).put((byte) 1)
                .put((byte) RefreshCompressType.JPEG.getCode()).putInt(VIDEO_WIDTH).putInt(VIDEO_HEIGHT)
                .putLong(baseTime).putLong(baseTime + 40000).putInt(rectCount).putInt(len + lenError);
        for (byte[] rect : rects) {
            buffer.put(rect);
        }
        return buffer.array();
    }

    @Test
    public void unreadableFramesGiveNull() {
        RefreshFrameProcessor.getInstance().setCurrentbaseTime(0);
        byte[] rect = rect(0, 0, 8, 6, jpeg(8, 6, Color.RED));
        // The control case: the same rect with a consistent header decodes to one rect, so each
        // null below comes from the single defect it introduces.
        assertEquals(1, decodeFrame(frame(1000, 1, 0, rect)).getRectCount());

        // 33 bytes, one short of the 34-byte header.
        assertNull(decodeFrame(new byte[33]));
        // payload length not the bytes after the header
        assertNull(decodeFrame(frame(1000, 1, 1, rect)));
        // more rects announced than the payload holds
        assertNull(decodeFrame(frame(1000, 2, 0, rect)));
        // JPEG cut short of its announced length
        assertNull(decodeFrame(frame(1000, 1, 0, Arrays.copyOf(rect, rect.length - 1))));
    }

    @Test
    public void frameWithRegionWithoutBitmapPrints() {
        RefreshFrame frame = new RefreshFrame(1, RefreshCompressType.JPEG.getCode(), VIDEO_WIDTH, VIDEO_HEIGHT);
        frame.addRectData(new Rect(0, 0, 8, 6), null);
        // A region added without a bitmap still prints, reporting bitmapLen=0 instead of failing.
        assertTrue(frame.toString().contains("bitmapLen=0"));
    }
}
