package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Cross-process callback; the descriptor string must match exactly in Proxy, Stub and the peer
 * process.
 */
public interface MultiInstanceInvalidationCallback extends IInterface {
    void onTablesInvalidated(String[] strArr) throws RemoteException;

    abstract class Stub extends Binder implements MultiInstanceInvalidationCallback {

        private static class Proxy implements MultiInstanceInvalidationCallback {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onTablesInvalidated(String[] strArr) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    obtain.writeStringArray(strArr);
                    // FLAG_ONEWAY: the call returns without waiting, so no reply parcel
                    // is passed.
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, obtain, null, IBinder.FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        /**
         * In the same process this returns the Stub itself and skips parceling; otherwise it wraps
         * the binder in a Proxy.
         */
        public static MultiInstanceInvalidationCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof MultiInstanceInvalidationCallback)) {
                return new Proxy(iBinder);
            }
            return (MultiInstanceInvalidationCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only user call codes, FIRST through LAST_CALL_TRANSACTION, carry the interface token
            // to check; system codes skip it.
            if (i >= IBinder.FIRST_CALL_TRANSACTION && i <= IBinder.LAST_CALL_TRANSACTION) {
                parcel.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            }
            // Interface descriptor query: reply with the descriptor without reading any arguments.
            if (i == IBinder.INTERFACE_TRANSACTION) {
                parcel2.writeString("androidx.room.IMultiInstanceInvalidationCallback");
                return true;
            } else if (i != IBinder.FIRST_CALL_TRANSACTION) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                onTablesInvalidated(parcel.createStringArray());
                return true;
            }
        }
    }
}
