package com.huawei.hicarsdk;

/**
 * resource ids.
 */
public final class R {
    /**
     * R.
     */
    private R() {
    }

    /**
     * static string values.
     */
    public static final class string {
        /**
         * app_name.
         */
        public static int app_name;
        /**
         * uuid_seg1.
         */
        public static int uuid_seg1;
        /**
         * uuid_seg2.
         */
        public static int uuid_seg2;
        /**
         * versionCode.
         */
        public static int versionCode;
        /**
         * versionName.
         */
        public static int versionName;

        /**
         * string.
         */
        private string() {
        }
    }
}
