package com.huawei.managementsdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.managementsdk.common.constant.ManagementConstant;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

/**
 * Define the auxiliary tool class
 *
 */
public class CommonUtils {
    private static final String TAG = "CommonUtils ";

    /**
     * Hash algorithm
     */
    private static final String SHA = "SHA256";
    private static final String EMPTY_STRING = "";
    private static final String ZERO_STRING = "0";
    private static final int INTEGER_BYTE = 4;
    private static final int BYTE_BIT = 8;
    private static final int BYTE_MASK = 0xff;
    private static final int INVALID_VALUE = -1;

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Private constructor
     */
    private CommonUtils() {
    }

    /**
     * Convert a byte array to a text
     *
     * @param b Byte array
     * @return String
     */
    public static String bytesToString(byte[] b) {
        if (b == null) {
            return EMPTY_STRING;
        }
        try {
            // The result is interned, so equal texts share one String instance.
            return new String(b, "UTF-8").intern();
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "bytesToString: UnsupportedEncodingException");
        }
        return EMPTY_STRING;
    }

    /**
     * Convert character to byte array
     *
     * @param str Character string
     * @return Byte array
     */
    public static byte[] stringToBytes(String str) {
        if (str == null || str.isEmpty()) {
            return new byte[0];
        }
        return str.getBytes(UTF_8);
    }

    /**
     * Convert int type to 4-bit byte array (large end mode)
     *
     * @param num num
     * @return byte[] 4-bit byte array
     */
    public static byte[] intToFourByte(int num) {
        byte[] byteNum = new byte[INTEGER_BYTE];
        for (int ix = INTEGER_BYTE - 1; ix >= 0; ix--) {
            int offset = BYTE_BIT * ix;
            byteNum[ix] = (byte) ((num >> offset) & BYTE_MASK);
        }
        return byteNum;
    }

    /**
     * A byte array of type 4 turns into an int
     *
     * @param byteNum Input byte array
     * @return int 4 bytes turn into an int number
     */
    public static int fourByteToInt(byte[] byteNum) {
        // The error value -1 is also what {0xFF, 0xFF, 0xFF, 0xFF} decodes to, so callers cannot
        // tell the two apart.
        if (byteNum == null || byteNum.length != INTEGER_BYTE) {
            LogUtils.w(TAG, "invalid value");
            return INVALID_VALUE;
        }
        int num = 0;
        for (int ix = INTEGER_BYTE - 1; ix >= 0; ix--) {
            int offset = BYTE_BIT * ix;
            // Masking with 0xff stops sign extension, so byte 0x80 adds 128, not -128.
            num += (byteNum[ix] & BYTE_MASK) << offset;
        }
        return num;
    }

    /**
     * Merge byte array
     *
     * @param first First byte array
     * @param second Second byte array
     * @param secondLen Second byte array length
     * @return byte array
     */
    public static byte[] byteMerger(byte[] first, byte[] second, int secondLen) {
        byte[] merged = new byte[first.length + secondLen];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, secondLen);
        return merged;
    }

    /**
     * Processor formats the size according to the number of bytes.
     *
     * @param value Size, in bytes
     * @return Formatted size string
     */
    public static String formatFileSize(long value) {
        String str;
        String ext = "B";
        float fileSize = value;
        if (fileSize > ManagementConstant.COMPARE_VOLUME) {
            fileSize /= ManagementConstant.UNIT_VALUE;
            ext = "KB";
        }
        if (fileSize > ManagementConstant.COMPARE_VOLUME) {
            fileSize /= ManagementConstant.UNIT_VALUE;
            ext = "MB";
        }
        if (fileSize > ManagementConstant.COMPARE_VOLUME) {
            fileSize /= ManagementConstant.UNIT_VALUE;
            ext = "GB";
        }
        if (fileSize > ManagementConstant.COMPARE_VOLUME) {
            fileSize /= ManagementConstant.UNIT_VALUE;
            ext = "TB";
        }
        if (fileSize > ManagementConstant.COMPARE_VOLUME) {
            fileSize /= ManagementConstant.UNIT_VALUE;
            ext = "PB";
        }
        // Every branch uses the same pattern, so the output always has two decimals with a dot.
        if (fileSize < 1) {
            str = String.format(Locale.ENGLISH, "%.2f", fileSize);
        } else if (fileSize < 10) {
            str = String.format(Locale.ENGLISH, "%.2f", fileSize);
        } else if (fileSize < 100) {
            str = String.format(Locale.ENGLISH, "%.2f", fileSize);
        } else {
            str = String.format(Locale.ENGLISH, "%.2f", fileSize);
        }
        return String.format(Locale.ENGLISH, "%s%s", str, ext);
    }

    /**
     * Create a key based on the device id
     *
     * @param deviceId: Device id
     * @return upper-case hex string of the SHA256 digest
     */
    public static String createDeviceIdKey(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return EMPTY_STRING;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(SHA);
            messageDigest.update(deviceId.getBytes(StandardCharsets.UTF_8));
            return CommonUtils.byte2HexFormatted((messageDigest.digest()));
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "MessageDigest throw Exception!");
        }
        return EMPTY_STRING;
    }

    /**
     * Is list empty
     *
     * @param list list
     * @return true: empty or null
     */
    public static boolean isListEmpty(List list) {
        // A null list counts as empty.
        return (list != null) ? list.isEmpty() : true;
    }

    /**
     * {Byte to Hex String}
     *
     * @param inBytes source
     * @return result
     */
    private static String byte2HexFormatted(byte[] inBytes) {
        if (inBytes == null || inBytes.length == 0) {
            return EMPTY_STRING;
        }
        StringBuilder str = new StringBuilder(0);
        for (int ix = 0; ix < inBytes.length; ix++) {
            int bt = inBytes[ix] & BYTE_MASK;
            String hex = Integer.toHexString(bt);
            if (hex.length() == 1) {
                str.append(ZERO_STRING);
            }
            str.append(hex);
        }
        return str.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Get Inner App Cache path
     *
     * @param context: context of the application
     * @return String
     */
    public static String getInnerAppCache(Context context) {
        if (context == null) {
            return EMPTY_STRING;
        }
        File file = context.getCacheDir();
        if (file == null) {
            return EMPTY_STRING;
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            LogUtils.e(TAG, "getInnerAppCache error");
        }
        return EMPTY_STRING;
    }
}
