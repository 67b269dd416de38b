/*
 * Stand-in for the phone firmware's com.huawei.android.app.HiLogLabel. Compile-only: the build
 * deletes its class, so at run and test time it is absent, as on a head unit.
 */
package com.huawei.android.app;

/** Label of a platform log line. */
public final class HiLogLabel {
    /** log type */
    public final int type;

    /** domain */
    public final int domain;

    /** tag */
    public final String tag;

    /**
     * HiLogLabel
     *
     * @param type log type
     * @param domain domain
     * @param tag tag
     */
    public HiLogLabel(int type, int domain, String tag) {
        this.type = type;
        this.domain = domain;
        this.tag = tag;
    }
}
