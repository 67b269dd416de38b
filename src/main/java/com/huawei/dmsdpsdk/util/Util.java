/*
 * Converts ints to and from four big-endian bytes, copies arrays and flattens a Parcelable into a
 * byte array through a pooled Parcel.
 */
package com.huawei.dmsdpsdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

/**
 * Byte helpers for the DMSDP payloads. Ints are 4 bytes, big-endian.
 */
public final class Util {
    private static final int INT_LENGTH = 4;

    private Util() {
    }

    /**
     * @param value value
     * @return the 4 bytes of value, big-endian
     */
    public static byte[] intToByteArray(int value) {
        // For example 258 becomes {0, 0, 1, 2}.
        return ByteBuffer.allocate(INT_LENGTH).putInt(value).array();
    }

    /**
     * @param bytes at least 4 bytes, big-endian
     * @return the int of the first 4 bytes
     */
    public static int byteArrayToInt(byte[] bytes) {
        // Bytes after the fourth are ignored; fewer than four make ByteBuffer throw
        // BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * Copies as System.arraycopy does.
     */
    public static void arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * @param parcelable object to flatten, for example a MotionEvent or KeyEvent
     * @return the bytes its writeToParcel writes
     */
    public static byte[] parcelableToByteArray(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            // The Parcel goes back to its pool in finally, after marshall has produced the bytes,
            // even if writeToParcel throws.
            parcel.recycle();
        }
    }
}
