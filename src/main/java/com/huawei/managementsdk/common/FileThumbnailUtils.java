/*
 * Turns an image file or a video file into JPEG bytes for a thumbnail. Both public methods decode
 * a Bitmap, shrink it so its longer side is at most 400 pixels while keeping the aspect ratio, and
 * pass it to getByteFromBitmap, which encodes it as JPEG at quality 100. Each failure the code
 * checks for, such as an empty path or an undecodable file, yields an empty array rather than
 * null.
 */
package com.huawei.managementsdk.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

/**
 * File thumbnail
 *
 */
public class FileThumbnailUtils {
    private static final String TAG = "FileThumbnailUtils ";
    /**
     * Limit, in pixels, on the longer side of a thumbnail.
     */
    private static final int THUMBNAIL_MAX_LEN = 400;
    /**
     * JPEG quality passed to compress; 100 is the highest.
     */
    private static final int BITMAP_COMPRESS_RATE = 100;

    /**
     * Private constructor
     */
    private FileThumbnailUtils() {
    }

    /**
     * Get the thumbnail of image
     *
     * @param filePath 文件路径
     * @return byte[] 缩略图的字节码
     */
    public static byte[] getImageThumbnail(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return new byte[0];
        }

        // Default options decode the file at full size; reduction happens only afterwards, in the
        // scaling step.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // decodeFile returns null for a missing or unreadable image, and the next method turns
        // that into an empty array.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
        return scaleBitmapCenterCrop(bitmap);
    }

    /**
     * scaleBitmapCenterCrop
     *
     * @param bitmap 图片
     * @return byte[] 缩放后的bitmap的字节码
     */
    private static byte[] scaleBitmapCenterCrop(Bitmap bitmap) {
        // A recycled bitmap can no longer be read, so it is treated like a missing one.
        if (bitmap == null || bitmap.isRecycled()) {
            return new byte[0];
        }
        byte[] bytesIn;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Images already 400 pixels or less on both sides are encoded as they are, never enlarged.
        if (Math.max(width, height) > THUMBNAIL_MAX_LEN) {
            // The factor comes from the longer side, so both sides fit. For example, 1200 by 800
            // gives 400/1200 ≈ 0.333 and a result of about 400 by 267.
            float scale = (float) THUMBNAIL_MAX_LEN / Math.max(width, height);

            LogUtils.i(TAG, "scaleBitmapCenterCrop scale: " + scale);
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            // Filtering is on, so the downscaled pixels are smoothed rather than sampled.
            Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
            bytesIn = getByteFromBitmap(bm);
        } else {
            LogUtils.i(TAG, "scaleBitmapCenterCrop no need to scale");
            bytesIn = getByteFromBitmap(bitmap);
        }
        return bytesIn;
    }

    /**
     * getVideoThumbnail
     *
     * @param filePath 文件地址
     * @param mode 模式
     * @return byte[] 视频缩略图bitmap
     */
    public static byte[] getVideoThumbnail(String filePath, int mode) {
        if (TextUtils.isEmpty(filePath)) {
            return new byte[0];
        }

        // The mode value is passed unchanged to ThumbnailUtils as its thumbnail kind.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, mode);
        if (bitmap == null || bitmap.isRecycled()) {
            LogUtils.w(TAG, "bitmap is null");
            return new byte[0];
        }
        byte[] bytesIn;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Uses the same 400-pixel rule and scale factor as the image path.
        if (Math.max(width, height) > THUMBNAIL_MAX_LEN) {
            float scale = (float) THUMBNAIL_MAX_LEN / Math.max(width, height);
            LogUtils.i(TAG, "getVideoThumbnail scale: " + scale);
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
            bytesIn = getByteFromBitmap(bm);
        } else {
            LogUtils.i(TAG, "getVideoThumbnail no need to scale");
            bytesIn = getByteFromBitmap(bitmap);
        }
        return bytesIn;
    }

    /**
     * {Get bitmap stream}
     *
     * @param bitmap bitmap
     * @return byte[]
     */
    private static byte[] getByteFromBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            LogUtils.w(TAG, "bitmap is null");
            return new byte[0];
        }
        LogUtils.i(TAG, "getByteFromBitmap");
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The output is always JPEG, whatever the source format was, so any transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, BITMAP_COMPRESS_RATE, outStream);
        return outStream.toByteArray();
    }
}
