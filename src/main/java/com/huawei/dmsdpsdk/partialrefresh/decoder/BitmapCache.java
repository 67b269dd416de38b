/*
 * Keeps a process-wide pool of at most eight mutable bitmaps so the frame decoder can decode into
 * an existing allocation instead of a new one; every access locks the deque itself, since adding
 * and taking happen on different threads.
 */
package com.huawei.dmsdpsdk.partialrefresh.decoder;

import android.graphics.Bitmap;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Small bounded pool of drawn bitmaps, reused by the decoder as BitmapFactory.Options.inBitmap.
 * Bitmaps are added on the draw thread and taken on the data thread.
 */
public final class BitmapCache {
    private static final int MAX_CACHE_SIZE = 8;

    private static final ArrayDeque<Bitmap> CACHE = new ArrayDeque<>();

    private BitmapCache() {
    }

    /**
     * 回收已绘制的位图供解码复用，池满或位图不可复用时丢弃
     *
     * @param bitmap 已绘制的位图
     */
    public static void addBitMapToCache(Bitmap bitmap) {
        synchronized (CACHE) {
            // Immutable or recycled bitmaps cannot serve as a decode target, so they are dropped,
            // as is anything offered once eight are pooled.
            if (bitmap.isMutable() && !bitmap.isRecycled() && CACHE.size() < MAX_CACHE_SIZE) {
                CACHE.push(bitmap);
            }
        }
    }

    /**
     * Takes a cached bitmap holding at least byteCount bytes out of the pool.
     *
     * @param byteCount bytes the decoded image needs
     * @return the bitmap, or null if none fits
     */
    static Bitmap getBitmapFromCache(int byteCount) {
        synchronized (CACHE) {
            Iterator<Bitmap> iterator = CACHE.iterator();
            while (iterator.hasNext()) {
                Bitmap bitmap = iterator.next();
                // Takes the first unrecycled bitmap, newest first because push adds at the head,
                // whose allocation is at least byteCount, for example an 800-byte one for a
                // 400-byte request, and removes it so no two decodes share it.
                if (!bitmap.isRecycled() && bitmap.getAllocationByteCount() >= byteCount) {
                    iterator.remove();
                    return bitmap;
                }
            }
            return null;
        }
    }
}
