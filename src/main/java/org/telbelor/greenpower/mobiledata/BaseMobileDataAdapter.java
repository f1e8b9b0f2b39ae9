/*
 * Holds the state every mobile data adapter shares. MobileDataStore persists the pending
 * enable/disable and manual toggle flags, the delay flags live in memory, and the mobile network
 * state is read from ConnectivityManager. Subclasses set a pending flag before they try to switch,
 * and onNetworkStateChanged clears it once the network reports the outcome. Both construction and
 * refreshState clear the store, so each new adapter starts empty.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.notification.NotificationController;
import org.telbelor.greenpower.storage.MobileDataStore;

public abstract class BaseMobileDataAdapter {

    protected MobileDataStore mobileDataStore;
    protected ConnectivityManager connectivityManager;

    /**
     * Held in memory only, unlike the store-backed flags, so they are lost with the instance.
     */
    private boolean enableDelayed;
    private boolean disableDelayed;
    private NotificationController notificationController;

    protected String TAG = getClass().getSimpleName();

    protected BaseMobileDataAdapter(Context context) {

        this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.mobileDataStore = new MobileDataStore(context);
        // Runs on every construction, so pending or manual flags from an earlier adapter do not
        // carry into this one.
        this.mobileDataStore.clearStore();
        this.notificationController = NotificationController.getInstance(context);
    }

    // clear pending actions and, where it applies, the manually toggled state
    public final void onNetworkStateChanged(NetworkInfo.State networkState) {
        // Only CONNECTED, DISCONNECTED and UNKNOWN change anything. Other states such as
        // CONNECTING or SUSPENDED leave every flag as it is.
        switch(networkState) {

        // A connection ends any pending enable or disable and the delayed enable. Manual toggles
        // reset only if the user had manually enabled, so a manual disable survives a connect.
        case CONNECTED:
            // clear any pending actions
            setLocalDataDisabled(false);
            setLocalDataEnabled(false);
            setEnableDelayed(false);

            // clear any previous manual toggles
            if (this.mobileDataStore.isManuallyEnabled()) {
                setMobileDataManuallyDisabled(false);
                setMobileDataManuallyEnabled(false);
            }

            break;
        // Mirror of CONNECTED: it clears the delayed disable, and resets manual toggles only after
        // a manual disable.
        case DISCONNECTED:
            // clear any pending actions
            setLocalDataDisabled(false);
            setLocalDataEnabled(false);
            setDisableDelayed(false);

            // clear any previous manual toggles
            if (this.mobileDataStore.isManuallyDisabled()) {
                setMobileDataManuallyDisabled(false);
                setMobileDataManuallyEnabled(false);
            }
            break;

        // Clears every flag, both persisted and in memory.
        case UNKNOWN:
            // clear ALL states
            setMobileDataManuallyEnabled(false);
            setMobileDataManuallyDisabled(false);
            setLocalDataDisabled(false);
            setLocalDataEnabled(false);
            setEnableDelayed(false);
            setDisableDelayed(false);

        }
    }

    public final void setDisableDelayed(boolean mSettingDisableDelayed) {
        DebugLog.info(TAG, "setDisableDelayed(" + mSettingDisableDelayed + ")");
        this.disableDelayed = mSettingDisableDelayed;
    }

    public final void setEnableDelayed(boolean mSettingEnableDelayed) {
        DebugLog.info(TAG, "setEnableDelayed(" + mSettingEnableDelayed + ")");
        this.enableDelayed = mSettingEnableDelayed;
    }

    public final boolean isMobileDataConnected() {
        DebugLog.info(TAG, "isMobileDataConnected() state:" + getNetworkState());
        return getNetworkState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Only clearing the flag removes notification 110; setting it leaves notifications unchanged.
     */
    public final void setMobileDataManuallyDisabled(boolean disable) {
        DebugLog.verbose(TAG, "setMobileDataManuallyDisabled(" + disable + ")");
        this.mobileDataStore.setManuallyDisabled(disable);

        if (!disable) {
            this.notificationController.removeNotification(110);
        }
    }

    public final boolean isMobileDataDisconnecting() {
        return getNetworkState() == NetworkInfo.State.DISCONNECTING;
    }

    /**
     * Same pattern as setMobileDataManuallyDisabled, with notification 112.
     */
    public final void setMobileDataManuallyEnabled(boolean enable) {
        DebugLog.verbose(TAG, "setMobileDataManuallyEnabled(" + enable + ")");
        this.mobileDataStore.setManuallyEnabled(enable);

        if (!enable) {
            this.notificationController.removeNotification(112);
        }
    }

    /**
     * Pending flags record a requested enable or disable that no network state change has
     * confirmed yet.
     */
    protected final void setLocalDataDisabled(boolean disable) {
        this.mobileDataStore.setDisabledPending(disable);
    }

    protected final void setLocalDataEnabled(boolean enable) {
        this.mobileDataStore.setEnabledPending(enable);
    }

    /**
     * Despite the name, this returns the pending-enable flag, not the manual toggle that
     * isManuallyEnabled returns.
     */
    public final boolean isManuallyEnabledState() {
        return this.mobileDataStore.isEnabledPending();
    }

    public final boolean isManuallyDisabledState() {
        return this.mobileDataStore.isDisabledPending();
    }

    public final boolean isDisableDelayed() {
        return this.disableDelayed;
    }

    public final boolean isEnableDelayed() {
        return this.enableDelayed;
    }

    public final boolean isManuallyDisabled() {
        return this.mobileDataStore.isManuallyDisabled();
    }

    public final boolean isManuallyEnabled() {
        return this.mobileDataStore.isManuallyEnabled();
    }

    /**
     * @return true if the user has manually disabled or enabled mobile data
     */
    public final boolean isManuallyToggled() {
        return this.mobileDataStore.isManuallyDisabled() || this.mobileDataStore.isManuallyEnabled();
    }

    public final boolean isMobileDataDisconnected() {
        return getNetworkState() == NetworkInfo.State.DISCONNECTED;
    }
    
    /**
     * Falls back to UNKNOWN when there is no ConnectivityManager, no mobile NetworkInfo, or the
     * call throws. In those cases the connected, disconnected and disconnecting checks all return
     * false.
     */
    protected final NetworkInfo.State getNetworkState() {
        
        NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
        
        try {
            if (this.connectivityManager != null) {
                
                final NetworkInfo info = this.connectivityManager.getNetworkInfo(
                        ConnectivityManager.TYPE_MOBILE);

                if (info != null) {
                    state = info.getState();
                }
            }

        } catch (Exception ex) {
            DebugLog.verbose(TAG, "Exception: " + ex.getMessage());
        }
        
        return state;
    }

    /**
     * Clears the whole store, the same call the constructor makes; the in-memory delay flags are
     * left alone.
     */
    public final void refreshState() {
        this.mobileDataStore.clearStore();
    }

    @Override
    public String toString() {
        return "state = " + getNetworkState();
    }
}
