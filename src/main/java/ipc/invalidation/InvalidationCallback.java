/*
 * Binder interface that tells a process which tables were invalidated, using the Room
 * multi-instance callback descriptor on the wire. asInterface returns the local Stub when the
 * binder lives in this process. Otherwise it wraps the binder in Proxy, which writes the
 * descriptor and the table array and sends transaction 1 one-way. On the receiving side,
 * onTransact checks the descriptor and unpacks that array into onInvalidation.
 */
package ipc.invalidation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InvalidationCallback extends IInterface {

    void onInvalidation(String[] tables);

    public abstract static class Stub extends Binder implements InvalidationCallback {
        public Stub() {
            // Registering under the descriptor is what lets asInterface on this same binder return
            // the object itself rather than a proxy.
            this.attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        public static InvalidationCallback asInterface(IBinder binder) {
            InvalidationCallback instance;
            if (binder == null) {
                instance = null;
            } else {
                IInterface iface = binder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
                // A local match means the caller is in this process, so calls go directly, with no
                // parceling.
                if (iface != null && iface instanceof InvalidationCallback) {
                    instance = (InvalidationCallback)iface;
                } else {
                    instance = new Proxy(binder);
                }
            }

            return instance;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-defined codes (1 to 0xFFFFFF) carry the interface token; system codes such
            // as the interface query do not, so enforcing it for them would fail.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            }

            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("androidx.room.IMultiInstanceInvalidationCallback");
                return true;
            } else if (code == 1) {
                this.onInvalidation(data.createStringArray());
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private static class Proxy implements InvalidationCallback {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public void onInvalidation(String[] tables) {
                Parcel parcel = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    parcel.writeStringArray(tables);
                    // Flag 1 is one-way: the call returns without waiting, so there is no reply
                    // parcel and the caller never sees exceptions thrown by the receiver.
                    this.remote.transact(1, parcel, null, 1);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    parcel.recycle();
                }
            }

            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
