/*
 * A Binder interface through which a client registers or unregisters an ISPlannerServiceCallback
 * with the service. Clients call Stub.asInterface on the service binder. Within the same process
 * this returns the local object; otherwise it returns a Proxy, which writes the interface token
 * and the callback's binder and then transacts. On the service side, onTransact checks the token,
 * turns the binder back into a callback and calls the implementation. It then writes an empty
 * reply that the proxy reads back for a thrown exception.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISPlannerService extends IInterface {
    public static abstract class Stub extends Binder implements ISPlannerService {
        private static final String DESCRIPTOR = "com.sec.android.widgetapp.SPlannerAppWidget.ISPlannerService";
        /**
         * Fixed offsets from FIRST_CALL_TRANSACTION; stub and proxy must agree on them.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            // Answers the framework's request for this interface's descriptor.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_registerCallback: {
                // enforceInterface throws a SecurityException when the caller's token is not this
                // descriptor.
                data.enforceInterface(DESCRIPTOR);
                this.registerCallback(ISPlannerServiceCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_unregisterCallback: {
                data.enforceInterface(DESCRIPTOR);
                this.unregisterCallback(ISPlannerServiceCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static ISPlannerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process callers get the object itself, with no parcelling.
            if (iin != null && iin instanceof ISPlannerService) {
                return ((ISPlannerService) iin);
            }
            return new ISPlannerService.Stub.Proxy(obj);
        }

        private static class Proxy implements ISPlannerService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerCallback(ISPlannerServiceCallback cb) throws RemoteException {
                transact(TRANSACTION_registerCallback, cb);
            }

            @Override
            public void unregisterCallback(ISPlannerServiceCallback cb) throws RemoteException {
                transact(TRANSACTION_unregisterCallback, cb);
            }

            private void transact(int code, ISPlannerServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows on this side any exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycled in finally, so the parcels go back to the pool even when the
                    // transaction throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void registerCallback(ISPlannerServiceCallback cb) throws RemoteException;

    public void unregisterCallback(ISPlannerServiceCallback cb) throws RemoteException;
}
