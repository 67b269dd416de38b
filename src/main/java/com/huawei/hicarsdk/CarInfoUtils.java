/*
 * Derives screen dimensions for a CarConfig, preferring configured values and falling back to the
 * default display of Util.getContext(). Pixel width and height treat -1 in the config as unset and
 * then read the display's real size. The diagonal in inches uses a configured size above zero, or
 * else pixel diagonal divided by densityDpi. getPhysicsWidth and getPhysicsHeight combine these
 * into millimetres and return -1 when the config is null, the size is unknown or either pixel
 * dimension fails.
 */
package com.huawei.hicarsdk;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.huawei.hicarsdk.hiview.HwLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Locale;

/**
 * calculate screen size and physics size .
 */
public class CarInfoUtils {
    /**
     * screen info not valid.
     */
    private static final int SCREEN_FAIL = -1;
    /**
     * physics info not valid.
     */
    private static final int PHYSICS_FAIL = -1;
    /**
     * TAG.
     */
    private static final String TAG = "CarInfoUtils";
    /**
     * big decimal digits num.
     */
    private static final int BIG_DECIMAL_DIGITS = 3;
    /**
     * square.
     */
    private static final int SQUARE = 2;
    /**
     * unit inch to mm，
     */
    private static final float INCH_MM = 25.4f;

    /**
     * get screen width.
     *
     * @param carConfig car info configuration
     * @return screen width
     */
    public static int getScreenWidth(CarConfig carConfig) {
        // A configured width other than -1 wins. Otherwise the display is queried, and -1 comes
        // back if no context or window manager is available.
        if (carConfig == null) {
            return SCREEN_FAIL;
        }
        if (carConfig.getScreenWidth() != SCREEN_FAIL) {
            return carConfig.getScreenWidth();
        }

        Point result = getDisplayMetricsPoint();
        if (result == null) {
            return SCREEN_FAIL;
        }
        HwLog.error(TAG, "getScreenWidth result:" + result.x);
        return result.x;
    }

    /**
     * get screen height.
     *
     * @param carConfig car info configuration
     * @return screen height
     */
    public static int getScreenHeight(CarConfig carConfig) {
        if (carConfig == null) {
            return SCREEN_FAIL;
        }
        if (carConfig.getScreenHeight() != SCREEN_FAIL) {
            return carConfig.getScreenHeight();
        }

        Point result = getDisplayMetricsPoint();
        if (result == null) {
            return SCREEN_FAIL;
        }
        HwLog.info(TAG, "getScreenHeight result:" + result.y);
        return result.y;
    }

    /**
     * Returns 0 rather than -1 on failure, which the physics methods catch with their <= 0 test.
     */
    private static float getScreenSize(CarConfig carConfig) {
        if (carConfig == null) {
            return 0;
        }
        if (carConfig.getScreenSize() > 0.0f) {
            return carConfig.getScreenSize();
        }
        // get features
        Context ctx = Util.getContext();
        if (ctx == null) {
            return 0;
        }
        Object ojb = ctx.getSystemService(Context.WINDOW_SERVICE);
        if (!(ojb instanceof WindowManager)) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) ojb;
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Point point = getDisplayMetricsPoint();
        if (point == null) {
            return 0;
        }
        // Pixel diagonal over dpi gives inches. For example, 1920x1080 at 240 dpi is about 2202.9
        // / 240 = 9.179, which the format then rounds to 9.18.
        double screenSize = Math.sqrt(Math.pow(point.x, SQUARE)
                + Math.pow(point.y, SQUARE)) / displayMetrics.densityDpi;
        float result;
        try {
            // Locale.ENGLISH keeps the decimal separator as '.', so parseFloat can read the
            // formatted text back.
            result = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", screenSize));
        } catch (NumberFormatException e) {
            result = 0;
            HwLog.error(TAG, "getScreenSize:NumberFormatException");
        }

        HwLog.info(TAG, "getScreenSize result:" + result);
        return result;
    }


    /**
     * Starts from the DisplayMetrics pixel size and replaces it with Display.getRealSize when that
     * method can be invoked. Any reflection failure is logged and the metrics values are kept.
     */
    private static Point getDisplayMetricsPoint() {

        Context ctx = Util.getContext();
        if (ctx == null) {
            return null;
        }
        Object ojb = ctx.getSystemService(Context.WINDOW_SERVICE);
        if (!(ojb instanceof WindowManager)) {
            return null;
        }
        WindowManager windowManager = (WindowManager) ojb;
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int screeWidth = displayMetrics.widthPixels;
        int screenHeigth = displayMetrics.heightPixels;
        try {
            // use reflection to get the real display size
            Point point = new Point();
            Class<Display> displayClass = Display.class;
            Method method = displayClass.getMethod("getRealSize", Point.class);
            method.invoke(display, point);
            screeWidth = point.x;
            screenHeigth = point.y;
        } catch (NoSuchMethodException e) {
            HwLog.error(TAG, "NoSuchMethodException: get real display failed.");
        } catch (IllegalAccessException e) {
            HwLog.error(TAG, "IllegalAccessException: get real display failed.");
        } catch (InvocationTargetException e1) {
            HwLog.error(TAG, "InvocationTargetException: get real display failed.");
        }

        return new Point(screeWidth, screenHeigth);
    }

    /**
     * get physics width.
     *
     * @param carConfig car info configuration
     * @return physics width
     */
    public static int getPhysicsWidth(CarConfig carConfig) {
        if (carConfig == null) {
            return PHYSICS_FAIL;
        }
        // A configured physical width other than -1 is returned unchanged; otherwise a positive
        // screen size is required before pixels are measured.
        if (carConfig.getPhysicsWidth() != PHYSICS_FAIL) {
            return carConfig.getPhysicsWidth();
        }
        if (getScreenSize(carConfig) <= 0) {
            return PHYSICS_FAIL;
        }
        int width = getScreenWidth(carConfig);
        int height = getScreenHeight(carConfig);

        if (width != SCREEN_FAIL && height != SCREEN_FAIL) {
            // The ratio of width to pixel diagonal, rounded half-up to 3 decimals, is multiplied
            // by the diagonal in inches and by 25.4 mm per inch. For 1920x1080 on a 10-inch
            // screen: 1920 / 2202.9 = 0.872, and 0.872 × 10 × 25.4 = 221.49, which rounds to 221
            // mm.
            double pixelScreenSize = Math.sqrt(width * width + height * height);
            BigDecimal pixelScreenSizeBig = new BigDecimal(String.valueOf(pixelScreenSize));
            BigDecimal widthBig = new BigDecimal(String.valueOf(width));
            // getScreenSize is called again here, so the display is queried a second time when no
            // size is configured.
            BigDecimal screenSizeBig = new BigDecimal(String.valueOf(getScreenSize(carConfig)));
            BigDecimal inchmmBig = new BigDecimal(String.valueOf(INCH_MM));
            int result = (int) Math.round(
                    widthBig.divide(pixelScreenSizeBig, BIG_DECIMAL_DIGITS, BigDecimal.ROUND_HALF_UP)
                            .multiply(screenSizeBig)
                            .multiply(inchmmBig).doubleValue());
            HwLog.error(TAG, "getPhysicsWidth result:" + result);
            Log.i(TAG, "getPhysicsWidth result:" + result);
            return result;
        }

        return PHYSICS_FAIL;
    }

    /**
     * get physics height.
     *
     * @param carConfig car info configuration
     * @return physics height
     */
    public static int getPhysicsHeight(CarConfig carConfig) {
        if (carConfig == null) {
            return PHYSICS_FAIL;
        }
        if (carConfig.getPhysicsHeight() != PHYSICS_FAIL) {
            return carConfig.getPhysicsHeight();
        }
        if (getScreenSize(carConfig) <= 0) {
            return PHYSICS_FAIL;
        }
        int width = getScreenWidth(carConfig);
        int height = getScreenHeight(carConfig);

        if (width != SCREEN_FAIL && height != SCREEN_FAIL) {
            // Same formula using the height: 1080 / 2202.9 = 0.490, and 0.490 × 10 × 25.4 =
            // 124.46, which rounds to 124 mm.
            double pixelScreenSize = Math.sqrt(width * width + height * height);
            BigDecimal pixelScreenSizeBig = new BigDecimal(String.valueOf(pixelScreenSize));
            BigDecimal heightBig = new BigDecimal(String.valueOf(height));
            BigDecimal screenSizeBig = new BigDecimal(String.valueOf(getScreenSize(carConfig)));
            BigDecimal inchmmBig = new BigDecimal(String.valueOf(INCH_MM));
            int result = (int) Math.round(
                    heightBig.divide(pixelScreenSizeBig, BIG_DECIMAL_DIGITS, BigDecimal.ROUND_HALF_UP)
                            .multiply(screenSizeBig)
                            .multiply(inchmmBig).doubleValue());

            HwLog.error(TAG, "getPhysicsHeight result:" + result);
            return result;
        }
        return PHYSICS_FAIL;
    }

}
