package com.huawei.hiviewx;

/**BuildConfig*/
public final class BuildConfig {
    /** DEBUG */
    public static final boolean DEBUG = Boolean.parseBoolean("false");

    /** build type*/
    public static final String BUILD_TYPE = "release";

    /** Library package name */
    public static final String LIBRARY_PACKAGE_NAME = "com.huawei.hiviewx";
}
