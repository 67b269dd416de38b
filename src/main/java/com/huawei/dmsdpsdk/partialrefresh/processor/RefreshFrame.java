/*
 * Holds one partial-refresh frame: its header fields, its play and base times, and a list of
 * rectangles with decoded bitmaps. Callers fill it through the constructor, the setters and
 * addRectData for each region. isValid then checks the header against the total message length and
 * against the processor's current base time. Both times pass through convertTimeStamp, which
 * rounds them through a 90 kHz PES timestamp encoding, so stored values are coarser than the
 * inputs. addBitMapToCache hands the decoded bitmaps to BitmapCache.
 */
package com.huawei.dmsdpsdk.partialrefresh.processor;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.huawei.dmsdpsdk.HwLog;
import com.huawei.dmsdpsdk.partialrefresh.constant.RefreshCompressType;
import com.huawei.dmsdpsdk.partialrefresh.decoder.BitmapCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Assemble onFrame message
 *
 */

public class RefreshFrame {
    private static final String TAG = "RefreshFrame";

    /**
     * Multiplying by this turns incoming times into 90 kHz ticks; the two DEFIX constants scale
     * back by 100 / 9.
     */
    private static final double TIMESTAMP_FIX_90_KHZ = 0.09;

    private static final long TIMESTAMP_DEFIX_90KHZ1 = 100L;

    private static final long TIMESTAMP_DEFIX_90KHZ2 = 9L;

    private static final int PES_TIMESTAMP_LENGTH = 5;

    private static final int PTS_CONVERT_POS1 = 0x07;

    private static final int PTS_CONVERT_POS2 = 0x7f;

    private static final int PTS_CONVERT_POS3 = 0x20;

    private static final int PTS_CONVERT_OFFSET1 = 7;

    private static final int PTS_CONVERT_OFFSET2 = 15;

    private static final int PTS_CONVERT_OFFSET3 = 22;

    private static final int PTS_CONVERT_OFFSET4 = 30;

    private static final int PTS_DECONVERT_POS1 = 0xfe;

    private static final int PTS_DECONVERT_POS2 = 0x06;

    private static final int PTS_DECONVERT_OFFSET1 = 1;

    private static final int PTS_DECONVERT_OFFSET2 = 7;

    private static final int PTS_DECONVERT_OFFSET3 = 14;

    private static final int PTS_DECONVERT_OFFSET4 = 22;

    private static final int PTS_DECONVERT_OFFSET5 = 29;

    private static final int BYTE_TO_INT_MASK = 0xff;

    private static final int BYTE_TO_INT_OFFSET1 = 1;

    private static final int BYTE_TO_INT_OFFSET2 = 2;

    private static final int BYTE_TO_INT_OFFSET3 = 3;

    private static final int BYTE_TO_INT_OFFSET4 = 4;

    private int version;

    private int codeType;

    private int videoWidth;

    private int videoHeight;

    /**
     * Stored already converted, so the comparisons in isValid use the rounded values.
     */
    private long baseTime;

    private long playTime;

    private int rectCount;

    private int payloadLen;

    /**
     * Filled by addRectData in call order; getRectDataList returns this list itself, not a copy.
     */
    private List<RectData> rectDataList = new ArrayList<>();

    /**
     * version is only printed by toString. Rect count and payload length stay zero until their
     * setters run, and isValid rejects zero for both.
     */
    public RefreshFrame(int version, int codeType, int videoWidth, int videoHeight) {
        this.version = version;
        this.codeType = codeType;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setBaseTime(long baseTime) {
        this.baseTime = convertTimeStamp(baseTime);
    }

    public void setPlayTime(long playTime) {
        this.playTime = convertTimeStamp(playTime);
    }

    long getBaseTime() {
        return baseTime;
    }

    long getPlayTime() {
        return playTime;
    }

    public int getCodeType() {
        return codeType;
    }

    int getVideoWidth() {
        return videoWidth;
    }

    int getVideoHeight() {
        return videoHeight;
    }

    public int getPayloadLen() {
        return payloadLen;
    }

    public int getRectCount() {
        return rectCount;
    }

    public void setRectCount(int rectCount) {
        this.rectCount = rectCount;
    }

    public void setPayloadLen(int payloadLen) {
        this.payloadLen = payloadLen;
    }

    List<RectData> getRectDataList() {
        return rectDataList;
    }

    public void addRectData(Rect rect, Bitmap bitmap) {
        rectDataList.add(new RectData(rect, bitmap));
    }

    /**
     * Rejects the frame in six cases: a non-JPEG code type, a non-positive size, a play time
     * earlier than its base time, a base time below the processor's current base time, a payload
     * length not equal to len minus the 34-byte header, or no rectangles. For example, a len of
     * 1034 needs a payloadLen of 1000.
     */
    public boolean isValid(int len) {
        if (codeType != RefreshCompressType.JPEG.getCode()) {
            HwLog.e(TAG, "unsupport codeType " + codeType);
            return false;
        }

        if ((videoWidth <= 0) || (videoHeight <= 0)) {
            HwLog.e(TAG, "invlid videoWidth " + videoWidth + " ,videoHeight " + videoHeight);
            return false;
        }

        if ((playTime < baseTime) || (baseTime < RefreshFrameProcessor.getInstance().getCurrentbaseTime())) {
            HwLog.e(TAG, "time invalid: baseTime " + baseTime + " ,playTime " + playTime + " ,CurrentbaseTime "
                    + RefreshFrameProcessor.getInstance().getCurrentbaseTime());
            return false;
        }

        // check data; the frame header takes 34 bytes
        if ((payloadLen <= 0) || (payloadLen != (len - 34))) {
            HwLog.e(TAG, "data invalid: totalLen " + len + ",payloadLen " + payloadLen);
            return false;
        }

        if (rectCount <= 0) {
            HwLog.e(TAG, "data invalid: rectCount " + rectCount);
            return false;
        }

        return true;
    }

    /**
     * Scales by 0.09 and truncates toward zero, packs the result into the 5-byte PES field with
     * marker bits, reads it back, then multiplies by 100 and divides by 9 in integer arithmetic.
     * For example, 150 gives 13 ticks, which return as 1300 / 9 = 144, so results step in units of
     * about 11.
     */
    static long convertTimeStamp(long timestamp) {
        long convertedTimestamp;

        convertedTimestamp = (long) (timestamp * TIMESTAMP_FIX_90_KHZ);

        // pack into a 5-byte PES timestamp and read it back
        byte[] buf = new byte[PES_TIMESTAMP_LENGTH];
        // Layout: buf[0] gets bits 30 to 32 shifted past a marker bit, with 0x20 set; buf[1] gets
        // bits 22 to 29; buf[2] gets bits 15 to 21 plus a marker; buf[3] gets bits 7 to 14; buf[4]
        // gets bits 0 to 6 plus a marker.
        buf[0] = (byte) (((((convertedTimestamp >> PTS_CONVERT_OFFSET4) & PTS_CONVERT_POS1) << 1) | PTS_CONVERT_POS3 | 1));
        buf[1] = (byte) ((convertedTimestamp >> PTS_CONVERT_OFFSET3) & 0xFF);
        buf[2] = (byte) ((((convertedTimestamp >> PTS_CONVERT_OFFSET2) & PTS_CONVERT_POS2) << 1) | 1);
        buf[3] = (byte) ((convertedTimestamp >> PTS_CONVERT_OFFSET1) & 0xFF);
        buf[4] = (byte) ((((convertedTimestamp & PTS_CONVERT_POS2) << 1) | 1));

        // The 0x06 mask on buf[0] keeps only bits 30 and 31, and the 0xfe masks drop the marker
        // bits. The read-back value is therefore the 90 kHz value modulo 2^32, which also keeps
        // the following multiply by 100 within long range.
        convertedTimestamp = (((long) (buf[0] & PTS_DECONVERT_POS2) << PTS_DECONVERT_OFFSET5)
                | ((long) (buf[1] & BYTE_TO_INT_MASK) << PTS_DECONVERT_OFFSET4)
                | ((long) (buf[2] & PTS_DECONVERT_POS1) << PTS_DECONVERT_OFFSET3)
                | ((long) (buf[3] & BYTE_TO_INT_MASK) << PTS_DECONVERT_OFFSET2)
                | ((long) (buf[4] & PTS_DECONVERT_POS1) >> PTS_DECONVERT_OFFSET1));

        convertedTimestamp = convertedTimestamp * TIMESTAMP_DEFIX_90KHZ1 / TIMESTAMP_DEFIX_90KHZ2;
        HwLog.d(TAG, "convertTimeStamp " + timestamp + " to " + convertedTimestamp);

        return convertedTimestamp;
    }

    /**
     * Skips null bitmaps, which addRectData accepts without a check.
     */
    void addBitMapToCache() {
        if (rectDataList.isEmpty()) {
            return;
        }

        for (RectData rectData : rectDataList) {
            if (rectData.getBitmap() == null) {
                continue;
            }

            BitmapCache.addBitMapToCache(rectData.getBitmap());
        }
    }

    @Override
    public String toString() {
        return "RefreshFrame{"
                + "version=" + version
                + "codeType=" + codeType
                + ", videoWidth=" + videoWidth
                + ", videoHeight=" + videoHeight
                + ", baseTime=" + baseTime
                + ", playTime=" + playTime
                + ", payloadLen=" + payloadLen
                + ", rectDataList=" + rectDataList
                + '}';
    }

    /**
     * One refreshed region: the rectangle it covers and its decoded bitmap, which may be null;
     * toString reports the bitmap's allocation size in place of its pixels.
     */
    static class RectData {
        Rect rect;

        Bitmap bitmap;

        RectData(Rect rect, Bitmap bitmap) {
            this.rect = rect;
            this.bitmap = bitmap;
        }

        Rect getRect() {
            return rect;
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public String toString() {
            return "RectData{" + "rect=" + rect + ", bitmapLen="
                    + (bitmap == null ? 0 : bitmap.getAllocationByteCount()) + '}';
        }
    }
}
