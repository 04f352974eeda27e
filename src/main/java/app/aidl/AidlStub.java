/*
 * Supplies the service side of a binder interface: the constructor attaches the stub under its
 * descriptor, and onTransact sends each call to handleTransaction. Subclasses override
 * handleTransaction; the default returns false, which marks the code as unhandled.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Base AIDL service stub for one service interface.
public class AidlStub extends Binder implements IInterface {
  protected AidlStub(String descriptor) { attachInterface(this, descriptor); }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Binder's reserved codes lie above LAST_CALL_TRANSACTION (0x00FFFFFF), so Binder handles them
    // first. User codes must carry this descriptor as their interface token, or enforceInterface
    // throws.
    if (code > 0x00FFFFFF) {
      if (super.onTransact(code, data, reply, flags)) return true;
    } else {
      data.enforceInterface(getInterfaceDescriptor());
    }
    return handleTransaction(code, data, reply, flags);
  }

  @Override
  public final IBinder asBinder() { return this; }

  protected boolean handleTransaction(int code, Parcel data, Parcel reply,
                                      int flags) throws RemoteException {
    return false;
  }
}
