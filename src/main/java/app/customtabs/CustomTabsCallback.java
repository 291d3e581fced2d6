/*
 * Defines the callback methods a Custom Tabs service invokes on the app, plus a Binder stub that
 * receives those calls across processes. The stub's onTransact checks the interface token, reads
 * arguments from the incoming parcel in the order the caller wrote them, calls the matching
 * abstract method, and writes a no-exception marker into the reply. Codes 2 to 7 each map to one
 * method, INTERFACE_TRANSACTION answers with the descriptor, and any other code goes to Binder's
 * default handling.
 */
package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomTabsCallback extends IInterface
{
    void onExtraCallback(final String callbackName, final Bundle args);

    Bundle requestExtraResult(final String callbackName, final Bundle args);

    void onNavigationEvent(final int navigationEvent, final Bundle extras);

    void onPostMessage(final String message, final Bundle extras);

    void onMessageChannelReady(final Bundle extras);

    void onRelationValidation(final int relation, final Uri origin, final boolean result, final Bundle extras);

    abstract class CustomTabsCallbackStub extends Binder implements CustomTabsCallback
    {
        public CustomTabsCallbackStub() {
            // Registering this object under the descriptor lets queryLocalInterface return it
            // directly to callers in the same process.
            this.attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int n, final Parcel parcel, final Parcel parcel2, final int n2) throws RemoteException {
            if (n != IBinder.INTERFACE_TRANSACTION) {
                switch (n) {
                    default: {
                        // Unknown codes return whatever Binder.onTransact returns, instead of the
                        // true returned below.
                        return super.onTransact(n, parcel, parcel2, n2);
                    }
                    case 7: {
                        // enforceInterface throws SecurityException when the caller's token
                        // differs from this descriptor, before any argument is read.
                        parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        // Nullable bundles travel as an int flag followed by the bundle only when
                        // the flag is nonzero. The reply mirrors that: 1 plus the bundle written
                        // with flag 1 (PARCELABLE_WRITE_RETURN_VALUE), or 0 for null.
                        final Bundle requestExtraResult = this.requestExtraResult(parcel.readString(), ((parcel.readInt() != 0) ? Bundle.CREATOR.createFromParcel(parcel) : null));
                        parcel2.writeNoException();
                        if (requestExtraResult != null) {
                            parcel2.writeInt(1);
                            requestExtraResult.writeToParcel(parcel2, 1);
                            break;
                        }
                        parcel2.writeInt(0);
                        break;
                    }
                    case 6: {
                        parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        // Arguments are read in sequence: the relation int, a flag plus Uri, the
                        // boolean as an int, then a flag plus Bundle. Changing the order would
                        // misread every later value.
                        this.onRelationValidation(parcel.readInt(), ((parcel.readInt() != 0) ? Uri.CREATOR.createFromParcel(parcel) : null), parcel.readInt() != 0, ((parcel.readInt() != 0) ? Bundle.CREATOR.createFromParcel(parcel) : null));
                        parcel2.writeNoException();
                        break;
                    }
                    case 5: {
                        parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        this.onPostMessage(parcel.readString(), ((parcel.readInt() != 0) ? Bundle.CREATOR.createFromParcel(parcel) : null));
                        parcel2.writeNoException();
                        break;
                    }
                    case 4: {
                        parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        this.onMessageChannelReady(((parcel.readInt() != 0) ? Bundle.CREATOR.createFromParcel(parcel) : null));
                        parcel2.writeNoException();
                        break;
                    }
                    case 3: {
                        parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        this.onExtraCallback(parcel.readString(), ((parcel.readInt() != 0) ? Bundle.CREATOR.createFromParcel(parcel) : null));
                        parcel2.writeNoException();
                        break;
                    }
                    case 2: {
                        parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        this.onNavigationEvent(parcel.readInt(), ((parcel.readInt() != 0) ? Bundle.CREATOR.createFromParcel(parcel) : null));
                        parcel2.writeNoException();
                        break;
                    }
                }
                // Returning true tells Binder the code was handled.
                return true;
            }
            parcel2.writeString("android.support.customtabs.ICustomTabsCallback");
            return true;
        }
    }
}
