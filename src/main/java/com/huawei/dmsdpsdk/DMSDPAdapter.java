/*
 * Client side of a bound Android service that lives in another package. It binds through an
 * explicit intent, wraps the returned binder as an IDMSDPAdapter proxy, and exposes the proxy's
 * calls as int-returning methods on one shared DMSDPAdapter. Callers start with createInstance or
 * getDMSDPAdapter. They receive the adapter, or null, through DMSDPAdapterCallback once
 * onServiceConnected has checked that the service reports itself initialized. The proxy, bound
 * flag, adapter, handler thread, stored context and active connection are static fields guarded by
 * DMSDP_LOCK; releaseInstance or a service disconnect clears them, so the next request binds
 * again. Most operations take the lock, return -2 for a missing service or an out-of-range
 * argument, forward to the proxy, and turn a RemoteException into -3.
 */
package com.huawei.dmsdpsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.huawei.dmsdpsdk.util.Util;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DMSDPAdapter {
    private static final String TAG = "DMSDPServiceJar";

    /**
     * These three strings make up the single intent built in bindAidlService. The action and the
     * package name the target, and the component names the exact service class, so the bind is
     * explicit.
     */
    private static final String DMSDP_PACKAGE_NAME = "com.huawei.dmsdpdevice";
    private static final String DMSDP_ACTION_NAME = "com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE";
    private static final String DMSDP_SERVICE_NAME = "com.huawei.dmsdpdevice.DMSDPService";

    /**
     * Guards the static connection state and wraps most remote calls below, so an operation does
     * not interleave with connection setup or teardown. Java monitors are reentrant, which lets
     * onServiceConnected call callBackNull and unbindAidlService while it already holds this lock.
     * getDMSDPLock hands the same object out.
     */
    private static final Object DMSDP_LOCK = new Object();

    /**
     * Each map keeps one transport per caller listener. Repeated register calls therefore pass the
     * same transport object to the service, and the matching unregister or stop call can find that
     * object and hand it back. The maps belong to the adapter instance, so they are discarded
     * along with the shared adapter when unbind or disconnect sets it to null.
     */
    private final HashMap<DiscoverListener, DiscoverListenerTransport> mDiscoverListenerTransportMap
            = new HashMap<>(0);
    private final HashMap<DMSDPListener, DMSDPListenerTransport> mDMSDPListenerTransportMap
            = new HashMap<>(0);

    private final HashMap<DataListener, DataListenerTransport> mDataListenerTransportMap
            = new HashMap<>(0);

    private final HashMap<DMSDPCarAudioListener, DMSDPCarAudioListenerTransport> mDmsdpCarAudioListenerTransportMap
            = new HashMap<>(0);

    private final HashMap<DMSDPCarAudioCustomListener, DMSDPCarAudCusLisTransport> mDmsdpCarAudCusLisTransportMap
            = new HashMap<>(0);

    /**
     * Inclusive bounds for the action checked in sendKeyEvent: 0, 1 and 2 pass, while -1 or 3
     * return -2 before the service is even looked at.
     */
    private final int KEY_ACTION_MIN = 0;
    private final int KEY_ACTION_MAX = 2;

    /**
     * Proxy to the remote service. It stays null until onServiceConnected confirms the service has
     * initialized, and it is null again after unbind or disconnect.
     */
    private static IDMSDPAdapter mDMSDPService;
    /**
     * True from onServiceConnected until unbind or disconnect, and false while a bind is still
     * pending. During that window this flag alone does not stop a second bindAidlService call;
     * createInstance guards the window with mDMSDPContext.
     */
    private static boolean mDMSDPBound = false;
    /**
     * Shared instance handed to callbacks. onServiceConnected creates it on first need and keeps
     * it until unbindAidlService or onServiceDisconnected sets it to null.
     */
    private static DMSDPAdapter mDMSDPAdapter;
    /**
     * Background thread whose looper is given to the DMSDP, discover and data listener transports.
     * The constructor creates it; unbind and disconnect quit it and clear the field, so the next
     * adapter starts a fresh one.
     */
    private static HandlerThread mThread;
    /**
     * Context used for the bind and later for releaseInstance. It is already non-null while a bind
     * is pending, which lets createInstance ignore overlapping calls.
     */
    private static Context mDMSDPContext;

    /**
     * Set only in onServiceConnected, to the connection that actually connected. unbindAidlService
     * unbinds through it, and onServiceDisconnected compares against it so that only the current
     * binding is unbound.
     */
    private static DMSDPServiceConnection mConnection;

    /**
     * The constructor is private, so instances come only from onServiceConnected. The thread is
     * started at once so that getLooper can return its looper, and an existing thread is reused
     * rather than replaced.
     */
    private DMSDPAdapter() {
        if (mThread == null) {
            mThread = new HandlerThread("DMSDPAdapter Looper");
            mThread.start();
        }
        HwLog.d(TAG, "DMSDPAdapter init");
    }

    /**
     * Get DMSDPAdapter
     *
     * @param context  context
     * @param callback get DMSDPAdapter async callback
     */
    public static void getDMSDPAdapter(final Context context, final DMSDPAdapterCallback callback) {
        HwLog.d(TAG, "getDMSDPAdapter");
        // Null arguments only log. No callback fires, so the caller gets no answer at all, unlike
        // createInstance, which throws.
        if (context == null) {
            HwLog.e(TAG, "context is null and return.");
            return;
        }
        if (callback == null) {
            HwLog.e(TAG, "callback is null and return.");
            return;
        }

        // Under the lock, the callback either fires at once on the caller's thread with the
        // existing adapter, or fires later from onServiceConnected after binding. A bind that
        // fails reports null synchronously from bindAidlService.
        synchronized (DMSDP_LOCK) {
            if (mDMSDPAdapter != null) {
                callback.onAdapterGet(mDMSDPAdapter);
            } else {
                bindAidlService(context, callback);
            }
        }
    }

    /**
     * Set DMSDPService
     *
     * @param service dmsdp service
     */
    private static void setDMSDPService(IDMSDPAdapter service) {
        // Plain assignment with no lock of its own. Its only caller is onServiceConnected, which
        // already holds DMSDP_LOCK.
        mDMSDPService = service;
    }

    /**
     * check has null service
     *
     * @return null or not
     */
    private boolean hasNullService() {
        // onServiceConnected reads this to choose between reporting the adapter and reporting
        // null. It is true when hasInit returned false or threw.
        return mDMSDPService == null;
    }

    /**
     * Create DMSDP instance
     *
     * @param context context
     * @param callback create DMSDPAdapter async callback
     */
    public static void createInstance(Context context, DMSDPAdapterCallback callback) {
        HwLog.d(TAG, "createInstance start ");
        // Both arguments are required; unlike getDMSDPAdapter, a null here throws
        // IllegalArgumentException instead of returning silently.
        if ((context == null) || (callback == null)) {
            HwLog.e(TAG, "createInstance context or callback null");
            throw new IllegalArgumentException("createInstance context or callback null");
        }
        synchronized (DMSDP_LOCK) {
            // When already connected, the stored context stays the one that bound, since
            // releaseInstance unbinds through it.
            if (mDMSDPAdapter != null) {
                callback.onAdapterGet(mDMSDPAdapter);
                return;
            }
            // A stored context without an adapter means an earlier call's bind is still pending.
            // This call then returns without invoking its own callback, and only the first caller
            // is answered.
            if (mDMSDPContext != null) {
                return;
            }
            // The context is stored before binding so that an overlapping call hits the check
            // above. bindAidlService clears it again if the bind is refused.
            mDMSDPContext = context;
            getDMSDPAdapter(context, callback);
        }
    }

    /**
     * destroy dmsdp instance
     */
    public static void releaseInstance() {
        // Without a stored context there is nothing to unbind through, so the method only logs;
        // this covers a second release and a release before any create.
        if (mDMSDPContext == null) {
            HwLog.e(TAG, "Instance of DMDSPAdapter already released or have not got yet");
            return;
        }
        // unbindAidlService does nothing when no binding is live, for example after
        // onServiceDisconnected. The context is cleared either way, so createInstance can run
        // again.
        unbindAidlService(mDMSDPContext);
        mDMSDPContext = null;
    }

    /**
     * Get DMSDP loop
     *
     * @return null or loop
     */
    public Looper getLooper() {
        // Returns null once the thread has been quit and cleared, and the register methods treat
        // that as a missing service and return -2. HandlerThread.getLooper waits until a started
        // thread has prepared its looper, and returns null if the thread is no longer alive.
        synchronized (DMSDP_LOCK) {
            if (mThread == null) {
                return null;
            }
            return mThread.getLooper();
        }
    }

    /**
     * Get DMSDP service
     *
     * @return null or service
     */
    public IDMSDPAdapter getDMSDPService() {
        // Returns whatever proxy is current, which can be null. Each operation checks the result
        // before calling through.
        synchronized (DMSDP_LOCK) {
            return mDMSDPService;
        }
    }

    /**
     * Bind Aidl Service
     *
     * @param context context
     * @param callback callback
     */
    public static void bindAidlService(final Context context, final DMSDPAdapterCallback callback) {
        HwLog.d(TAG, "bindAidlService");
        synchronized (DMSDP_LOCK) {
            // When already bound, nothing happens and the callback is never invoked. A bind that
            // bindService refuses or throws on is answered with null at once.
            if (!mDMSDPBound) {
                // The intent names the action, the package and the component together, so it
                // resolves to one explicit service.
                Intent intent = new Intent();
                intent.setAction(DMSDP_ACTION_NAME);
                intent.setPackage(DMSDP_PACKAGE_NAME);
                intent.setComponent(new ComponentName(DMSDP_PACKAGE_NAME, DMSDP_SERVICE_NAME));
                boolean isBinding = false;
                try {
                    // A new connection object is made for each bind, and it becomes mConnection
                    // only once it connects. BIND_AUTO_CREATE starts the service if it is not
                    // already running; BIND_IMPORTANT marks it as important to this client while
                    // the binding lasts.
                    isBinding = context.bindService(intent,
                            new DMSDPServiceConnection(context, callback),
                            Context.BIND_AUTO_CREATE
                                    | Context.BIND_IMPORTANT);
                } catch (SecurityException e) {
                    // A SecurityException leaves isBinding false, so it takes the same
                    // null-callback path as a bind that bindService refuses.
                    HwLog.e(TAG, "bindAidlService bindService DMSDPServiceConnection ERROR:" + e.getLocalizedMessage());
                }
                // The stored context is dropped so a later createInstance binds again.
                if (!isBinding) {
                    mDMSDPContext = null;
                    if (callback != null) {
                        callback.onAdapterGet(null);
                    }
                }
            }
        }
    }

    /**
     * Unbind Aidl Service
     *
     * @param context context
     */
    public static void unbindAidlService(Context context) {
        try {
            synchronized (DMSDP_LOCK) {
                HwLog.d(TAG, "unbindAidlService mDMSDPBound = " + mDMSDPBound);
                // Only a live binding is undone. Calling this before onServiceConnected has run,
                // or a second time, finds the flag false and does nothing.
                if (mDMSDPBound) {
                    // The service and the adapter are cleared before unbindService is called, so
                    // they are already null even if that call throws and the catch below runs.
                    mDMSDPService = null;
                    mDMSDPAdapter = null;
                    context.unbindService(mConnection);
                    mDMSDPBound = false;
                    if (mThread != null) {
                        // quitSafely, available from API 18, lets messages that are already due
                        // run before the looper stops. Older releases fall back to quit, which
                        // drops pending messages.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            mThread.quitSafely();
                        } else {
                            mThread.quit();
                        }
                        // Clearing the field lets the next DMSDPAdapter constructor start a new
                        // thread instead of reusing a quit one.
                        mThread = null;
                    }
                }
            }
        } catch (SecurityException e) {
            HwLog.e(TAG, "error in unbindAidlService mDMSDPService" + e.getLocalizedMessage());
            mDMSDPBound = false;
        }
    }

    /**
     * Reports null first, then drops the binding and the stored context. unbindAidlService also
     * clears mDMSDPAdapter, so the next request binds again.
     */
    private static void callBackNull(Context context, DMSDPAdapterCallback callback) {
        callback.onAdapterGet(null);
        // Called from onServiceConnected after mDMSDPBound was set true and mConnection was set to
        // that connection. This unbind therefore detaches that very connection and quits the
        // thread.
        unbindAidlService(context);
        mDMSDPContext = null;
    }

    /**
     * DMSDPService connection
     */
    private static class DMSDPServiceConnection implements ServiceConnection {
        /**
         * The context is the one the connection was bound through. callBackNull and
         * onServiceDisconnected unbind through it, since only that context can unbind this
         * connection.
         */
        private Context context;
        private DMSDPAdapterCallback callback;

        DMSDPServiceConnection(Context context, DMSDPAdapterCallback callback) {
            // The caller's context is kept, for example an Activity, as only the context that
            // bound can unbind this connection.
            this.context = context;
            this.callback = callback;
            HwLog.d(TAG, "DMSDPServiceConnection construct");
        }

        /**
         * Android invokes this on the main thread once the bind completes, and the whole body runs
         * under DMSDP_LOCK.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (DMSDP_LOCK) {
                HwLog.d(TAG, "client onServiceConnected "
                        + " || service " + service);
                mDMSDPService = IDMSDPAdapter.Stub.asInterface(service);
                boolean hasInit = false;

                try {
                    // The service is treated as unusable if it answers false, or if the call
                    // throws and leaves hasInit false. The proxy is cleared and the caller later
                    // gets null.
                    hasInit = mDMSDPService.hasInit();
                } catch (RemoteException e) {
                    HwLog.e(TAG, "error in onServiceConnected" + e.getLocalizedMessage());
                }

                if (!hasInit) {
                    HwLog.d(TAG, "DMSDPService has not init. set mDMSDPService = null");
                    mDMSDPService = null;
                }

                // An existing adapter is reused together with its transport maps; otherwise a new
                // one is built, which also starts the handler thread if none exists.
                if (mDMSDPAdapter == null) {
                    mDMSDPAdapter = new DMSDPAdapter();
                }
                mDMSDPAdapter.setDMSDPService(mDMSDPService);
                // mConnection and mDMSDPBound are recorded before any callback, so that the unbind
                // inside callBackNull finds this connection and treats the binding as live.
                mDMSDPAdapter.mConnection = this;
                mDMSDPBound = true;

                // This fills in the context when the bind came straight through bindAidlService or
                // getDMSDPAdapter rather than createInstance, so releaseInstance can still unbind
                // later.
                if (mDMSDPContext == null) {
                    mDMSDPContext = context;
                }

                // With no callback the binding is kept even when the proxy is null, and every
                // operation that checks the proxy then returns -2.
                if (callback != null) {
                    if (mDMSDPAdapter.hasNullService()) {
                        callBackNull(context, callback);
                        return;
                    }

                    callback.onAdapterGet(mDMSDPAdapter);
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            synchronized (DMSDP_LOCK) {
                HwLog.d(TAG, "onServiceDisconnected");
                // The binding stays registered when the service dies. It is dropped here with the
                // stored context, so releaseInstance finds nothing left to unbind and the next
                // createInstance binds again.
                if (mDMSDPBound && mConnection == this) {
                    context.unbindService(this);
                    mDMSDPContext = null;
                }
                mDMSDPBound = false;
                mDMSDPService = null;
                mDMSDPAdapter = null;

                // The thread is quit here as in unbindAidlService, so an adapter created after a
                // rebind gets a new looper.
                if (mThread != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        mThread.quitSafely();
                    } else {
                        mThread.quit();
                    }
                    mThread = null;
                }
                // The callback and context are dropped so this connection no longer reports to the
                // original caller.
                callback = null;
                context = null;
            }
        }
    }

    /**
     * register dmsdp Listener
     *
     * @param businessId   businessId
     * @param dmsdpListener dmsdp Listener
     * @return result code
     */
    public int registerDMSDPListener(int businessId,
                                     DMSDPListener dmsdpListener) {
        // Returns -2 for a null listener or for a missing adapter, service or looper, -3 when the
        // remote call throws, and otherwise whatever the service returns.
        synchronized (DMSDP_LOCK) {
            if (dmsdpListener == null) {
                HwLog.e(TAG, "registerDMSDPListener listener null");
                return -2;
            }
            IDMSDPAdapter dmsdpService = null;
            Looper looper = null;
            // The assignments inside the condition fetch the service and the looper in one pass.
            // Evaluation stops at the first null, so looper stays null when the service is
            // missing.
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null
                    || (looper = mDMSDPAdapter.getLooper()) == null) {
                HwLog.e(TAG, "registerDMSDPListener DMSDPService is null, createInstance ERROR");
                return -2;
            }
            // The transport is built with the adapter thread's looper and stored before the remote
            // call. Registering the same listener again, for example under another businessId,
            // hands the service the same object.
            DMSDPListenerTransport transport = mDMSDPListenerTransportMap.get(dmsdpListener);
            if (transport == null) {
                transport = new DMSDPListenerTransport(dmsdpListener, looper);
                mDMSDPListenerTransportMap.put(dmsdpListener, transport);
            }
            try {
                return dmsdpService.registerDMSDPListener(businessId, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "registerDMSDPListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * unRegister dmsdp Listener
     *
     * @param businessId   businessId
     * @param dmsdpListener dmsdp Listener
     * @return result code
     */
    public int unRegisterDMSDPListener(int businessId,
                                       DMSDPListener dmsdpListener) {
        synchronized (DMSDP_LOCK) {
            if (dmsdpListener == null) {
                HwLog.e(TAG, "unRegisterDMSDPListener listener null");
                return -2;
            }

            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "unRegisterDMSDPListener DMSDPService is null, createInstance ERROR");
                return -2;
            }

            // -4 tells the caller this listener was never registered through this adapter, or was
            // already removed.
            DMSDPListenerTransport transport = mDMSDPListenerTransportMap.get(dmsdpListener);
            if (transport == null) {
                HwLog.d(TAG, "DMSDPListener was not register");
                return -4;
            }

            try {
                // The entry is removed before the remote call. When that call throws and -3 is
                // returned, the local entry is already gone, and a retry returns -4.
                mDMSDPListenerTransportMap.remove(dmsdpListener);
                return dmsdpService.unRegisterDMSDPListener(businessId, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "unRegisterDMSDPListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId   businessId
     * @param protocol     protocol
     * @param deviceFilter deviceFilter
     * @param serviceFilter serviceFilter
     * @param listener     listener
     * @return result code
     */
    public int startDiscover(int businessId, int protocol,
                             int deviceFilter, int serviceFilter, DiscoverListener listener) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "startDiscover start");
            IDMSDPAdapter dmsdpService = null;

            Looper looper = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null
                    || (looper = mDMSDPAdapter.getLooper()) == null) {
                HwLog.e(TAG, "startDiscover DMSDPService is null, createInstance ERROR");
                return -2;
            }

            // The ranges are inclusive: protocol 1 to 1007, deviceFilter 0 to 31 and serviceFilter
            // 0 to 63. For example, protocol 0 or serviceFilter 64 returns -2 before any transport
            // is created.
            if (protocol < 1 || protocol > 1007) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }

            if (deviceFilter < 0 ||
                    deviceFilter > 31) {
                HwLog.e(TAG, "startDiscover device filter is not valid");
                return -2;
            }

            if (serviceFilter < 0 || serviceFilter > 63) {
                HwLog.e(TAG, "startDiscover service filter is not valid");
                return -2;
            }

            // A discover listener keeps one transport across start calls, so stopDiscover can hand
            // the same object back to the service.
            DiscoverListenerTransport transport = mDiscoverListenerTransportMap.get(listener);
            if (transport == null) {
                transport = new DiscoverListenerTransport(listener, looper);
                mDiscoverListenerTransportMap.put(listener, transport);
            }

            try {
                return dmsdpService.startDiscover(businessId, protocol,
                        deviceFilter, serviceFilter, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "startDiscover ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param protocol   protocol
     * @param listener   listener
     * @return result code
     */
    public int stopDiscover(int businessId, int protocol, DiscoverListener listener) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "stopDiscover start");
            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "stopDiscover DMSDPService is null, createInstance ERROR");
                return -2;
            }

            // Only the protocol range is checked here; the filters play no part in stopping.
            if (protocol < 1 || protocol > 1007) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }
            // -4 means no startDiscover call stored a transport for this listener, or it was
            // already stopped.
            DiscoverListenerTransport transport = mDiscoverListenerTransportMap.get(listener);
            if (transport == null) {
                HwLog.d(TAG, "DiscoverListener was not register");
                return -4;
            }
            try {
                // The entry is removed before the remote call, as in unRegisterDMSDPListener, so a
                // stop that throws still forgets the listener locally.
                mDiscoverListenerTransportMap.remove(listener);
                return dmsdpService.stopDiscover(businessId, protocol, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "stopDiscover ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Unlike startDiscover, this takes no listener and no filters. It checks only for a service
     * and the protocol range of 1 to 1007 inclusive before forwarding.
     */
    public int startScan(int businessId, int protocol) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "startScan start");
            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "startScan DMSDPService is null, createInstance ERROR");
                return -2;
            }
            if (protocol < 1 || protocol > 1007) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }
            try {
                return dmsdpService.startScan(businessId, protocol);
            } catch (RemoteException e) {
                HwLog.e(TAG, "startScan ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Uses the same checks and result codes as startScan: -2 for no service or a protocol outside
     * 1 to 1007, and -3 when the remote call throws.
     */
    public int stopScan(int businessId, int protocol) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "stopScan start");
            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "stopScan DMSDPService is null, createInstance ERROR");
                return -2;
            }
            if (protocol < 1 || protocol > 1007) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }
            try {
                return dmsdpService.stopScan(businessId, protocol);
            } catch (RemoteException e) {
                HwLog.e(TAG, "stopScan ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param channelType channelType
     * @param device     device
     * @param params     params
     * @return result code
     */
    public int connectDevice(int businessId, int channelType,
                             DMSDPDevice device,
                             Map<String, Object> params) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "connectDevice start.");
            IDMSDPAdapter dmsdpService = null;
            // The only local check is for a live service. device, channelType and params are not
            // examined here and go to the proxy as given.
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "connectDevice DMSDPService is null, createInstance ERROR");
                return -2;
            }
            try {
                return dmsdpService.connectDevice(businessId, channelType, device, params);
            } catch (RemoteException e) {
                HwLog.e(TAG, "connectDevice ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param channelType channelType
     * @param device     device
     * @return result code
     */
    public int disconnectDevice(int businessId, int channelType, DMSDPDevice device) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "disconnectDevice start");
            IDMSDPAdapter dmsdpService = null;
            // Follows the same pattern as connectDevice without params: -2 with no service, -3 on
            // RemoteException, and otherwise the service's own code.
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "disconnectDevice DMSDPService is null, createInstance ERROR");
                return -2;
            }
            try {
                return dmsdpService.disconnectDevice(businessId, channelType, device);
            } catch (RemoteException e) {
                HwLog.e(TAG, "disconnectDevice ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param device     device
     * @param serviceType   serviceType
     * @return result code
     */
    public int requestDeviceService(int businessId, DMSDPDevice device, int serviceType) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "requestDeviceService start");
            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "requestDeviceService DMSDPService is null, createInstance ERROR");
                return -2;
            }

            // serviceType must lie in the inclusive range 1 to 2621439, so 0 or 2621440 returns -2
            // before the remote call.
            if (serviceType < 1 || serviceType > 2621439) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }

            try {
                return dmsdpService.requestDeviceService(businessId, device, serviceType);
            } catch (RemoteException e) {
                HwLog.e(TAG, "requestDeviceService ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param device     device
     * @param serviceType   serviceType
     * @return result code
     */
    public int requestDeviceServiceByType(int businessId, DMSDPDevice device,
                                          int serviceType,
                                          Map<Integer, String> distributeTypeMap) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "requestDeviceService start");
            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "requestDeviceService DMSDPService is null, createInstance ERROR");
                return -2;
            }

            // Applies the same serviceType range as requestDeviceService. distributeTypeMap is
            // forwarded without checks, even when it is null.
            if (serviceType < 1 || serviceType > 2621439) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }

            try {
                return dmsdpService.requestDeviceServiceByType(businessId, device, serviceType, distributeTypeMap);
            } catch (RemoteException e) {
                HwLog.e(TAG, "requestDeviceService ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param service    service
     * @param nextState  nextState
     * @param params params
     * @return result code
     */
    public int startDeviceService(int businessId, DMSDPDeviceService service, int nextState, Map<String, Object> params) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "startDeviceService start");
            IDMSDPAdapter dmsdpService = null;
            // No arguments are checked here. service, nextState and params reach the proxy as
            // given, and only a missing service yields -2.
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "startDeviceService DMSDPService is null, createInstance ERROR");
                return -2;
            }
            try {
                return dmsdpService.startDeviceService(businessId, service, nextState, params);
            } catch (RemoteException e) {
                HwLog.e(TAG, "startDeviceService ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param service    service
     * @param state      state
     * @return result code
     */
    public int stopDeviceService(int businessId, DMSDPDeviceService service, int state) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "stopDeviceService start");
            IDMSDPAdapter dmsdpService = null;
            // Only a live service is required; service and state are forwarded unchecked.
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "stopDeviceService DMSDPService is null, createInstance ERROR");
                return -2;
            }
            try {
                return dmsdpService.stopDeviceService(businessId, service, state);
            } catch (RemoteException e) {
                HwLog.e(TAG, "stopDeviceService ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Update device service
     *
     * @param businessId businessId
     * @param service    service
     * @param updateType updateType
     * @param params     params
     * @return result code
     */
    public int updateDeviceService(int businessId, DMSDPDeviceService service, int updateType, Map<String, Object> params) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "updateDeviceService");
            IDMSDPAdapter dmsdpService = null;
            // Only a live service is required; updateType and params are forwarded unchecked, and
            // a RemoteException becomes -3.
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "updateDeviceService DMSDPService is null, createInstance ERROR");
                return -2;
            }
            try {
                return dmsdpService.updateDeviceService(businessId, service, updateType, params);
            } catch (RemoteException e) {
                HwLog.e(TAG, "updateDeviceService ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId   businessId
     * @param device       device
     * @param dataType     dataType
     * @param dataListener dataListener
     * @return result code
     */
    public int registerDataListener(int businessId, DMSDPDevice device,
                                    int dataType, DataListener dataListener) {
        synchronized (DMSDP_LOCK) {
            // The null-listener check comes before the service check, so a null listener returns
            // -2 even with no connection.
            if (dataListener == null) {
                HwLog.e(TAG, "registerDataListener listener null");
                return -2;
            }

            IDMSDPAdapter dmsdpService = null;
            Looper looper = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null
                    || (looper = mDMSDPAdapter.getLooper()) == null) {
                HwLog.e(TAG, "registerDataListener DMSDPService is null, createInstance ERROR");
                return -2;
            }
            // The map is keyed only by the listener, so one transport serves every device and
            // dataType this listener is registered for.
            DataListenerTransport transport = mDataListenerTransportMap.get(dataListener);
            if (transport == null) {
                transport = new DataListenerTransport(dataListener, looper);
                mDataListenerTransportMap.put(dataListener, transport);
            }
            try {
                return dmsdpService.registerDataListener(businessId, device, dataType, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "registerDMSDPListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * unRegister DataListener
     *
     * @param businessId businessId
     * @param device     device
     * @param dataType   dataType
     * @return result code
     */
    public int unRegisterDataListener(int businessId, DMSDPDevice device, int dataType) {
        synchronized (DMSDP_LOCK) {
            IDMSDPAdapter dmsdpService = null;
            // The service is addressed by businessId, device and dataType alone. The transport
            // stays in mDataListenerTransportMap, so registering the same listener again reuses
            // it.
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "unRegisterDMSDPListener DMSDPService is null, createInstance ERROR");
                return -2;
            } else {
                try {
                    return dmsdpService.unRegisterDataListener(businessId, device, dataType);
                } catch (RemoteException e) {
                    HwLog.e(TAG, "unRegisterDMSDPListener ERROR:" + e.getLocalizedMessage());
                    return -3;
                }
            }
        }
    }

    /**
     * @param businessId businessId
     * @param device     device
     * @param dataType   dataType
     * @param byteInfo   byteInfo
     * @return result code
     */
    public int sendData(int businessId, DMSDPDevice device, int dataType,
                        byte[] byteInfo) {
        synchronized (DMSDP_LOCK) {
            HwLog.d(TAG, "sendData");
            IDMSDPAdapter dmsdpService = null;
            // byteInfo goes to the proxy unchanged. sendKeyEvent and sendHotWord build their own
            // payloads and call the same remote sendData with a null device.
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "sendData DMSDPService is null, createInstance ERROR");
                return -2;
            }
            try {
                return dmsdpService.sendData(businessId, device, dataType, byteInfo);
            } catch (RemoteException e) {
                HwLog.e(TAG, "sendData ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param keyCode    keyCode
     * @param action     action
     * @return result code
     */
    public int sendKeyEvent(int businessId, int keyCode, int action) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "sendKeyEvent start");
            // The action range is checked before the service, so an invalid action returns -2
            // whether or not a connection exists.
            if (action < KEY_ACTION_MIN || action > KEY_ACTION_MAX) {
                HwLog.e(TAG, "sendKeyEvent invalid action: " + action);
                return -2;
            }

            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "sendKeyEvent DMSDPAdapter or DMSDPService is null");
                return -2;
            }

            try {
                byte[] keyCodeByte = Util.intToByteArray(keyCode);
                byte[] keyActionByte = Util.intToByteArray(action);
                // The buffer is sized as the sum of both arrays, and the action is copied at
                // offset keyCodeByte.length. With four-byte arrays that gives an eight-byte
                // payload with the action starting at offset 4.
                byte[] keyEventByte = new byte[keyCodeByte.length + keyActionByte.length];

                System.arraycopy(keyCodeByte, 0, keyEventByte, 0, keyCodeByte.length);
                System.arraycopy(keyActionByte, 0, keyEventByte, keyCodeByte.length, keyActionByte.length);

                // data type 3: key code followed by key action
                return dmsdpService.sendData(businessId, null,
                        3, keyEventByte);
            } catch (RemoteException e) {
                HwLog.e(TAG, "sendKeyEvent ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param hotWordStr hotWordStr
     * @return result code
     */
    public int sendHotWord(int businessId, String hotWordStr) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "sendHotWord start");
            // TextUtils.isEmpty rejects both a null and an empty string with -2, before the
            // service is looked up.
            if (TextUtils.isEmpty(hotWordStr)) {
                HwLog.e(TAG, "sendHotWord hotWordStr is null or empty");
                return -2;
            }

            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "sendHotWord DMSDPAdapter or DMSDPService is null");
                return -2;
            }

            try {
                // Encoding with an explicit UTF-8 charset makes the bytes independent of the
                // platform's default charset.
                byte[] dataInfo = hotWordStr.getBytes(Charset.forName("UTF-8"));
                // data type 2: hot word
                return dmsdpService.sendData(businessId, null,
                        2, dataInfo);
            } catch (RemoteException e) {
                HwLog.e(TAG, "sendHotWord ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param deviceInfo deviceInfo
     * @return result code
     */
    public int setDeviceInfo(int businessId, DeviceInfo deviceInfo) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "setDeviceInfo start");
            // A null deviceInfo is rejected with -2 before the service check.
            if (deviceInfo == null) {
                HwLog.d(TAG, "setDeviceInfo: deviceInfo is null");
                return -2;
            }

            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "setDeviceInfo DMSDPService is null, createInstance ERROR");
                return -2;
            }

            try {
                return dmsdpService.setDeviceInfo(businessId, deviceInfo);
            } catch (RemoteException e) {
                HwLog.e(TAG, "collectDeviceInfo ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param deviceList  device List
     * @return result code
     */
    public int getTrustDeviceList(int businessId, List<DMSDPDevice> deviceList) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "getTrustDeviceList start");
            // The checks run in the order adapter, service, list, and each failure returns -2. The
            // caller's list object itself is passed to the proxy.
            if (mDMSDPAdapter == null) {
                HwLog.e(TAG, "getTrustDeviceList mDMSDPAdapter is null");
                return -2;
            }
            IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "getTrustDeviceList dmsdpService is null");
                return -2;
            }
            if (deviceList == null) {
                HwLog.e(TAG, "getTrustDeviceList devices is null");
                return -2;
            }
            try {
                return dmsdpService.getTrustDeviceList(businessId, deviceList);
            } catch (RemoteException e) {
                HwLog.e(TAG, "getTrustDeviceList failed");
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param deviceId deviceId
     * @return result code
     */
    public int deleteTrustDevice(int businessId, String deviceId) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "deleteTrustDevice start");
            if (mDMSDPAdapter == null) {
                HwLog.e(TAG, "deleteTrustDevice mDMSDPAdapter is null");
                return -2;
            }
            IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "deleteTrustDevice dmsdpService is null");
                return -2;
            }
            // A null or empty deviceId returns -2 after the adapter and service checks.
            if (TextUtils.isEmpty(deviceId)) {
                HwLog.e(TAG, "deleteTrustDevice deviceId is empty");
                return -2;
            }
            try {
                return dmsdpService.deleteTrustDevice(businessId, deviceId);
            } catch (RemoteException e) {
                HwLog.e(TAG, "deleteTrustDevice failed");
                return -3;
            }
        }
    }

    /**
     * @param businessId businessId
     * @param secureFileListener secureFileListener
     */
    public void setSecureFileListener(int businessId, ISecureFileListener secureFileListener) {
        // Nothing is returned, so a missing adapter, a missing service or a failed remote call
        // shows up only in the log. The listener goes to the proxy directly, with no transport
        // wrapper and no null check.
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "setSecureFileListener start");
            if (mDMSDPAdapter == null) {
                HwLog.e(TAG, "setSecureFileListener mDMSDPAdapter is null");
                return;
            }
            IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "setSecureFileListener dmsdpService is null");
                return;
            }
            try {
                dmsdpService.setSecureFileListener(businessId, secureFileListener);
            } catch (RemoteException e) {
                HwLog.e(TAG, "setSecureFileListener failed");
            }
        }
    }

    /**
     * @param motionEvent motionEvent
     * @return 0 if success
     */
    public static int sendHiSightMotionEvent(MotionEvent motionEvent) {
        // The method is static, so it needs no adapter reference, and it reads mDMSDPService
        // directly without taking DMSDP_LOCK.
        HwLog.d(TAG, "sendMotionEvent start");
        if (motionEvent == null || mDMSDPService == null) {
            HwLog.e(TAG, "sendMotionEvent event but DMSDPService is null");
            return -1;
        }

        // -1 covers a null event, a missing service and a RemoteException; otherwise the service's
        // return value comes back. The business id is fixed at 1, and Util.parcelableToByteArray
        // turns the event into bytes.
        int ret = -1;
        try {
            // data type 4: HiSight motion event
            ret = mDMSDPService.sendData(1, null, 4,
                    Util.parcelableToByteArray(motionEvent));
        } catch (RemoteException e) {
            HwLog.e(TAG, "error in sendMotionEvent: " + e.getLocalizedMessage());
        }
        return ret;
    }

    /**
     * @param keyEvent keyEvent
     * @return 0 if success
     */
    public static int sendHiSightKeyEvent(KeyEvent keyEvent) {
        HwLog.d(TAG, "sendKeyEvent start");
        // Has the same shape as sendHiSightMotionEvent: static, unlocked, business id 1, and -1
        // for a null event, a missing service or a remote failure.
        if (keyEvent == null || mDMSDPService == null) {
            HwLog.e(TAG, "sendKeyEvent event or DMSDPService is null");
            return -1;
        } else {
            int ret = -1;
            try {
                // data type 5: HiSight key event
                ret = mDMSDPService.sendData(1, null, 5,
                        Util.parcelableToByteArray(keyEvent));
            } catch (RemoteException e) {
                HwLog.e(TAG, "error in sendKeyEvent: " + e.getLocalizedMessage());
            }
            return ret;
        }
    }

    /**
     * get Dmsdp Lock
     *
     * @return DMSDP_LOCK
     */
    public static final Object getDMSDPLock() {
        // Returns the object that the locked methods and the connection callbacks synchronize on.
        // Outside code holding it blocks connection setup, teardown and every locked call until it
        // lets go.
        return DMSDP_LOCK;
    }

    public void reportData(Map params) {
        // Runs without DMSDP_LOCK and reports nothing back. A null params, adapter or service only
        // logs, and otherwise the raw Map is forwarded unchanged.
        if (params == null || mDMSDPAdapter == null) {
            HwLog.e(TAG, "params or adapter is null");
            return;
        }
        IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
        if (dmsdpService == null) {
            HwLog.e(TAG, "service error");
            return;
        }
        try {
            dmsdpService.reportData(params);
        } catch (RemoteException e) {
            HwLog.e(TAG, "connectDevice ERROR:" + e.getLocalizedMessage());
        }
    }

    /**
     * @param businessId     businessId
     * @param dmsdpCarAudioListener  dmsdpCarAudioListener
     * @return result code
     */
    public int registerDmsdpCarAudioListener(int businessId,
                                 DMSDPCarAudioListener dmsdpCarAudioListener) {
        synchronized (DMSDP_LOCK) {
            if (dmsdpCarAudioListener == null) {
                HwLog.e(TAG, "registerDmsdpCarAudioListener listener null");
                return -2;
            }
            IDMSDPAdapter dmsdpService = null;
            // Unlike the DMSDP, discover and data listener registrations, no looper is fetched
            // here. The car audio transport is built from the listener alone.
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "registerDmsdpCarAudioListener DMSDPService is null, createInstance ERROR");
                return -2;
            }
            // The stored transport is reused for a listener that is already known, so the service
            // receives the same object on every register call.
            DMSDPCarAudioListenerTransport transport =
                    mDmsdpCarAudioListenerTransportMap.get(dmsdpCarAudioListener);
            if (transport == null) {
                transport =
                        new DMSDPCarAudioListenerTransport(dmsdpCarAudioListener);
                mDmsdpCarAudioListenerTransportMap.put(dmsdpCarAudioListener, transport);
            }
            try {
                return dmsdpService.registerDmsdpCarAudioListener(businessId, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "registerDmsdpCarAudioListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * @param businessId     businessId
     * @param dmsdpCarAudioListener  dmsdpCarAudioListener
     * @return result code
     */
    public int unRegisterDmsdpCarAudioListener(int businessId,
                                   DMSDPCarAudioListener dmsdpCarAudioListener) {
        synchronized (DMSDP_LOCK) {
            if (dmsdpCarAudioListener == null) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioListener listener null");
                return -2;
            }

            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioListener DMSDPService is null, createInstance ERROR");
                return -2;
            }

            DMSDPCarAudioListenerTransport transport =
                    mDmsdpCarAudioListenerTransportMap.get(dmsdpCarAudioListener);
            // -4 means this car audio listener has no stored transport, because it was never
            // registered here or was already removed.
            if (transport == null) {
                HwLog.d(TAG, "DMSDPCarAudioListenerTransport was not register");
                return -4;
            }

            try {
                // The entry is removed before the remote call, so a RemoteException still leaves
                // the listener unregistered locally, and a retry returns -4.
                mDmsdpCarAudioListenerTransportMap.remove(dmsdpCarAudioListener);
                return dmsdpService.unRegisterDmsdpCarAudioListener(businessId, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * register dmsdp car audio custom Listener
     *
     * @param businessId   businessId
     * @param dmsdpCarAudioCustomListener dmsdp car audio custom Listener
     * @return result code
     */
    public int registerDmsdpCarAudioCustomListener(int businessId,
                                   DMSDPCarAudioCustomListener dmsdpCarAudioCustomListener) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "registerDmsdpCarAudioCustomListener in dmsdp/DMSDPAdapter");
            if (dmsdpCarAudioCustomListener == null) {
                HwLog.e(TAG, "registerDmsdpCarAudioCustomListener listener null");
                return -2;
            }
            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "registerDmsdpCarAudioCustomListener DMSDPService is null, createInstance ERROR");
                return -2;
            }
            // Custom listeners are kept in their own map, separate from the plain car audio
            // transports, and follow the same reuse rule. The transport is built without a looper.
            DMSDPCarAudCusLisTransport transport =
                    mDmsdpCarAudCusLisTransportMap.get(dmsdpCarAudioCustomListener);
            if (transport == null) {
                transport =
                        new DMSDPCarAudCusLisTransport(dmsdpCarAudioCustomListener);
                mDmsdpCarAudCusLisTransportMap.put(dmsdpCarAudioCustomListener, transport);
            }
            try {
                return dmsdpService.registerDmsdpCarAudioCusListener(businessId, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "registerDmsdpCarAudioCustomListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * unregister dmsdp car audio custom Listener
     *
     * @param businessId     businessId
     * @param dmsdpCarAudioCustomListener  dmsdpCarAudioCustomListener
     * @return result code
     */
    public int unRegisterDmsdpCarAudioCustomListener(int businessId,
                                         DMSDPCarAudioCustomListener dmsdpCarAudioCustomListener) {
        synchronized (DMSDP_LOCK) {
            if (dmsdpCarAudioCustomListener == null) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioCustomListener listener null");
                return -2;
            }

            IDMSDPAdapter dmsdpService = null;
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioCustomListener DMSDPService is null, createInstance ERROR");
                return -2;
            }

            DMSDPCarAudCusLisTransport transport =
                    mDmsdpCarAudCusLisTransportMap.get(dmsdpCarAudioCustomListener);
            // -4 when no transport exists for this custom listener, matching the other unregister
            // methods.
            if (transport == null) {
                HwLog.d(TAG, "DMSDPCarAudCusLisTransport was not register");
                return -4;
            }

            try {
                // Removed before the remote call, so the local entry is gone even when -3 is
                // returned.
                mDmsdpCarAudCusLisTransportMap.remove(dmsdpCarAudioCustomListener);
                return dmsdpService.unRegisterDmsdpCarAudioCusListener(businessId, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * take over dmsdp pin show with a registered dmsdp Listener
     *
     * @param dmsdpListener dmsdp Listener
     * @return result code
     */
    public int takeoverDmsdpPinShow(DMSDPListener dmsdpListener) {
        synchronized (DMSDP_LOCK) {
            if (dmsdpListener == null) {
                HwLog.e(TAG, "takeoverDmsdpPinShow listener null");
                return -2;
            }
            IDMSDPAdapter dmsdpService = null;
            Looper looper = null;
            // Both the service and the handler thread's looper must be present; either one missing
            // returns -2.
            if (mDMSDPAdapter == null || (dmsdpService = mDMSDPAdapter.getDMSDPService()) == null
                    || (looper = mDMSDPAdapter.getLooper()) == null) {
                HwLog.e(TAG, "takeoverDmsdpPinShow DMSDPService is null, createInstance ERROR");
                return -2;
            }
            // No transport is created here. The listener must already be registered through
            // registerDMSDPListener, and an unknown one returns -2 rather than the -4 used by the
            // unregister methods.
            DMSDPListenerTransport transport = mDMSDPListenerTransportMap.get(dmsdpListener);
            if (transport == null) {
                HwLog.e(TAG, "takeoverDmsdpPinShow transport null");
                return -2;
            }
            try {
                return dmsdpService.takeoverDmsdpPinShow(transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "registerDMSDPListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

}
