/*
 * Keeps one process-wide trace id in a volatile field, so an id set on one thread is what getId
 * returns on every thread.
 */
package com.huawei.hiviewx;

/**
 * The current trace id of the process. It is one for all threads: the id set on the thread that
 * reads the phone's handshake marks the lines of every thread, and is cleared by the reset on
 * whichever thread runs it.
 */
public final class HiTrace {
    /**
     * Built from null bytes, so its chain id is 0 and isValid is false; getId returns it before
     * any setId.
     */
    private static final HiTraceId INVALID_ID = new HiTraceId(null);

    private static volatile HiTraceId sId = INVALID_ID;

    private HiTrace() {
    }

    /**
     * getId
     *
     * @return the current id, an invalid one when none is set
     */
    public static HiTraceId getId() {
        return sId;
    }

    /**
     * setId
     *
     * @param id new current id
     */
    public static void setId(HiTraceId id) {
        sId = id;
    }

    /** Clears the current id. */
    public static void clearId() {
        sId = INVALID_ID;
    }
}
