/*
 * Binds to the licensing service in the Play Store package and sends one request carrying a random
 * number, the package name and a reply binder. It then maps the returned code, through signature
 * verification, into a policy response. checkAccess either reuses a binder that is already
 * connected or binds and leaves the sending to onServiceConnected. The reply arrives in
 * ResultListener, which feeds the policy and asks it for the verdict. The public calls are
 * synchronized on the checker, and onDestroy unbinds when a bind succeeded.
 */
package org.telbelor.greenpower.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.security.SecureRandom;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.RemoteSettingsService;
import org.telbelor.greenpower.billing.SignatureVerifier;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.custom.LVLPolicy;
import org.telbelor.greenpower.license.LicenseCallback;

/**
 * Asks the licensing service whether this app is licensed and reports the answer, through the
 * policy, to a LicenseCallback.
 */
public final class LVLLicenseChecker implements ServiceConnection {

	/**
	 * These are the only codes the service is expected to send. toResponse maps any other code to
	 * RETRY.
	 */
	private static final int LICENSED = 0x0;
	private static final int NOT_LICENSED = 0x1;
	private static final int LICENSED_OLD_KEY = 0x2;

	private final String tag = getClass().getSimpleName();
	private final Context context;
	private final LVLPolicy policy;
	private final String publicKey;
	/**
	 * Replaced on every checkAccess, and ResultListener reads it only when the reply arrives, so
	 * the answer goes to the latest caller's callback.
	 */
	private LicenseCallback callback;
	private IBinder service;
	/**
	 * True only after a bind call succeeded and before onDestroy undoes it. It guards
	 * unbindService.
	 */
	private boolean bound;

	public LVLLicenseChecker(Context context, LVLPolicy policy, String publicKey) {
		this.context = context;
		this.policy = policy;
		this.publicKey = publicKey;
	}

	public synchronized void checkAccess(LicenseCallback callback) {
		this.callback = callback;
		if (service != null) {
			sendCheck();
			return;
		}
		try {
			// Binding is asynchronous: true only means the connection will arrive later in
			// onServiceConnected, which then sends the check.
			bound = context.bindService(new Intent(AppLicenseManager.primaryDecodedName).setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			DebugLog.warn(tag, "bind exception: " + e.getMessage());
			bound = false;
		}
		// A bind that returns false and a bind that throws both mean no licensing service, and
		// both are reported at once as NOT_MARKET_MANAGED.
		if (!bound) {
			callback.onError(LicenseCallback.LicenseError.NOT_MARKET_MANAGED);
		}
	}

	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		service = binder;
		sendCheck();
	}

	public synchronized void onServiceDisconnected(ComponentName name) {
		// Clearing the binder makes the next checkAccess bind again instead of sending on a dead
		// connection.
		service = null;
	}

	/**
	 * Called only with service set and while the caller holds the lock. The one-way transaction
	 * returns without waiting, so the answer comes back later through the ResultListener binder.
	 */
	private void sendCheck() {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken(AppLicenseManager.primaryDecodedName);
			data.writeLong(new SecureRandom().nextInt());
			data.writeString(context.getPackageName());
			data.writeStrongBinder(new ResultListener().asBinder());
			service.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
		} catch (Exception e) {
			DebugLog.warn(tag, "check exception: " + e.getMessage());
			// Any failure while building or sending the parcel reaches the callback as
			// CHECK_IN_PROGRESS.
			callback.onError(LicenseCallback.LicenseError.CHECK_IN_PROGRESS);
		} finally {
			// The parcel goes back to its pool on every path, including after a failure.
			data.recycle();
		}
	}

	/**
	 * A licensed code becomes LICENSED only when its signed data verifies against publicKey. A
	 * failed check or a malformed key turns it into NOT_LICENSED. Example: code 2 with a bad
	 * signature gives NOT_LICENSED, while code 5 gives RETRY.
	 */
	private LVLPolicy.LicenseResponse toResponse(int code, String signedData, String signature) {
		if (code == LICENSED || code == LICENSED_OLD_KEY) {
			try {
				if (SignatureVerifier.verify(publicKey, signedData, signature)) {
					return LVLPolicy.LicenseResponse.LICENSED;
				}
			} catch (IllegalArgumentException e) {
				DebugLog.warn(tag, "key exception: " + e.getMessage());
			}
			return LVLPolicy.LicenseResponse.NOT_LICENSED;
		}
		return code == NOT_LICENSED ? LVLPolicy.LicenseResponse.NOT_LICENSED : LVLPolicy.LicenseResponse.RETRY;
	}

	public synchronized void onDestroy() {
		// unbindService is called only after a bind that succeeded. The binder is cleared in every
		// case.
		if (bound) {
			context.unbindService(this);
			bound = false;
		}
		service = null;
	}

	/**
	 * The verdict comes from policy.checkLicense after processResponse, not from the mapped
	 * response alone. The callback therefore gets onSuccess or onCancel according to the policy's
	 * state.
	 */
	private final class ResultListener extends RemoteSettingsService.Stub {
		@Override
		public void updateSetting(int responseCode, String signedData, String signature) {
			policy.processResponse(toResponse(responseCode, signedData, signature));
			if (policy.checkLicense()) {
				callback.onSuccess();
			} else {
				callback.onCancel();
			}
		}
	}
}
