/*
 * Gathers the head unit's details as strings from build constants, the runtime, kernel and system
 * properties, the data partition and the window manager. Byte counts go through
 * CommonUtils.formatFileSize, and a value that cannot be read comes back as "" (or null for the
 * screen) instead of an exception.
 */
package com.huawei.managementsdk.hardware.impl;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.hardware.data.ScreenInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Reads the head unit's hardware details from Android and the system; null or "" where unknown.
 */
class HardwareUtils {
    private static final String TAG = "HardwareUtils ";

    private static final String MEM_INFO = "/proc/meminfo";

    private static final String MEM_TOTAL = "MemTotal:";

    private static final int KB = 1024;

    private HardwareUtils() {
    }

    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    static String getCentralControlModel() {
        return Build.MODEL;
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * cpu core num
     */
    static String getCpu() {
        return String.valueOf(Runtime.getRuntime().availableProcessors());
    }

    /**
     * ram size, from the kernel's MemTotal
     */
    static String getRam() {
        try (BufferedReader reader = new BufferedReader(new FileReader(MEM_INFO))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(MEM_TOTAL)) {
                    // A line such as "MemTotal:  3906944 kB" leaves "3906944", which times 1024
                    // gives the byte count passed to formatFileSize.
                    String kiloBytes = line.substring(MEM_TOTAL.length()).replace("kB", "").trim();
                    return CommonUtils.formatFileSize(Long.parseLong(kiloBytes) * KB);
                }
            }
        } catch (IOException | NumberFormatException e) {
            LogUtils.e(TAG, "read ram size failed");
        }
        // Reached when the file cannot be opened, the number does not parse, or no MemTotal line
        // exists.
        return "";
    }

    /**
     * rom size, of the data partition
     */
    static String getRom() {
        long total = Environment.getDataDirectory().getTotalSpace();
        // getTotalSpace gives 0 when the size is unknown, which becomes "" rather than a formatted
        // zero.
        return total > 0 ? CommonUtils.formatFileSize(total) : "";
    }

    /**
     * Screen diagonal in inches and resolution "WxH" of the default display
     *
     * @param context context, may be null
     * @return screen info, null without a context or display
     */
    static ScreenInfo getScreenInfo(Context context) {
        Object service = context == null ? null : context.getSystemService(Context.WINDOW_SERVICE);
        if (!(service instanceof WindowManager)) {
            return null;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) service).getDefaultDisplay().getRealMetrics(metrics);
        ScreenInfo screenInfo = new ScreenInfo();
        // Guards the division; without a density only the resolution is filled in.
        if (metrics.densityDpi > 0) {
            // Diagonal in pixels over dots per inch: 1920x720 at 160 dpi gives about 2050.56 /
            // 160, written as "12.82".
            double inches = Math.hypot(metrics.widthPixels, metrics.heightPixels) / metrics.densityDpi;
            screenInfo.setScreenSizeStr(String.format(Locale.ENGLISH, "%.2f", inches));
        }
        screenInfo.setScreenResolution(metrics.widthPixels + "x" + metrics.heightPixels);
        return screenInfo;
    }

    static String getLinuxKernel() {
        return System.getProperty("os.version");
    }

    /**
     * OS build time in ms since the epoch
     */
    static String getCompileOsTime() {
        // A zero build time gives "" instead of "0".
        return Build.TIME > 0 ? String.valueOf(Build.TIME) : "";
    }
}
