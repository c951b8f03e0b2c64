/*
 * Defines a one-method Binder callback, valueChanged(String), that carries one string across
 * processes. Stub is the receiving side: onTransact unpacks the call and runs the implementer's
 * valueChanged. Proxy is the sending side: it packs the string into a Parcel and sends it as a
 * one-way transaction, so the caller does not wait for the receiver. asInterface chooses between
 * the two. It returns the local Stub when the binder lives in this process, and otherwise wraps
 * the binder in a Proxy.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISPlannerServiceCallback extends IInterface{
    public static abstract class Stub extends Binder implements ISPlannerServiceCallback {
        private static final String DESCRIPTOR = "com.sec.android.widgetapp.SPlannerAppWidget.ISPlannerServiceCallback";
        /**
         * Sender and receiver must use the same code.
         */
        static final int TRANSACTION_CODE = IBinder.FIRST_CALL_TRANSACTION;
        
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
            switch(code) {
            // Answers the framework's descriptor query with this interface's name.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_CODE: {
                // Rejects a parcel whose interface token does not match DESCRIPTOR, so the token
                // and string must be read in the same order Proxy wrote them.
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                this.valueChanged(_arg0);
                // Nothing is written to reply, which matches Proxy sending FLAG_ONEWAY with a null
                // reply.
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static ISPlannerServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null local interface means the binder is in this process, so its object is
            // returned directly with no Parcel round trip.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISPlannerServiceCallback) {
                return ((ISPlannerServiceCallback) iin);
            }
            return new ISPlannerServiceCallback.Stub.Proxy(obj);
        }
        
        private static class Proxy implements ISPlannerServiceCallback {
            private IBinder mRemote;
            
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void valueChanged(String value) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(value);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver to
                    // finish.
                    mRemote.transact(Stub.TRANSACTION_CODE, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
    
    public void valueChanged(String value) throws RemoteException;
}
