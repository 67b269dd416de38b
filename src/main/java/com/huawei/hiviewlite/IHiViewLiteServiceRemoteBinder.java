/*
 * Defines a three-call Binder IPC contract in the standard AIDL shape. Stub is the receiving side:
 * onTransact checks the interface token, reads the arguments in a fixed order and dispatches to
 * the abstract methods. Proxy is the calling side: it writes the same fields in the same order and
 * sends them through the remote IBinder. Only getUploadFile waits for a reply, because the two
 * write calls are one-way. A process-wide default implementation can be installed once, and Proxy
 * uses it when a transaction reports that it was not handled.
 */
package com.huawei.hiviewlite;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IHiViewLiteServiceRemoteBinder extends IInterface
{
    public static abstract class Stub extends Binder implements IHiViewLiteServiceRemoteBinder
    {
        private static final String DESCRIPTOR = "com.huawei.hiviewlite.IHiViewLiteServiceRemoteBinder";
        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, and Stub and Proxy must agree
         * on them, so renumbering breaks peers built against the old values.
         */
        static final int TRANSACTION_writeEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getUploadFile = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_writeHiLog = (IBinder.FIRST_CALL_TRANSACTION + 2);
        
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object directly when the binder lives in this process and implements
         * the interface, and otherwise wraps the binder in a Proxy; a null binder yields null.
         */
        public static IHiViewLiteServiceRemoteBinder asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)) && (iin instanceof IHiViewLiteServiceRemoteBinder)) {
                return (IHiViewLiteServiceRemoteBinder)iin;
            }
            return new IHiViewLiteServiceRemoteBinder.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case TRANSACTION_writeEvent:
                {
                    // A parcel whose token is not DESCRIPTOR is rejected before any argument is
                    // read; no reply is written, because Proxy sends this call one-way.
                    data.enforceInterface(DESCRIPTOR);
                    String content = data.readString();
                    this.writeEvent(content);
                    return true;
                }

                case TRANSACTION_getUploadFile:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in exactly the order Proxy.getUploadFile writes them:
                    // type first, then packageName.
                    int type = data.readInt();
                    String packageName = data.readString();
                    Uri _result = this.getUploadFile(type,packageName);
                    reply.writeNoException();
                    // A leading int marks presence: 1 followed by the Uri, or 0 alone for null;
                    // Proxy.getUploadFile reads this flag before unparceling.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_writeHiLog:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The field order priority, tag, domain, pid, tid, log must match
                    // Proxy.writeHiLog, and tid travels as a long.
                    int priority = data.readInt();
                    String tag = data.readString();
                    int domain = data.readInt();
                    int pid = data.readInt();
                    long tid = data.readLong();
                    String log = data.readString();
                    this.writeHiLog(priority,tag,domain,pid,tid,log);
                    return true;
                }

                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IHiViewLiteServiceRemoteBinder
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void writeEvent(String content) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content);
                    // This is a one-way transaction with no reply parcel; if transact returns
                    // false and a default implementation is installed, the call is replayed
                    // locally on that default.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_writeEvent, _data, null, IBinder.FLAG_ONEWAY);
                    if ((_status || null == getDefaultImpl()))
                    {
                        return;
                    }
                    getDefaultImpl().writeEvent(content);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public Uri getUploadFile(int type, String packageName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Uri _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(packageName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getUploadFile, _data, _reply, 0);
                    // When the transaction is not handled and a default exists, the default's
                    // result is returned; otherwise readException rethrows any remote exception
                    // before the presence flag is read.
                    if ((!_status && null != getDefaultImpl())) {
                        return getDefaultImpl().getUploadFile(type,packageName);
                    }
                    _reply.readException();
                    if (0!=_reply.readInt()) {
                        _result = Uri.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // the remote call throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void writeHiLog(int priority, String tag, int domain, int pid, long tid, String log) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(priority);
                    _data.writeString(tag);
                    _data.writeInt(domain);
                    _data.writeInt(pid);
                    _data.writeLong(tid);
                    _data.writeString(log);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_writeHiLog, _data, null, IBinder.FLAG_ONEWAY);
                    if ((_status || null == getDefaultImpl()))
                    {
                        return;
                    }
                    getDefaultImpl().writeHiLog(priority,tag,domain,pid,tid,log);
                } finally {
                    _data.recycle();
                }
            }

            public static IHiViewLiteServiceRemoteBinder sDefaultImpl;
        }

        /**
         * The default can be installed only once: the call succeeds when none is set and impl is
         * non-null, and every later call returns false without replacing it.
         */
        public static boolean setDefaultImpl(IHiViewLiteServiceRemoteBinder impl) {
            if (null == Proxy.sDefaultImpl && null != impl) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }


        public static IHiViewLiteServiceRemoteBinder getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public void writeEvent(String content) throws RemoteException;
    public Uri getUploadFile(int type, String packageName) throws RemoteException;
    public void writeHiLog(int priority, String tag, int domain, int pid, long tid, String log) throws RemoteException;

    /**
     * No-op implementation: writes are discarded, and both getUploadFile and asBinder return null.
     */
    static class Default implements IHiViewLiteServiceRemoteBinder {
        @Override
        public void writeEvent(String content) throws RemoteException {}

        @Override
        public Uri getUploadFile(int type, String packageName) throws RemoteException { return null; }

        @Override
        public void writeHiLog(int priority, String tag, int domain, int pid, long tid, String log) throws RemoteException {}

        @Override
        public IBinder asBinder() { return null; }
    }
}
