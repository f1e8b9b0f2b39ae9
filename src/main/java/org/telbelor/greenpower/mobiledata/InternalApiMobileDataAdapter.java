/*
 * Switches mobile data through the ITelephony binder that TelephonyProvider returns, passing this
 * app's package name to enableDataConnectivity and disableDataConnectivity. The state comes from
 * the mobile NetworkInfo in BaseMobileDataAdapter. The constructor also strips any markers the APN
 * adapter left on carrier rows, since marked APNs would otherwise stay in the carrier table.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;

import com.android.internal.telephony.ITelephony;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;

public final class InternalApiMobileDataAdapter extends BaseMobileDataAdapter implements MobileDataAdapter {
    private ITelephony telephony;
    private final String packageName;

    public InternalApiMobileDataAdapter(Context context) {
        super(context);
        packageName = context.getPackageName();
        DebugLog.info(this.TAG, "MobileDataAdapterInternalAPI");

        TelephonyProvider provider = new TelephonyProvider();
        telephony = provider.getTelephony(context);

        // A failure here is only logged, and construction continues.
        try {
            // remove any suffixes left on the APNs
            ApnAdapter oldApnAdapter = new ApnAdapter(context);
            oldApnAdapter.cleanupApn();

        } catch (Exception ex) {
            DebugLog.warn(this.TAG, "cleanupAPN exception:" + ex.getMessage());
        }

    }

    /**
     * Acts only when the connection differs from the requested action. Any other exit action just
     * clears the store through refreshState.
     */
    @Override
    public final void onDataSwitchChanged(AppSettings.ExitAction exitAction) {
        if (AppSettings.ExitAction.ON.equals(exitAction)) {
            if (!isMobileDataConnected()) {
                enableMobileData();
            }
        } else if (AppSettings.ExitAction.OFF.equals(exitAction)) {
            if (isMobileDataConnected()) {
                disableMobileData();
            }
        }
        refreshState();
    }
    
    @Override
    public final boolean isMobileDataEnabled() {
        return isMobileDataConnected();
    }
    
    /**
     * Not the negation of isMobileDataEnabled, because while CONNECTING or DISCONNECTING both
     * return false.
     */
    @Override
    public final boolean isMobileDataDisabled() {
        return isMobileDataDisconnected();
    }

    /**
     * When already connected, only the delayed-disable flag is cleared. Otherwise the pending flag
     * is set before the call, so the next CONNECTED event clears it.
     */
    @Override
    public final void enableMobileData() {
        DebugLog.info(this.TAG, "enableMobileData()");

        setDisableDelayed(false);

        if (!isMobileDataConnected()) {
            setLocalDataEnabled(true);
            try {
                DebugLog.verbose(this.TAG, "enableDataConnectivity()");
                this.telephony.enableDataConnectivity(packageName);
            } catch (Exception ex) {
                DebugLog.errorWithException(this.TAG, "Exception in enableMobileData: ", ex);
                DebugLog.errorWithException(this.TAG, "Exception: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Unlike enableMobileData, this calls the service even when data is already disconnected.
     */
    @Override
    public final void disableMobileData() {
        DebugLog.info(this.TAG, "disableMobileData()");

        setDisableDelayed(false);

        setLocalDataDisabled(true);

        try {
            DebugLog.verbose(this.TAG, "disableDataConnectivity()");
            this.telephony.disableDataConnectivity(packageName);
        } catch (Exception ex) {
            DebugLog.errorWithException(this.TAG, "Exception in disableMobileData: ", ex);
            DebugLog.errorWithException(this.TAG, "Exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * True whenever a telephony binder was obtained, regardless of APNs.
     */
    @Override
    public final boolean isApnSupported() {
        return this.telephony != null;
    }
}
