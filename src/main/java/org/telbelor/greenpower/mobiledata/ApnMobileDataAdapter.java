/*
 * Implements the mobile data switch through APN marking. Data counts as disabled when any cached
 * APN carries the marker, and enable and disable strip or add it through ApnAdapter. Pending-state
 * bookkeeping comes from BaseMobileDataAdapter.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;

import java.util.Collection;
import java.util.Iterator;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;

public final class ApnMobileDataAdapter extends BaseMobileDataAdapter implements MobileDataAdapter {	
    private ApnAdapter apnAdapter;

    public ApnMobileDataAdapter(Context context) {
        super(context);
        DebugLog.info(this.TAG, "MobileDataAdapterAPN");
        this.apnAdapter = new ApnAdapter(context);
    }
    
    /**
     * exitAction is not consulted. Any marked APNs are unmarked, then refreshState clears the
     * stored pending and manual flags.
     */
    @Override
    public final void onDataSwitchChanged(AppSettings.ExitAction exitAction) {
        if (!isMobileDataEnabled()) {
            this.apnAdapter.cleanupApn();
        }
        refreshState();
    }

    /**
     * Starts true and ANDs in each entry's isNotGreenpowerApn, so an empty APN list reports
     * enabled and a single marked entry reports disabled.
     */
    @Override
    public final boolean isMobileDataEnabled() {
        boolean result = true;
        Iterator it = this.apnAdapter.getApns().iterator();
        while (it.hasNext()) {
            ApnEntry apn = (ApnEntry) it.next();
            result &= ApnAdapter.isNotGreenpowerApn(apn);
        }
        DebugLog.info(this.TAG, "isMobileDataEnabled(): " + result + ", state=" + getNetworkState());
        return result;
    }
    
    @Override
    public final boolean isMobileDataDisabled() {
        return !isMobileDataEnabled();
    }

    @Override
    public final void enableMobileData() {
        DebugLog.info(this.TAG, "enableMobileData()");

        if (!isApnSupported()) {
            DebugLog.info(this.TAG, "APN not supported");
        } else {

            // mark the enable as pending
            setLocalDataEnabled(true);

            // Provider errors are only logged, and the pending flag set above stays set until a
            // network state change clears it.
            try {
                this.apnAdapter.removeSuffixFromApns(this.apnAdapter.getApns());
            } catch (Exception ex) {
                DebugLog.errorWithException(this.TAG, "Exception in enableActiveAPN: ", ex);
            }
        }
    }

    @Override
    public final void disableMobileData() {
        DebugLog.info(this.TAG, "disableMobileData()");

        if (!isApnSupported()) {
            DebugLog.info(this.TAG, "APN not supported");
        } else {

            // mark the disable as pending
            setLocalDataDisabled(true);

            try {
                this.apnAdapter.addSuffixToApns(this.apnAdapter.getApns());
            } catch (Exception ex) {
                DebugLog.errorWithException(this.TAG, "Exception in disableActiveAPN: ", ex);
            }
        }
    }

    /**
     * Also gates enable and disable, so if no APN was chosen at construction, neither does
     * anything.
     */
    @Override
    public final boolean isApnSupported() {
        return this.apnAdapter.getApns() != null && !this.apnAdapter.getApns().isEmpty();
    }

    /**
     * Each entry is wrapped in brackets, and the trailing newline from each ApnEntry.toString
     * becomes a space at the end.
     */
    @Override
    public final String toString() {
        final Collection c = this.apnAdapter.getApns();

        String retVal;

        if (c == null || c.isEmpty()) {
            retVal = "APNs: " + "empty";
        } else {
            retVal = "APNs: ";
            final Iterator it = this.apnAdapter.getApns().iterator();

            while (it.hasNext()) {
                retVal += "[" + (ApnEntry) it.next() + "]";
            }
        }

        return retVal.replaceAll("\n", " ");
    }
}
