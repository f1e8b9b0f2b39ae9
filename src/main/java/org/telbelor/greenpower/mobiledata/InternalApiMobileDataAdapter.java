package org.telbelor.greenpower.mobiledata;

import android.content.Context;

import com.android.internal.telephony.ITelephony;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;

/**
 * Switches data through the ITelephony interface obtained from TelephonyProvider.
 */
public final class InternalApiMobileDataAdapter extends BaseMobileDataAdapter implements MobileDataAdapter {
    protected String TAG3 = getClass().getSimpleName();
    private ITelephony telephony;
    private final String packageName;

    public InternalApiMobileDataAdapter(Context context) {
        super(context);
        packageName = context.getPackageName();
        DebugLog.info(this.TAG3, "MobileDataAdapterInternalAPI");

        TelephonyProvider provider = new TelephonyProvider();
        telephony = provider.getTelephony(context);

        // Strips any ".GREENPOWER" markers so that APNs marked while the APN method was selected
        // are restored. A failure is only logged.
        try {
            // remove any suffixes left on the APNs
            ApnAdapter oldApnAdapter = new ApnAdapter(context);
            oldApnAdapter.cleanupApn();

        } catch (Exception ex) {
            DebugLog.warn(this.TAG3, "cleanupAPN exception:" + ex.getMessage());
        }

    }

    @Override
    public final void onDataSwitchChanged(AppSettings.ExitAction exitAction) {
        // Acts only when the connection differs from the requested exit state. Any other exit
        // action just refreshes.
        if (AppSettings.ExitAction.ON.equals(exitAction)) {
            if (!isMobileDataConnected2()) {
                enableMobileData2();
            }
        } else if (AppSettings.ExitAction.OFF.equals(exitAction)) {
            if (isMobileDataConnected2()) {
                disableMobileData2();
            }
        }
        // Clears the pending and manual flags, including any pending flag just set above.
        refreshState();
    }
    
    @Override
    public final boolean isMobileDataEnabled2() {
        return isMobileDataConnected2();
    }
    
    @Override
    public final boolean isMobileDataDisabled() {
        return isMobileDataDisconnected();
    }

    @Override
    public final void enableMobileData2() {
        DebugLog.info(this.TAG3, "enableMobileData()");

        setDisableDelayed2(false);

        // Enable is skipped while connected, but disable always calls through.
        if (!isMobileDataConnected2()) {
            setLocalDataEnabled(true);
            try {
                DebugLog.verbose(this.TAG3, "enableDataConnectivity()");
                this.telephony.enableDataConnectivity(packageName);
            } catch (Exception ex) {
                DebugLog.errorWithException(this.TAG3, "Exception in enableMobileData: ", ex);
                DebugLog.errorWithException(this.TAG3, "Exception: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public final void disableMobileData2() {
        DebugLog.info(this.TAG3, "disableMobileData()");

        setDisableDelayed2(false);

        setLocalDataDisabled(true);

        try {
            DebugLog.verbose(this.TAG3, "disableDataConnectivity()");
            this.telephony.disableDataConnectivity(packageName);
        } catch (Exception ex) {
            DebugLog.errorWithException(this.TAG3, "Exception in disableMobileData: ", ex);
            DebugLog.errorWithException(this.TAG3, "Exception: " + ex.getMessage(), ex);
        }
    }

    @Override
    public final boolean isApnSupported() {
        // True when the telephony interface was obtained, whatever the APNs are.
        return this.telephony != null;
    }
}
