/*
 * Contract shared by the mobile data classes: callers query the connection state, switch data on
 * or off, and record pending, delayed and manual-toggle flags. BaseMobileDataAdapter supplies the
 * state members, and each concrete adapter supplies switching, the enabled checks and
 * isApnSupported.
 */
package org.telbelor.greenpower.mobiledata;

import android.net.NetworkInfo;

import org.telbelor.greenpower.AppSettings;

public interface MobileDataAdapter {

	void onNetworkStateChanged(NetworkInfo.State networkState);

	void onDataSwitchChanged(AppSettings.ExitAction exitAction);

	void setDisableDelayed(boolean mSettingDisableDelayed);

	boolean isMobileDataEnabled();

	void setEnableDelayed(boolean mSettingEnableDelayed);

	boolean isMobileDataConnected();

	void setMobileDataManuallyDisabled(boolean disable);

	boolean isMobileDataDisconnecting();

	void setMobileDataManuallyEnabled(boolean enable);

	boolean isMobileDataDisabled();

	void enableMobileData();

	void disableMobileData();

	/**
	 * In BaseMobileDataAdapter this returns the pending-enable flag, not the manual toggle that
	 * isManuallyEnabled returns.
	 */
	boolean isManuallyEnabledState();

	boolean isManuallyDisabledState();

	boolean isDisableDelayed();

	boolean isEnableDelayed();

	boolean isApnSupported();

	boolean isManuallyDisabled();

	boolean isManuallyEnabled();

	boolean isManuallyToggled();
}
