/*
 * Turns a HiLog format into text: a private format becomes a fixed placeholder, and any other has
 * its privacy markers stripped before String.format runs.
 */
package com.huawei.hiviewx;

import java.util.IllegalFormatConversionException;
import java.util.Locale;

final class HiLogString {
    private static final String PRIVATE_STRING = "<private>";
    private static final String PRIVATE_LABEL = "%{private}";
    private static final String PUBLIC_LABEL = "%{public}";
    public static String format(boolean isFmtStrPrivate, String format, Object... args) {
        if (isFmtStrPrivate) {
            return PRIVATE_STRING;
        }

        // For example, "%{public}d items" becomes "%d items" before formatting.
        String trans = format.replace(PRIVATE_LABEL, "%");
        trans = trans.replace(PUBLIC_LABEL, "%");
        String fmt = trans;
        // Only IllegalFormatConversionException is caught, which returns the marker-stripped
        // format; other format errors, such as a missing argument, still throw.
        try {
            fmt = String.format(Locale.ROOT, fmt, args);
        } catch (IllegalFormatConversionException ex) {
            // keep the unformatted string
        }
        return fmt;
    }
}
