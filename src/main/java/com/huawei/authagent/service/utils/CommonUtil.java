/*
 * Provides static byte and string helpers: array concatenation, UTF-8 conversion in both
 * directions, hex string parsing, list emptiness checks and random byte generation that never
 * yields a zero byte. Conversions return an empty array or null instead of throwing on empty
 * input, and hexToBytes logs and skips malformed pairs rather than failing.
 */
package com.huawei.authagent.service.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.List;

public class CommonUtil {
    public static final int KEY_LENGTH = 32;

    private static final String TAG = "CommonUtil ";

    private static final String DEFAULT_FORMAT = "UTF-8";

    /**
     * 2 String
     */
    private static final int DOUBLE_STRING = 2;

    /**
     * 16 字节
     */
    private static final int BYTE_LENGTH = 16;

    private CommonUtil() {

    }

    /**
     * 根据指定长度合并两个字节数组
     *
     * @param byteA  字节数组A
     * @param byteB  字节数组B
     * @param byteLength 合并长度 要合并byteB中的长度
     * @return 合并后的数组
     */
    public static byte[] byteMerger(byte[] byteA, byte[] byteB, int byteLength) {
        // byteLength must lie between 0 and byteB.length or arraycopy throws; with a 3-byte byteA,
        // a 5-byte byteB and byteLength 2 the result has 5 bytes, ending with byteB's first two.
        byte[] results = new byte[byteA.length + byteLength];
        System.arraycopy(byteA, 0, results, 0, byteA.length);
        System.arraycopy(byteB, 0, results, byteA.length, byteLength);
        return results;
    }

    /**
     * 检测链表是否为空
     *
     * @param list 链表
     * @return 是否为空
     */
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * byte数组转为utf-8格式的string
     *
     * @param bytes byte数组
     * @return utf-8格式的string
     */
    public static String bytesToString(byte[] bytes) {
        // Empty input gives null, not an empty string.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        try {
            return new String(bytes, DEFAULT_FORMAT).intern();
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "bytesToString: UnsupportedEncodingException");
        }

        return null;
    }

    /**
     * String转Byte数组
     *
     * @param str String
     * @return Byte数组
     */
    public static byte[] stringToBytes(String str) {
        // Null and empty strings both give a zero-length array, and so does the catch path, so the
        // result is never null.
        if (TextUtils.isEmpty(str)) {
            return new byte[0];
        }

        try {
            return str.getBytes(DEFAULT_FORMAT);
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "stringToBytes: UnsupportedEncodingException");
        }

        return new byte[0];
    }

    /**
     * 16进制String转Byte数组
     *
     * @param data 待转换的16进制String
     * @return 转换后的Byte数组
     */
    public static byte[] hexToBytes(String data) {
        if (data == null) {
            return new byte[0];
        }

        LogUtils.i(TAG, "string length = " + data.length());

        String replaceData = data.replace(" ", "");
        // An odd trailing character is dropped by the integer division, so "ABC" gives one byte.
        byte[] buffers = new byte[replaceData.length() / DOUBLE_STRING];
        for (int i = 0; i < buffers.length; i++) {
            int startLocation = i * DOUBLE_STRING + 1;
            int endLocation = startLocation + 1;
            try {
                String firstHex = replaceData.substring(i * DOUBLE_STRING, startLocation);
                String secondHex = replaceData.substring(startLocation, endLocation);
                // Each pair is parsed as base 16 and narrowed to a byte, so "FF" becomes -1; an
                // invalid pair is logged and leaves that byte 0 while the loop continues.
                buffers[i] = (byte) Integer.parseInt(firstHex + secondHex, 16);
            } catch (NumberFormatException e) {
                LogUtils.e(TAG, "NumberFormatException");
            }

        }
        LogUtils.i(TAG, "bytes length = " + buffers.length);
        return buffers;
    }

    /**
     * 获取指定长度的随机字节数组 并将其中的0x00替换为0x01
     *
     * @param length 指定随机数的长度
     * @return 随机byte数组
     */
    public static byte[] getTargetLengthRandomBytes(int length) {
        // A negative length throws here; length 0 ends as an empty array from replaceZeroBit.
        byte[] values = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(values);
        return replaceZeroBit(values);
    }


    /**
     * 替换字节数组中的0x00值（替换后值变为0x01）
     *
     * @param bytes 需要处理的字节数组
     * @return 处理后的字节数组
     */
    public static byte[] replaceZeroBit(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return new byte[0];
        }

        for (int i = 0; i < bytes.length; i++) {
            // Works in place on the given array, so each 0x00 becomes 0x01 and the caller's own
            // array is the one returned.
            if (bytes[i] == '\0') {
                bytes[i]++;
            }
        }

        return bytes;
    }

}
