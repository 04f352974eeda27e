/*
 * Binder interface for posting a notification from another process. asInterface returns the local
 * implementation when the binder offers one of this type, and otherwise wraps the binder in a
 * proxy. The proxy writes the arguments into a Parcel headed by the interface descriptor and sends
 * them as a one-way transaction, so the caller does not wait for a reply.
 */
package support.notify;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * IPC interface that supports posting notifications from a remote process.
 */
public interface NotificationSideChannel extends IInterface
{
    /**
     * The dollar signs are replaced with dots when the class loads. The caller and the receiver
     * must use the same resulting string as the interface token.
     */
    static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    /**
     * Post a new notification.
     */
    void postNotification(String packageName, int id, String tag,
            Notification notification) throws RemoteException;

    abstract class NotificationSideChannelStub extends Binder implements NotificationSideChannel {
        public static NotificationSideChannel asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(NotificationSideChannel.DESCRIPTOR);
            // A remote binder, or one whose local interface is of another type, is wrapped in a
            // proxy instead of being cast.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof NotificationSideChannel)) {
                return new NotificationSideChannelProxy(obj);
            }
            return (NotificationSideChannel) queryLocalInterface;
        }

        private static class NotificationSideChannelProxy implements NotificationSideChannel {
            private IBinder mRemote;

            NotificationSideChannelProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void postNotification(String packageName, int id, String tag, Notification notification)
                    throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(NotificationSideChannel.DESCRIPTOR);
                    obtain.writeString(packageName);
                    obtain.writeInt(id);
                    obtain.writeString(tag);
                    // The write order is token, package name, id, tag, presence flag, then
                    // notification. The receiving side must read the fields in that same order.
                    ParcelUtils.writeParcelable(obtain, notification, 0);
                    // One-way call, so there is no reply parcel.
                    mRemote.transact(IBinder.FIRST_CALL_TRANSACTION,
                            obtain, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled in finally, so it is released even when transact
                    // throws.
                    obtain.recycle();
                }
            }
        }
    }

    class ParcelUtils {
        /**
         * Writes a presence flag, followed by the parcelable if it is not null.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel out, T value, int flags) {
            // A leading int of 1 or 0 tells the reader whether notification data follows, so a
            // null notification is written as the single value 0.
            if (value != null) {
                int size = 1;

                out.writeInt(size);
                value.writeToParcel(out, flags);
            } else {
                int size = 0;
                out.writeInt(size);
            }
        }
    }
}
