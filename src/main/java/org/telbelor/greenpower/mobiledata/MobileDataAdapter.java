package org.telbelor.greenpower.mobiledata;

import android.net.NetworkInfo;

import org.telbelor.greenpower.AppSettings;

/**
 * Common contract for each way of switching mobile data. MobileDataAdapterFactory picks the
 * implementation, and many methods are implemented once in BaseMobileDataAdapter.
 */
public interface MobileDataAdapter {

	void onNetworkStateChanged(NetworkInfo.State networkState);

	void onDataSwitchChanged(AppSettings.ExitAction exitAction);

	void setDisableDelayed2(boolean mSettingDisableDelayed);

	boolean isMobileDataEnabled2();

	void setEnableDelayed2(boolean mSettingEnableDelayed);

	boolean isMobileDataConnected2();

	void setMobileDataManuallyDisabled2(boolean disable);

	boolean isMobileDataDisconnecting();

	void setMobileDataManuallyEnabled2(boolean enable);

	boolean isMobileDataDisabled();

	void enableMobileData2();

	void disableMobileData2();

	boolean isManuallyEnabledState();

	boolean isManuallyDisabledState();

	boolean isDisableDelayed();

	boolean isEnableDelayed();

	boolean isApnSupported();

	boolean isManuallyDisabled();

	boolean isManuallyEnabled();

	boolean isManuallyToggled();
}
