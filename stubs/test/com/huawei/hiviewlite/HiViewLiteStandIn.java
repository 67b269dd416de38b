/*
 * Stand-in for the hiview lite service app (package com.huawei.hiviewlite, intent action
 * com.huawei.intent.action.HIVIEW_LITE_SERVICE): the binder it serves to hiviewx's BinderWriter.
 * It keeps the events and log lines written to it and serves them as the upload files.
 */
package com.huawei.hiviewlite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps written events and logs; getUploadFile gives a content Uri that reads them back. */
public class HiViewLiteStandIn extends IHiViewLiteServiceRemoteBinder.Stub {
    /** Authority of the upload file Uris. */
    private static final String AUTHORITY = "com.huawei.hiviewlite.files";

    private static final String[] FILE_NAMES = {"hilog.log", "hievent.log"};

    /** Events in the order written. */
    public final List<String> mEvents = new CopyOnWriteArrayList<>();

    /** Log lines in the order written, as "priority/tag: log". */
    public final List<String> mLogs = new CopyOnWriteArrayList<>();

    private final Context mContext;

    /**
     * HiViewLiteStandIn
     *
     * @param context context whose content resolver opens the upload files
     */
    public HiViewLiteStandIn(Context context) {
        mContext = context;
    }

    @Override
    public void writeEvent(String content) {
        mEvents.add(content);
    }

    @Override
    public void writeHiLog(int priority, String tag, int domain, int pid, long tid, String log) {
        mLogs.add(priority + "/" + tag + ": " + log);
    }

    @Override
    public Uri getUploadFile(int type, String packageName) {
        List<String> lines = type == 0 ? mLogs : mEvents;
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(packageName).appendPath(FILE_NAMES[type]).build();
        shadowOf(mContext.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            StringBuilder file = new StringBuilder();
            for (String line : lines) {
                file.append(line).append('\n');
            }
            return new ByteArrayInputStream(file.toString().getBytes(StandardCharsets.UTF_8));
        });
        return uri;
    }
}
