/*
 * Defines a Binder IPC contract for sending a map of data to a remote signing service, either on
 * its own or together with a callback binder. The nested stub's asInterface returns the
 * implementation directly when the binder lives in this process. Otherwise it wraps the binder in
 * a proxy. The proxy marshals each call into a Parcel tagged with the interface token and
 * transacts with a fixed code per method. It then rethrows any exception the remote side wrote
 * into the reply.
 */
package com.huawei.appmarket.service.pay.drm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface DrmSignService extends IInterface {
    public abstract static class DrmSignStub extends Binder implements DrmSignService {
        public static DrmSignService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns non-null only when the binder's object is in this
            // process and attached under this same descriptor, so calls can skip marshalling.
            IInterface localIface = binder.queryLocalInterface("com.huawei.appmarket.service.pay.drm.IDrmSignService");
            if ((localIface != null) && ((localIface instanceof DrmSignService))) {
                return ((DrmSignService) localIface);
            }
            // Cross-process case: the proxy is not cached, so each asInterface call builds a new
            // one.
            return new DrmSignProxy(binder);
        }

        private static class DrmSignProxy implements DrmSignService {
            /**
             * Binder that every transaction goes through; asBinder also returns it so the proxy
             * can itself be passed across processes.
             */
            private IBinder remote;

            DrmSignProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return (this.remote);
            }

            @Override
            public void sign(Map data) throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    // The token must match the descriptor the receiving side checks, which is the
                    // same string used in asInterface.
                    localParcel1.writeInterfaceToken("com.huawei.appmarket.service.pay.drm.IDrmSignService");
                    localParcel1.writeMap(data);
                    // Code 2 selects sign on the remote side; flag 0 is not one-way, so the call
                    // blocks until the reply arrives.
                    this.remote.transact(2, localParcel1, localParcel2, 0);
                    // Rethrows any exception the remote recorded in the reply; it must run before
                    // the reply is recycled.
                    localParcel2.readException();
                } finally {
                    // Both parcels are recycled even when transact throws, returning them to the
                    // pool.
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void signWithCallback(Map data, DrmSignCallback drmSignCallback) throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("com.huawei.appmarket.service.pay.drm.IDrmSignService");
                    localParcel1.writeMap(data);
                    // A null callback is written as a null binder, so the remote gets no callback;
                    // otherwise its binder lets the remote call back into this process.
                    IBinder binder = drmSignCallback != null ? drmSignCallback.asBinder() : null;
                    localParcel1.writeStrongBinder(binder);
                    // Code 1 selects signWithCallback; the remote must read token, map and binder
                    // in the same order they were written.
                    this.remote.transact(1, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
        }
    }

    public abstract void sign(Map data) throws RemoteException;

    public abstract void signWithCallback(Map data, DrmSignCallback drmSignCallback) throws RemoteException;
}
