/*
 * Mutable holder of a log type, domain and tag; HiLog reads it on every call and copies it into
 * the platform label.
 */
package com.huawei.hiviewx;

/** HiLabel */
public final class HiLogLabel {
    /** type */
    public int type;

    /** domain, 218103808(0xD000000)-234881024(0xE000000) */
    public int domain;

    /** tag */
    public String tag;

    public HiLogLabel(int type, int domain, String tag) {
        this.type = type;
        this.domain = domain;
        this.tag = tag;
    }
}
