/*
 * Defines a one-method Binder interface, in the Stub/Proxy style, for telling another process
 * which tables were invalidated. A sender holding an IBinder goes through asInterface, which
 * returns the in-process object directly when one is registered and otherwise wraps the binder in
 * Proxy. Proxy writes the table names into a one-way transaction; on the receiving side
 * Stub.onTransact checks the descriptor and unpacks the array into onTablesInvalidated, which
 * subclasses implement. Both ends must use the same descriptor string and transaction code for the
 * call to reach the method.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MultiInstanceInvalidationCallback extends IInterface {
    void onTablesInvalidated(String[] tables) throws RemoteException;

    abstract class Stub extends Binder implements MultiInstanceInvalidationCallback {

        private static class Proxy implements MultiInstanceInvalidationCallback {
            /**
             * The other side's binder; every call this proxy makes goes through it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onTablesInvalidated(String[] tables) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // Written first so the receiving Stub's enforceInterface check accepts the
                    // parcel.
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    data.writeStringArray(tables);
                    // FLAG_ONEWAY: the call returns without waiting, so no reply parcel
                    // is passed.
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel goes back to the pool after transact, whether or not transact
                    // threw.
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface in the same
            // process finds it and asInterface skips the proxy.
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        public static MultiInstanceInvalidationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            // A local object registered under this descriptor but of another type still gets
            // wrapped in a Proxy.
            if (local == null || !(local instanceof MultiInstanceInvalidationCallback)) {
                return new Proxy(binder);
            }
            return (MultiInstanceInvalidationCallback) local;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION are handled without that check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("androidx.room.IMultiInstanceInvalidationCallback");
                return true;
            } else if (code != IBinder.FIRST_CALL_TRANSACTION) {
                // Any code other than the single method's is left to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            } else {
                // Reads the array in the same position Proxy wrote it, right after the token.
                onTablesInvalidated(data.createStringArray());
                return true;
            }
        }
    }
}
