/*
 * Supplies the client side of a binder interface for subclasses to build on. A subclass gets a
 * request from newRequestParcel, which already holds the interface token, writes its arguments,
 * and passes it to transact. transact sends the call, rethrows any exception the remote side wrote
 * into the reply, and returns the reply for the caller to read and recycle.
 */
package app.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Base AIDL client proxy for one service interface.
public class AidlProxy implements IInterface {
  private final IBinder binder;
  private final String descriptor;

  protected final Parcel newRequestParcel() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }

  protected AidlProxy(IBinder binder, String descriptor) {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder() { return binder; }

  protected final Parcel transact(int code, Parcel data)
      throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      binder.transact(code, data, reply, 0);
      // Rethrows an exception that the service wrote into the reply, so a remote failure reaches
      // the caller as an exception instead of as reply data.
      reply.readException();
    } catch (RemoteException | RuntimeException e) {
      // The reply is recycled only on failure, because the caller never receives it; the data
      // parcel is recycled on every path.
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
    return reply;
  }
}
