/*
 * Binder interface for a shared invalidation service. A client registers a callback with a package
 * name and gets back an integer client id, later unregisters with that callback and id, and
 * broadcasts the names of tables it changed under its id. Stub decodes incoming transactions 1 to
 * 3 into those three methods, and Proxy encodes calls into the same codes with the same field
 * order, so both sides must change together. Registration and unregistration block for a reply,
 * while broadcasts are sent one-way.
 */
package ipc.invalidation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InvalidationService extends IInterface {

    int registerCallback(InvalidationCallback callback, String packageName);

    void unregisterCallback(InvalidationCallback callback, int clientId);

    void broadcastInvalidation(int clientId, String[] tables);


    abstract class Stub extends Binder implements InvalidationService {

        public Stub() {
            this.attachInterface(this, "androidx.room.IMultiInstanceInvalidationService");
        }

        public static InvalidationService asInterface(IBinder binder) {
            InvalidationService instance ;
            if (binder == null) {
                instance = null;
            } else {
                IInterface iface = binder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationService");
                // An in-process binder returns the implementation itself, skipping parcels.
                if (iface != null && iface instanceof InvalidationService) {
                    instance = (InvalidationService)iface;
                } else {
                    instance = new Proxy(binder);
                }
            }
            return instance;
        }

        public boolean onTransact(int transactionId, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only the user-defined range (1 to 0xFFFFFF) carries the interface token, so only it
            // is checked.
            if (transactionId >= 1 && transactionId <= 16777215) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
            }

            // This is the descriptor query, answered with the name instead of being dispatched, as
            // the callback stub does for IBinder.INTERFACE_TRANSACTION.
            if (transactionId == 1598968902) {
                reply.writeString("androidx.room.IMultiInstanceInvalidationService");
                return true;
            } else {
                int number;
                String[] tables;
                switch(transactionId) {
                    case 1:
                        // Fields are read in the order Proxy.registerCallback writes them:
                        // callback binder, then package name. The returned id is written after the
                        // no-exception marker that reply.readException expects.
                        number = this.registerCallback(InvalidationCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                        reply.writeNoException();
                        reply.writeInt(number);
                        return true;
                    case 2:
                        // This uses the same order as the proxy: callback binder, then the client
                        // id it was registered with.
                        unregisterCallback(InvalidationCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                        reply.writeNoException();
                        return true;
                    // This is a one-way call, so nothing is written to reply, matching the proxy
                    // sending no reply parcel.
                    case 3:
                        number = data.readInt();
                        tables = data.createStringArray();
                        broadcastInvalidation(number, tables);
                        return true;
                    default:
                        return super.onTransact(transactionId, data, reply, flags);
                }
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

        private static class Proxy implements InvalidationService {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public int registerCallback(InvalidationCallback callback, String packageName) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    // writeStrongInterface sends the callback's binder, so the service can call
                    // back into this process.
                    data.writeStrongInterface(callback);
                    data.writeString(packageName);
                    this.mRemote.transact(1, data, reply, 0);
                    // readException rethrows any exception the service reported before the id is
                    // read; a RemoteException from transact is rethrown unchecked.
                    reply.readException();
                    result = reply.readInt();
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    // Both parcels come from a pool and go back on every path, including failures.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public void unregisterCallback(InvalidationCallback callback, int clientId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    data.writeStrongInterface(callback);
                    data.writeInt(clientId);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void broadcastInvalidation(int invalidationServiceClientId, String[] invalidatedTablesName) {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    data.writeInt(invalidationServiceClientId);
                    data.writeStringArray(invalidatedTablesName);
                    // Flag 1 makes the broadcast one-way, so a slow service never blocks the
                    // sender and no reply is read.
                    this.mRemote.transact(3, data, null, 1);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    data.recycle();
                }

            }
        }
    }
}
