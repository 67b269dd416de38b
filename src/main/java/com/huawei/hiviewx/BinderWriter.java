/*
 * Sends events and log records to a separate service over Binder, binding on construction and
 * calling connect again whenever a call finds no interface. While an interface is held, each write
 * goes straight to it. On a RemoteException the reference is dropped, and events and log records
 * are then queued in bounded buffers while a bind is retried. onServiceConnected stores the
 * interface and flushes both buffers, while onBindingDied and onDestroy unbind. The flags
 * hasPermission, isConnectSuccess and isBound decide whether connect binds again.
 */
package com.huawei.hiviewx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hiviewlite.IHiViewLiteServiceRemoteBinder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**Binder write mode*/
class BinderWriter implements Writer, ServiceConnection {
    private static String TAG = "BinderWriter";
    private static final int CAPACITY = 10;
    private IHiViewLiteServiceRemoteBinder hiviewLiteService;
    /**
     * Each buffer holds at most CAPACITY (10) items, and offer discards an item that arrives when
     * the buffer is full, so the 11th item queued before a connection is lost.
     */
    private BlockingQueue<String> eventBuf = new ArrayBlockingQueue<String>(CAPACITY);
    private BlockingQueue<HiLogParcel> hilogBuf = new ArrayBlockingQueue<HiLogParcel>(CAPACITY);
    /**
     * Once a SecurityException clears this flag, connect never tries to bind again for this
     * instance.
     */
    private boolean hasPermission = true;
    /**
     * Holds the result of the last bindService call; after a false result, connect returns early
     * on every later call, so no further bind is attempted.
     */
    private boolean isConnectSuccess = true;
    /**
     * True while a binding made by connect is registered, connected or not, so it is unbound once.
     */
    private boolean isBound = false;

    public BinderWriter() {
        connect();
    }

    private void connect() {
        if (!hasPermission) {
            return;
        }
        // bind等待链接成功后才结束，耗时比较长，则进行重试时判断相关结果
        if (!isConnectSuccess) {
            return;
        }

        Intent intent = new Intent("com.huawei.intent.action.HIVIEW_LITE_SERVICE");
        intent.setPackage("com.huawei.hiviewlite");
        Context context = HiView.getContext();
        if (context != null) {
            try {
                isConnectSuccess = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
                // isBound only becomes true here and only becomes false on unbind, so a later
                // failed bind cannot clear a registration that is still held.
                isBound |= isConnectSuccess;
            } catch (SecurityException ex) {
                Log.e(TAG, "not have permission to bind hiview lite service");
                hasPermission = false;
            }
        }
    }

    @Override
    public int write(String src) {
        if (hiviewLiteService != null) {
            try {
                hiviewLiteService.writeEvent(src);
                // A successful send reports the string length, and the buffered path returns 0.
                return src.length();
            } catch (RemoteException ex) {
                Log.e(TAG, "hiview lite service write error");
                hiviewLiteService = null;
            }
        }

        // The event is queued for sendBuf to replay once onServiceConnected stores the interface.
        eventBuf.offer(src);
        connect();
        return 0;
    }

    @Override
    public Uri getUploadFile(int type, String packageName) {
        if (hiviewLiteService != null) {
            try {
                return hiviewLiteService.getUploadFile(type,packageName);
            } catch (RemoteException ex) {
                Log.e(TAG, "hiview lite service getUploadFile error");
                hiviewLiteService = null;
            }
        }

        // Queries are not buffered: the caller gets null now, and only a later call can succeed.
        connect();
        return null;
    }

    /**
     * Holds the arguments of one writeHiLog call until sendBuf can replay them.
     */
    static class HiLogParcel {
        int priority;
        String tag;
        int domain;
        int pid;
        long tid;
        String log;

        public HiLogParcel(int priority, String tag, int domain, int pid, long tid, String log) {
            this.priority = priority;
            this.tag = tag;
            this.domain = domain;
            this.pid = pid;
            this.tid = tid;
            this.log = log;
        }
    }

    @Override
    public void writeHiLog(int priority, String tag, int domain, int pid, long tid, String log) {
        if (hiviewLiteService != null) {
            try {
                hiviewLiteService.writeHiLog(priority, tag, domain, pid, tid, log);
                return;
            } catch (RemoteException ex) {
                Log.e(TAG, "hiview lite service writeHiLog error");
                hiviewLiteService = null;
            }
        }
        hilogBuf.offer(new HiLogParcel(priority, tag, domain, pid, tid, log));
        connect();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "onServiceConnected");
        // The interface must be set before sendBuf runs, because sendBuf calls it without a null
        // check.
        this.hiviewLiteService = IHiViewLiteServiceRemoteBinder.Stub.asInterface(service);
        sendBuf();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "onServiceDisconnected");
    }

    @Override
    public void onBindingDied(ComponentName name) {
        Log.i(TAG, "onBindingDied");
        // Dropping the reference sends later writes to the buffers.
        this.hiviewLiteService = null;
        // A dead binding never connects again: it is unbound, so the next write binds anew.
        Context context = HiView.getContext();
        if (context != null && isBound) {
            context.unbindService(this);
            isBound = false;
        }
    }

    @Override
    public void onNullBinding(ComponentName name) {
        Log.i(TAG, "onNullBinding");
    }

    @Override
    public void onDestroy() {
        Context context = HiView.getContext();
        // Unbinds any registered binding, also one still pending or one whose service failed.
        if (context != null && isBound) {
            context.unbindService(this);
            isBound = false;
        }
    }

    private void sendBuf() {
        // Events are flushed before log records, each in arrival order; an item that fails is
        // logged and dropped, not requeued.
        for (String event = eventBuf.poll(); event != null; event = eventBuf.poll()) {
            try {
                hiviewLiteService.writeEvent(event);
            } catch (RemoteException ex) {
                Log.e(TAG, "write exception " + ex);
            }
        }

        for (HiLogParcel hilog = hilogBuf.poll(); hilog != null; hilog = hilogBuf.poll()) {
            try {
                hiviewLiteService.writeHiLog(hilog.priority, hilog.tag, hilog.domain, hilog.pid, hilog.tid, hilog.log);
            } catch (RemoteException ex) {
                Log.e(TAG, "writeHiLog exception " + ex);
            }
        }
    }
}
