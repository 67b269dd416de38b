/*
 * Parses a trace id from raw bytes into three longs; the fields stay 0 unless the array is exactly
 * the expected length, and validity depends on the chain id alone.
 */
package com.huawei.hiviewx;

import java.nio.ByteBuffer;

/**
 * A trace id received as bytes: chain id, span id and parent span id, each a big-endian 8-byte
 * long. Bytes of any other length, or a chain id of 0, give an invalid id.
 */
public class HiTraceId {
    /**
     * 24 bytes: three longs of 8 bytes each.
     */
    private static final int ID_LENGTH = 3 * Long.BYTES;

    private long mChainId;

    private long mSpanId;

    private long mParentSpanId;

    /**
     * HiTraceId
     *
     * @param bytes chain, span and parent span ids; may be null or malformed
     */
    public HiTraceId(byte[] bytes) {
        if (bytes != null && bytes.length == ID_LENGTH) {
            // A wrapped buffer is big-endian, so bytes 0 to 7 give the chain id, 8 to 15 the span
            // id and 16 to 23 the parent span id.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            mChainId = buffer.getLong();
            mSpanId = buffer.getLong();
            mParentSpanId = buffer.getLong();
        }
    }

    /**
     * Whether the bytes held a trace id.
     *
     * @return true for a nonzero chain id
     */
    public boolean isValid() {
        return mChainId != 0;
    }

    /**
     * getChainId
     *
     * @return chain id, 0 when invalid
     */
    public long getChainId() {
        return mChainId;
    }

    /**
     * getSpanId
     *
     * @return span id
     */
    public long getSpanId() {
        return mSpanId;
    }

    /**
     * getParentSpanId
     *
     * @return parent span id
     */
    public long getParentSpanId() {
        return mParentSpanId;
    }
}
