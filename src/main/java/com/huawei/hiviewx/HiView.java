/*
 * Static entry that holds one application context and one lazily made BinderWriter; report,
 * reportHiLog and getUploadFile all reach the writer through getWriter, so the first of them
 * creates it even before onCreate. onDestroy releases the writer and clears the context, after
 * which a new onCreate may store a context again. The force flag is only stored here for callers
 * of isForceUseHiviewX; it does not change what this class sends.
 */
package com.huawei.hiviewx;

import android.content.Context;
import android.net.Uri;

/**
 * Entry of hiviewx: keeps the context and the writer that carries events and log lines to the
 * hiview lite service. Usable before onCreate and after onDestroy: lines then wait in a writer
 * without context, which binds on its first write after the next onCreate.
 */
public final class HiView {
    private static Context sContext;

    private static Writer sWriter;

    private static volatile boolean sIsForceUseHiviewX;

    private HiView() {
    }

    /**
     * Keeps the application context and makes the writer; a null context and later calls are
     * ignored until onDestroy.
     *
     * @param context context
     */
    public static synchronized void onCreate(Context context) {
        if (context == null || sContext != null) {
            return;
        }
        // The application context is kept instead of the caller's, so a short-lived context such
        // as an Activity is not held by the static field.
        sContext = context.getApplicationContext();
        // Makes the writer if no earlier report did; an existing writer is kept with whatever it
        // already holds.
        getWriter();
    }

    /** Releases the writer and the context. */
    public static synchronized void onDestroy() {
        if (sWriter != null) {
            sWriter.onDestroy();
            sWriter = null;
        }
        sContext = null;
    }

    /**
     * getContext
     *
     * @return the context given to onCreate, or null
     */
    public static synchronized Context getContext() {
        return sContext;
    }

    /**
     * isForceUseHiviewX
     *
     * @return true when HiLog writes through hiviewx instead of the platform log
     */
    public static boolean isForceUseHiviewX() {
        return sIsForceUseHiviewX;
    }

    /**
     * forceUseHiviewX
     *
     * @param isForce true to write HiLog lines through hiviewx
     */
    public static void forceUseHiviewX(boolean isForce) {
        sIsForceUseHiviewX = isForce;
    }

    /**
     * Writes one log line.
     *
     * @param priority log level
     * @param tag tag
     * @param domain domain
     * @param pid process id
     * @param tid thread id
     * @param content log text
     */
    public static void reportHiLog(int priority, String tag, int domain, int pid, long tid, String content) {
        getWriter().writeHiLog(priority, tag, domain, pid, tid, content);
    }

    /**
     * Writes one event.
     *
     * @param event event
     */
    public static void report(HiEvent event) {
        getWriter().write(event.toJson());
    }

    /**
     * Asks the service for this package's upload file.
     *
     * @param type 0 for the log file, 1 for the event file
     * @return content Uri, or null before onCreate or while unbound
     */
    public static Uri getUploadFile(int type) {
        Context context = getContext();
        // The context is read once into a local, so it cannot turn null between the check and
        // getPackageName.
        return context == null ? null : getWriter().getUploadFile(type, context.getPackageName());
    }

    private static synchronized Writer getWriter() {
        if (sWriter == null) {
            sWriter = new BinderWriter();
        }
        return sWriter;
    }
}
