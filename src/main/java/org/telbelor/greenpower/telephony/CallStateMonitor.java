/*
 * Asks the telephony service for the current call state on every call; no state is cached.
 */
package org.telbelor.greenpower.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Utility class to monitor the phone state.
 *
 */
public final class CallStateMonitor {
	
	/**
	 * Looked up once in the constructor and used by every query.
	 */
	private TelephonyManager telephonyManager;
	
	public CallStateMonitor(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * While a call is ringing, both isOffHook and isIdle return false.
	 */
	public final boolean isOffHook() {
		return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
	}
	
	public final boolean isIdle() {
		return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}
	
	public final int getCallState() {
		return telephonyManager.getCallState();
	}
}
