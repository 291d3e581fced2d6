/*
 * Declares the app's view of a Custom Tabs service and turns an IBinder into it.
 * CustomTabsServiceStub.asInterface returns a same-process implementation directly. Otherwise it
 * returns a proxy that marshals each call into a Parcel and sends it with a fixed transaction code
 * (2 warmUp, 3 newSession, 10 newSessionWithExtras). The proxy then reads back any remote
 * exception and an int result where nonzero means true. When transact returns false and a static
 * default implementation is set, the call is handed to that instead.
 */
package app.customtabs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomTabsService extends IInterface
{
    boolean warmUp(final long flags) throws RemoteException;

    boolean newSessionWithExtras(final CustomTabsCallback callback, final Bundle extras) throws RemoteException;

    boolean newSession(final CustomTabsCallback callback) throws RemoteException;

    abstract class CustomTabsServiceStub extends Binder implements CustomTabsService {
        public static CustomTabsService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface queryLocalInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            // The instanceof test keeps a local object registered under this descriptor, but of
            // another type, from being cast.
            if (queryLocalInterface != null && queryLocalInterface instanceof CustomTabsService) {
                return (CustomTabsService) queryLocalInterface;
            }

            // Each call creates a new proxy; a proxy holds no state beyond the binder.
            return new CustomTabsServiceProxy(binder);
        }

        public static CustomTabsService getDefaultImpl() {
            return CustomTabsServiceProxy.defaultImpl;
        }

        private static class CustomTabsServiceProxy implements CustomTabsService {
            private IBinder remote;

            /**
             * Shared by all proxies and consulted only as a fallback when transact returns false;
             * getDefaultImpl reads it.
             */
            public static CustomTabsService defaultImpl;

            CustomTabsServiceProxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean newSessionWithExtras(final CustomTabsCallback customTabsCallback, final Bundle bundle) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // The callback is sent as its binder so the service can call it back through
                    // CustomTabsCallbackStub; a null callback becomes a null binder.
                    obtain.writeStrongBinder(customTabsCallback != null ? customTabsCallback.asBinder() : null);
                    // Same nullable-bundle encoding the callback stub reads: 1 then the bundle, or
                    // 0 for none.
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Flags 0 makes this a blocking two-way call. If transact returns false and no
                    // default implementation is set, control falls through to reading the reply.
                    if (!this.remote.transact(10, obtain, obtain2, 0) && CustomTabsServiceStub.getDefaultImpl() != null) {
                        return CustomTabsServiceStub.getDefaultImpl().newSessionWithExtras(customTabsCallback, bundle);
                    }
                    // readException rethrows an exception the service wrote into the reply; only
                    // after that is the int result read.
                    obtain2.readException();
                    return obtain2.readInt() != 0;
                } finally {
                    // The finally block returns both parcels to the pool on every path, including
                    // the fallback return and thrown exceptions.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean newSession(final CustomTabsCallback customTabsCallback) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    obtain.writeStrongBinder(customTabsCallback != null ? customTabsCallback.asBinder() : null);
                    if (!this.remote.transact(3, obtain, obtain2, 0) && CustomTabsServiceStub.getDefaultImpl() != null) {
                        return CustomTabsServiceStub.getDefaultImpl().newSession(customTabsCallback);
                    }
                    obtain2.readException();
                    return obtain2.readInt() != 0;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean warmUp(final long n) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // The flags are written as a raw long, with no other arguments.
                    obtain.writeLong(n);
                    if (!this.remote.transact(2, obtain, obtain2, 0) && CustomTabsServiceStub.getDefaultImpl() != null) {
                        return CustomTabsServiceStub.getDefaultImpl().warmUp(n);
                    }
                    obtain2.readException();
                    return obtain2.readInt() != 0;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
