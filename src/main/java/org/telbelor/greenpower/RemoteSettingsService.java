/*
 * Defines a Binder interface whose one method, updateSetting, carries a setting id and two strings
 * across processes. Stub is the receiving side: its constructor attaches it under
 * AppLicenseManager.secondaryDecodedName, and onTransact reads the int and both strings back and
 * calls the subclass's updateSetting. asInterface turns an IBinder into this interface, giving the
 * local object in the same process or otherwise a Proxy that parcels the interface token and the
 * arguments and sends them one-way. Sender and receiver must keep the same field order: the int,
 * then param, then value.
 */
package org.telbelor.greenpower;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.telbelor.greenpower.configuration.AppLicenseManager;

/**
 * Binder interface with a single one-way call. Both ends must use the same descriptor string,
 * AppLicenseManager.secondaryDecodedName.
 */
public interface RemoteSettingsService  extends IInterface {
    public void updateSetting (int settingId, String param, String value) throws RemoteException;

    abstract class Stub extends Binder implements RemoteSettingsService {
        public Stub() {
            this.attachInterface(this, AppLicenseManager.secondaryDecodedName);
        }

        public static RemoteSettingsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(AppLicenseManager.secondaryDecodedName);
                // queryLocalInterface finds the attached object only when the binder lives in this
                // process, so same-process callers skip parceling; any other binder is wrapped in
                // a Proxy.
                return (RemoteSettingsService) ((iin != null && iin instanceof RemoteSettingsService) ? (RemoteSettingsService) iin : new RemoteSettingsService.Stub.Proxy(obj));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, letting clients check which interface
                // this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(AppLicenseManager.secondaryDecodedName);
                    break;
                case TRANSACTION_updateSetting:
                    // Rejects parcels whose interface token, written by Proxy.updateSetting, does
                    // not match; the reads below must follow the Proxy's write order.
                    data.enforceInterface(AppLicenseManager.secondaryDecodedName);
                    int setting = data.readInt();
                    String param = data.readString();
                    String value = data.readString();

                    this.updateSetting (setting,param,value);
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }

            return true;

        }

        /**
         * First code in the user range; Proxy.updateSetting and onTransact must agree on it.
         */
        static final int TRANSACTION_updateSetting =  (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static final class Proxy implements RemoteSettingsService {

            private IBinder remote;

            Proxy (IBinder b) {
                this.remote = b;
            }

            @Override
            public void updateSetting(int setting, String param, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(AppLicenseManager.secondaryDecodedName);

                    _data.writeInt(setting);
                    _data.writeString(param);
                    _data.writeString(value);
                    // FLAG_ONEWAY makes transact return without waiting, so no reply parcel is
                    // passed and the caller hears nothing of failures inside the receiver's
                    // updateSetting.
                    this.remote.transact(Stub.TRANSACTION_updateSetting, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }

            /**
             * Returns the wrapped remote binder rather than the proxy itself.
             */
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
