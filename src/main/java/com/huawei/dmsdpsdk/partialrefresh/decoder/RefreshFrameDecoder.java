/*
 * Parses a received partial-refresh frame into a RefreshFrame: it reads the fixed header, lets the
 * frame check it against the array length, then walks each rectangle record, decoding its JPEG
 * straight from the same array. Decoding reuses a pooled bitmap from BitmapCache where one is
 * large enough, and a finished frame is passed to RefreshFrameProcessor to update the video size
 * before it is returned. Any truncated or undecodable part makes the whole result null.
 */
package com.huawei.dmsdpsdk.partialrefresh.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.huawei.dmsdpsdk.HwLog;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshFrame;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshFrameProcessor;

import java.nio.ByteBuffer;

/**
 * Decodes a partial refresh frame. All fields are big-endian: a 34-byte header (u8 version, u8
 * codeType, int videoWidth, int videoHeight, long baseTime, long playTime, int rectCount, int
 * payloadLen), then per rect int left, top, right, bottom in the video, int jpegLen and the JPEG.
 * Times are microseconds, as RefreshFrame converts them.
 */
public final class RefreshFrameDecoder {
    private static final String TAG = "RefreshFrameDecoder";

    /**
     * 1+1+4+4+8+8+4+4 bytes for the header fields, read in that order.
     */
    private static final int HEADER_LEN = 34;

    /**
     * Four rectangle ints plus jpegLen, 5 × 4 bytes.
     */
    private static final int RECT_HEADER_LEN = 20;

    private static final int BYTES_PER_PIXEL = 4;

    private RefreshFrameDecoder() {
    }

    /**
     * 解析帧数据
     *
     * @param data 接收到的帧数据
     * @return {@link RefreshFrame}，无法解析时为null
     */
    public static RefreshFrame decodeFrame(byte[] data) {
        if (data.length < HEADER_LEN) {
            HwLog.e(TAG, "decodeFrame: data too short");
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Java evaluates arguments left to right, so the two bytes and two ints are read in header
        // order; & 0xff turns a byte such as 0x80 into 128 rather than -128.
        RefreshFrame refreshFrame = new RefreshFrame(buffer.get() & 0xff, buffer.get() & 0xff, buffer.getInt(),
                buffer.getInt());
        refreshFrame.setBaseTime(buffer.getLong());
        refreshFrame.setPlayTime(buffer.getLong());
        refreshFrame.setRectCount(buffer.getInt());
        refreshFrame.setPayloadLen(buffer.getInt());
        if (!refreshFrame.isValid(data.length)) {
            return null;
        }

        for (int i = 0; i < refreshFrame.getRectCount(); i++) {
            if (buffer.remaining() < RECT_HEADER_LEN) {
                HwLog.e(TAG, "decodeFrame: rect " + i + " truncated");
                return null;
            }
            Rect rect = new Rect(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt());
            int jpegLen = buffer.getInt();
            // The JPEG is decoded from data at the buffer's position without moving it, so a zero
            // or negative length, or one running past the array's end, is rejected before
            // decoding.
            Bitmap bitmap = (jpegLen > 0 && jpegLen <= buffer.remaining())
                    ? decodeBitmap(data, buffer.position(), jpegLen) : null;
            if (bitmap == null) {
                HwLog.e(TAG, "decodeFrame: rect " + i + " undecodable, jpegLen " + jpegLen);
                return null;
            }
            refreshFrame.addRectData(rect, bitmap);
            // Skips past the JPEG so the next record's header is read next.
            buffer.position(buffer.position() + jpegLen);
        }

        RefreshFrameProcessor.getInstance().updateVideoSize(refreshFrame);
        return refreshFrame;
    }

    private static Bitmap decodeBitmap(byte[] data, int offset, int len) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, len, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        options.inJustDecodeBounds = false;
        options.inMutable = true;
        // The pool lookup assumes four bytes per pixel, so a 100 × 50 image asks for a bitmap of
        // at least 20000 bytes.
        options.inBitmap = BitmapCache.getBitmapFromCache(options.outWidth * options.outHeight * BYTES_PER_PIXEL);
        try {
            return BitmapFactory.decodeByteArray(data, offset, len, options);
        } catch (IllegalArgumentException e) {
            // the cached bitmap can't take this image
            options.inBitmap = null;
            // Retries with a fresh allocation when the decoder rejects the pooled bitmap.
            return BitmapFactory.decodeByteArray(data, offset, len, options);
        }
    }
}
