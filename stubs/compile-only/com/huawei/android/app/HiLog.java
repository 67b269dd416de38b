/*
 * Stand-in for the phone firmware's com.huawei.android.app.HiLog. Compile-only: the build deletes
 * its class, so at run and test time it is absent and hiviewx.HiLog takes its own path.
 */
package com.huawei.android.app;

import android.util.Log;

/** Platform log: writes the formatted line to the Android log. */
public final class HiLog {
    private HiLog() {
    }

    /** debug, see {@link #print} */
    public static int debug(HiLogLabel label, String format, Object... args) {
        return print(Log.DEBUG, label, format, args);
    }

    /** info, see {@link #print} */
    public static int info(HiLogLabel label, String format, Object... args) {
        return print(Log.INFO, label, format, args);
    }

    /** warn, see {@link #print} */
    public static int warn(HiLogLabel label, String format, Object... args) {
        return print(Log.WARN, label, format, args);
    }

    /** error, see {@link #print} */
    public static int error(HiLogLabel label, String format, Object... args) {
        return print(Log.ERROR, label, format, args);
    }

    /** fatal, see {@link #print} */
    public static int fatal(HiLogLabel label, String format, Object... args) {
        return print(Log.ASSERT, label, format, args);
    }

    /**
     * Formats with the privacy markers taken as plain conversions.
     *
     * @return the number of bytes written
     */
    private static int print(int priority, HiLogLabel label, String format, Object... args) {
        String plain = format.replace("%{public}", "%").replace("%{private}", "%");
        return Log.println(priority, label.tag, String.format(plain, args));
    }
}
