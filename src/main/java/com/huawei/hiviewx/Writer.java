package com.huawei.hiviewx;

import android.net.Uri;

/** Destination of events and log lines; BinderWriter writes them to the hiview lite service. */
interface Writer {
    /**
     * Writes one event in its text form.
     *
     * @param src event text
     * @return the length written, or 0 when buffered or dropped
     */
    int write(String src);

    /**
     * Asks for the upload file of a package.
     *
     * @param type 0 for the log file, 1 for the event file
     * @param packageName package whose file is asked for
     * @return content Uri of the file, or null when unavailable
     */
    Uri getUploadFile(int type, String packageName);

    /**
     * Writes one log line.
     *
     * @param priority log level
     * @param tag tag
     * @param domain domain
     * @param pid process id
     * @param tid thread id
     * @param log log text
     */
    void writeHiLog(int priority, String tag, int domain, int pid, long tid, String log);

    /** Releases the destination. */
    void onDestroy();
}
