/*
 * Helpers that read a content URI and mask text before it is logged. getInputStream opens a stream
 * through the context's ContentResolver and returns null when any input is null or the URI cannot
 * be opened. The caller owns the stream and closes it with closeInputStreamQuietly, which logs and
 * swallows close errors. filterSensitiveInfos first turns each tab, CR or LF into four spaces. It
 * then replaces each run of 36 to 50 characters from [-=+$a-zA-Z0-9] between underscores with
 * _******_.
 */
package com.huawei.managementsdk.datasocket.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.managementsdk.common.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 提供文件操作类
 *
 */
public class FileOperateTool {
    private static final String TAG = "FileOperateTool ";

    private static final String READ = "r";

    private FileOperateTool() {
    }

    /**
     * 获取读文件流
     *
     * @param uri uri
     * @param context context
     * @return InputStream
     */
    public static InputStream getInputStream(Uri uri, Context context) {
        // The null checks come before the try, so a null argument never reaches the resolver.
        if (uri == null || context == null) {
            LogUtils.w(TAG, "uri or context is null");
            return null;
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                LogUtils.w(TAG, "content resolve is null");
                return null;
            }

            // openInputStream throws FileNotFoundException when the URI cannot be opened, and the
            // catch below turns that into null.
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, "get input stream error");
            return null;
        }
    }

    /**
     * 关闭文件流
     *
     * @param inputStream inputStream
     */
    public static void closeInputStreamQuietly(InputStream inputStream) {
        // Null is accepted, so a caller can pass the result of a failed getInputStream without a
        // check.
        if (inputStream == null) {
            return;
        }

        try {
            inputStream.close();
        } catch (IOException e) {
            LogUtils.i(TAG, "close in error");
        }
    }

    /**
     * 过滤敏感信息
     *
     * @param info 待处理的字符串
     * @return 过滤后的字符串
     */
    public static String filterSensitiveInfos(String info) {
        // Null and "" both give "", so the replaceAll calls never see null.
        if (TextUtils.isEmpty(info)) {
            return "";
        }

        // Line breaks are removed first, so the text logs as one line; for example "a\tb" becomes
        // "a    b".
        String singleLine = info.replaceAll(REGEX_SYMBOL, BLANKS);
        // For example "x_" followed by 40 letters and then "_y" becomes "x_******_y". A
        // 35-character token is left as it is.
        return singleLine.replaceAll(REGEX_KEY, UNNAMED_SYMBOL);
    }

    /**
     * 日志类型
     */
    public enum LogType {
        /**
         * Hilog日志
         */
        HILOG,

        /**
         * HiEvent文件
         */
        HIEVENT
    }

    /**
     * 过滤文件特殊类型正则
     */
    private static final String REGEX_SYMBOL = "\t|\r|\n";

    /**
     * 待过滤的HiLog关键词
     */
    private static final String REGEX_KEY = "_[-=+$a-zA-Z0-9]{36,50}_";

    /**
     * 分隔符
     */
    private static final String BLANKS = "    ";

    /**
     * 特殊字符串替换
     */
    private static final String UNNAMED_SYMBOL = "_******_";
}
