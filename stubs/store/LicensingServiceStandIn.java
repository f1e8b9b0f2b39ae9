/*
 * Every check is answered not licensed, with null signed data and signature, where the store's
 * licensing service answers from the account's real license.
 */
package store;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the app store's licensing service (licensing is not rebuilt here). It takes a
 * check as the app sends it (nonce, package name, result listener) and always refuses: it answers
 * the listener with the not-licensed code and no signed data.
 */
public final class LicensingServiceStandIn extends Binder {

	public static final int NOT_LICENSED = 0x1;

	private final String serviceDescriptor;
	private final String listenerDescriptor;
	private int checks;

	public LicensingServiceStandIn(String serviceDescriptor, String listenerDescriptor) {
		this.serviceDescriptor = serviceDescriptor;
		this.listenerDescriptor = listenerDescriptor;
	}

	public int getCheckCount() {
		return checks;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != FIRST_CALL_TRANSACTION) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(serviceDescriptor);
		data.readLong();
		data.readString();
		IBinder listener = data.readStrongBinder();
		checks++;
		Parcel answer = Parcel.obtain();
		try {
			answer.writeInterfaceToken(listenerDescriptor);
			answer.writeInt(NOT_LICENSED);
			answer.writeString(null);
			answer.writeString(null);
			listener.transact(FIRST_CALL_TRANSACTION, answer, null, FLAG_ONEWAY);
		} finally {
			answer.recycle();
		}
		return true;
	}
}
