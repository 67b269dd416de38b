/*
 * Classifies a path by the MIME type URLConnection guesses from its file name, so only the
 * extension counts and the file is never opened.
 */
package com.huawei.managementsdk.common;

import java.net.URLConnection;

/**
 * Media file type checks, by the MIME type the file name maps to.
 */
public class MediaFileUtils {
    private static final String VIDEO = "video/";

    private static final String IMAGE = "image/";

    private MediaFileUtils() {
    }

    /**
     * Is video file
     *
     * @param path file path
     * @return true: the name maps to a video type
     */
    public static boolean isVideoFileType(String path) {
        return isType(path, VIDEO);
    }

    /**
     * Is image file
     *
     * @param path file path
     * @return true: the name maps to an image type
     */
    public static boolean isImageFileType(String path) {
        return isType(path, IMAGE);
    }

    private static boolean isType(String path, String typePrefix) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        // An unknown extension gives null and matches neither type; "photo.png" gives image/png
        // and so counts as an image.
        return mimeType != null && mimeType.startsWith(typePrefix);
    }
}
