/*
 * Wraps WifiManager and ConnectivityManager to switch Wi-Fi on and off, to report radio, hotspot,
 * tethering and connection state, and to keep a small persisted record in a WifiStore. enableWifi
 * and disableWifi record a pending action before asking the system to change state.
 * onWifiStateChanged clears that action once the radio settles in ENABLED, DISABLED or UNKNOWN.
 * The manually-enabled and manually-disabled flags live in the same store: both switch methods
 * reset them, and onWifiStateChanged resets them when the radio lands opposite to the recorded
 * manual choice. onDestroy applies the exit action and then clears the store.
 */
package org.telbelor.greenpower;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.telbelor.greenpower.storage.WifiStore;

public final class WifiController {

    /**
     * Persisted by name through WifiStore. getPendingAction maps any missing or unrecognised
     * stored name back to NONE.
     */
    public enum PendingAction {
        ENABLED_PENDING, DISABLED_PENDING, NONE
    }

    /**
     * Returned by getWifiApState when the hidden getWifiApState call fails, and logged as UNKNOWN
     * there.
     */
    private static int apStateUnknown = -1;
    /**
     * These defaults apply when the constructor cannot read the hidden WIFI_AP_STATE_* constants.
     * The fields are static, so each constructor run overwrites them for every instance.
     */
    private static int apStateEnabling = 2;
    private static int apStateEnabled = 3;

    private String logTag = getClass().getSimpleName();
    /**
     * Used only to log hotspot states. A state outside 0 to 4 throws on indexing, and
     * getWifiApState then logs the raw number instead.
     */
    private final String[] stateNames = new String[]{"DISABLING", "DISABLED", "ENABLING", "ENABLED", "FAILED"};

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private ContentResolver contentResolver;
    private WifiStore pendingStore;
    /**
     * Only stored and returned; no method of this class consults it.
     */
    private boolean enableDelayed;

    public WifiController(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        contentResolver = context.getApplicationContext().getContentResolver();
        pendingStore = new WifiStore(context);

        // If this fails, connectivityManager stays null. isUsbTetheringEnabled then fails inside
        // its own try and reports false.
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            DebugLog.error(logTag, "Exception retrieving ConnectivityManager: " + e.getMessage());
        }

        // Hidden hotspot state constants are read by reflection
        try {
            // ENABLED is read before ENABLING, so if only the ENABLING lookup fails, the real
            // ENABLED value is kept and ENABLING keeps its default of 2.
            final Class<?> wifi_manager_class = Class
                    .forName("android.net.wifi.WifiManager");
            final Field wifi_ap_enabledField = wifi_manager_class
                    .getField("WIFI_AP_STATE_ENABLED");
            apStateEnabled = wifi_ap_enabledField.getInt(null);
            final Field wifi_ap_enablingField = wifi_manager_class
                    .getField("WIFI_AP_STATE_ENABLING");
            apStateEnabling = wifi_ap_enablingField.getInt(null);
        } catch (final Exception ex) {
            DebugLog.error(logTag, "Exception: " + ex.getMessage());
        }
        DebugLog.verbose(logTag, "WIFI_AP_STATE_ENABLED: " + apStateEnabled + ", WIFI_AP_STATE_ENABLING: " + apStateEnabling);
    }

    public final boolean isEnableDelayedSet() {
        return enableDelayed;
    }

    public final void setEnableDelayed(boolean _enableDelayed) {
        DebugLog.info(logTag, "setEnableDelayed(" + _enableDelayed + ")");
        this.enableDelayed = _enableDelayed;
    }

    public final boolean isWifiEnabled() {
        // Reports false rather than throwing when the system service was unavailable.
        return wifiManager != null ? wifiManager.isWifiEnabled() : false;
    }

    /**
     * Unrecognised states fall back to the decimal number, so a state of 7 yields "7".
     */
    public static String stateToString(int state) {
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            case WifiManager.WIFI_STATE_UNKNOWN:
                return "WIFI_STATE_UNKNOWN";
            default:
                return String.valueOf(state);
        }
    }

    public final String getWifiStateName() {
        return stateToString(wifiManager.getWifiState());
    }

    /**
     * Null, empty or unparsable stored values all yield NONE, because the IllegalArgumentException
     * from valueOf is swallowed. For example, a stored "ENABLED" is not an enum name and gives
     * NONE.
     */
    private PendingAction getPendingAction() {
        final String value = pendingStore.getPendingAction();
        PendingAction pendingAction = PendingAction.NONE;
        try {
            if (value != null && !"".equals(value)) {
                pendingAction = PendingAction.valueOf(value);
            }
        } catch (Exception ignored) {}
        DebugLog.verbose(logTag, "getPendingAction: " + pendingAction);
        return pendingAction;
    }

    private void setWifiPendingAction(PendingAction action) {
        DebugLog.verbose(logTag, "setWifiPendingAction(" + action + ")");
        pendingStore.setPendingAction(action.toString());
    }

    public final boolean enableWifi() {
        boolean success = false;
        // The manual flags are cleared first, even when the enable request is skipped below.
        pendingStore.setManuallyEnabled(false);
        pendingStore.setManuallyDisabled(false);
        DebugLog.verbose(logTag, "enableWifi begins. isWifiEnabling=" + isWifiEnabling() + ", isWifiDisabling=" + isWifiDisabling());
        if (wifiManager != null) {
            // Skipped when the radio is already on or coming on; success then stays false and the
            // pending action is left untouched.
            if (!isWifiEnabled() && !isWifiEnabling()) {
                // The pending action is stored before the request, so onWifiStateChanged can clear
                // it when the ENABLED state arrives.
                setWifiPendingAction(PendingAction.ENABLED_PENDING);
                // Pre-set so that an exception from setWifiEnabled still reports true.
                success = true;
                try {
                    success = wifiManager.setWifiEnabled(true);
                    DebugLog.verbose(logTag, "Wifi enabling success=" + success);
                } catch (Exception e) {
                    DebugLog.warn(logTag, "Exception turning on WiFi: " + e);
                }
            } else {
                DebugLog.verbose(logTag, "Wifi enabling skipped");
            }
        } else {
            // With no WifiManager, the call counts as successful.
            success = true;
        }
        DebugLog.verbose(logTag, "enableWifi ends");
        return success;
    }

    public final boolean disableWifi() {
        DebugLog.verbose(logTag, "disableWifi begins. isWifiStateEnabling=" + isWifiEnabling() + ", isWifiStateDisabling=" + isWifiDisabling());
        pendingStore.setManuallyEnabled(false);
        pendingStore.setManuallyDisabled(false);
        // Stays true when there is no WifiManager, and also when setWifiEnabled throws.
        boolean success = true;
        if (wifiManager != null) {
            if (isWifiEnabledOrEnabling()) {
                setWifiPendingAction(PendingAction.DISABLED_PENDING);
                try {
                    success = wifiManager.setWifiEnabled(false);
                } catch (Exception e) {
                    DebugLog.warn(logTag, "Exception turning off WiFi: " + e);
                }
                DebugLog.verbose(logTag, "Wifi disabling success=" + success);
            } else {
                // A radio that is already off or turning off makes the call report false.
                success = false;
                DebugLog.verbose(logTag, "Wifi disabling skipped");
            }
        }
        DebugLog.verbose(logTag, "disableWifi ends");
        return success;
    }

    public final boolean isWifiEnabledOrEnabling() {
        final int wifiState = wifiManager.getWifiState();
        return (WifiManager.WIFI_STATE_ENABLED == wifiState || WifiManager.WIFI_STATE_ENABLING == wifiState);
    }

    public final boolean isWifiEnabling() {
        return wifiManager != null && WifiManager.WIFI_STATE_ENABLING == wifiManager.getWifiState();
    }

    public final boolean isWifiDisabling() {
        return wifiManager != null && WifiManager.WIFI_STATE_DISABLING == wifiManager.getWifiState();
    }

    public final boolean isEnablePending() {
        return PendingAction.ENABLED_PENDING == getPendingAction();
    }

    public final boolean isDisablePending() {
        return PendingAction.DISABLED_PENDING == getPendingAction();
    }

    public final boolean isManuallyDisabled() {
        return pendingStore.isManuallyDisabled();
    }

    /**
     * True when either manual flag is set.
     */
    public final boolean isManuallyToggled() {
        return pendingStore.isManuallyEnabled() || pendingStore.isManuallyDisabled();
    }

    public final void setWifiManuallyDisabled(boolean manuallyDisabled) {
        DebugLog.info(logTag, "setWifiManuallyDisabled(" + manuallyDisabled + ")");
        pendingStore.setManuallyDisabled(manuallyDisabled);
    }

    public final void setWifiManuallyEnabled(boolean enabled) {
        DebugLog.info(logTag, "setWifiManuallyEnabled(" + enabled + ")");
        pendingStore.setManuallyEnabled(enabled);
    }

    public final boolean isManuallyEnabled() {
        return pendingStore.isManuallyEnabled();
    }

    /**
     * Calls the hidden getWifiApState by reflection and returns apStateUnknown (-1) on any
     * failure. The second try only guards the log line against an out-of-range stateNames index.
     */
    private int getWifiApState() {
        int wifiApState = WifiController.apStateUnknown;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            wifiApState = (Integer) method.invoke(wifiManager);
        } catch (Exception e) {
            DebugLog.errorWithException(logTag, "Exception: " + e.getMessage(), e);
        }
        try {
            DebugLog.verbose(logTag, "getWifiAPState ends state= " + (wifiApState == -1 ? "UNKNOWN" : stateNames[wifiApState]));
        } catch (Exception e) {
            DebugLog.verbose(logTag, "getWifiAPState ends state= " + wifiApState);
        }
        return wifiApState;
    }

    public final boolean isHotSpotActive() {
        boolean hotSpotIsEnabled = false;
        DebugLog.verbose(logTag, "isHotSpotActive begins");
        try {
            int state = getWifiApState();
            // Enabling counts as active, so a hotspot that is still starting already reports true.
            // A result of -1 from a failure matches neither constant and gives false.
            hotSpotIsEnabled = (state == WifiController.apStateEnabled || state == WifiController.apStateEnabling);
        } catch (Exception e) {
            DebugLog.error(logTag, "isHotSpotActive: " + e.getMessage());
        }
        DebugLog.verbose(logTag, "isHotSpotActive ends: " + hotSpotIsEnabled);
        return hotSpotIsEnabled;
    }

    public final WifiInfo getConnectionInfo() {
        WifiInfo wifiInfo = null;
        try {
            // Returns null when the call throws.
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception ignored) {}
        return wifiInfo;
    }

    public final boolean isWifiConnected() {
        boolean wifiConnected = false;
        boolean wifiEnabled = isWifiEnabled();
        DebugLog.verbose(logTag, "isWifiConnected enabled: " + wifiEnabled);
        // Connected means Wi-Fi is enabled and the supplicant has reached COMPLETED. Any earlier
        // handshake state, or a null WifiInfo, gives false.
        if (wifiEnabled && wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                SupplicantState state = wifiInfo.getSupplicantState();
                wifiConnected = (state == SupplicantState.COMPLETED);
                DebugLog.verbose(logTag, "isWifiConnected supplicantState: " + state);
            }
        }
        DebugLog.verbose(logTag, "isWifiConnected returns " + wifiConnected);
        return wifiConnected;
    }

    public final boolean isUsbTetheringEnabled() {
        Boolean usbTettheringIsEnabled = false;
        try {
            // Asks by reflection for all tethered interfaces. The result is true whenever the
            // first entry exists and is non-null, whatever interface it names. Any failure,
            // including a null connectivityManager, gives false.
            Method method = connectivityManager.getClass().getMethod("getTetheredIfaces");
            String[] result = (String[]) method.invoke(connectivityManager);
            usbTettheringIsEnabled = (result != null && result.length > 0 && result[0] != null);
        } catch (Exception e) {
            DebugLog.warnWithException(logTag, "Exception: " + e.getMessage(), e);
        }
        DebugLog.verbose(logTag, "isUSBTetheringEnabled: " + usbTettheringIsEnabled);
        return usbTettheringIsEnabled;
    }

    public final void onWifiStateChanged(int wifiState) {
        // Clears the pending action once the radio settles, and leaves it alone during the
        // ENABLING and DISABLING transitions. Values outside the five cases change nothing.
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                setWifiPendingAction(PendingAction.NONE);
                // Wi-Fi came on although the user had turned it off manually, so both manual flags
                // are dropped.
                if (pendingStore.isManuallyDisabled()) {
                    pendingStore.setManuallyDisabled(false);
                    pendingStore.setManuallyEnabled(false);
                }
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                break;

            case WifiManager.WIFI_STATE_DISABLED:
                setWifiPendingAction(PendingAction.NONE);
                // The mirror case: Wi-Fi went off despite a manual enable, so both manual flags
                // are dropped.
                if (pendingStore.isManuallyEnabled()) {
                    pendingStore.setManuallyDisabled(false);
                    pendingStore.setManuallyEnabled(false);
                }
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                break;
            // An unknown state resets the pending action and both manual flags unconditionally.
            case WifiManager.WIFI_STATE_UNKNOWN:
                setWifiPendingAction(PendingAction.NONE);
                pendingStore.setManuallyEnabled(false);
                pendingStore.setManuallyDisabled(false);
        }
    }

    public final void onDestroy(AppSettings.ExitAction exitAction) {
        DebugLog.verbose(logTag, "onDestroy begins");
        // Any exit action other than ON or OFF leaves the radio as it is.
        if (AppSettings.ExitAction.ON .equals(exitAction)) {
            if (!isWifiEnabled()) {
                enableWifi();
            }
        } else if (AppSettings.ExitAction.OFF.equals(exitAction)) {
            if (isWifiEnabled()) {
                disableWifi();
            }
        }
        // Runs last, after enableWifi or disableWifi have written their pending action and manual
        // flags to the store.
        pendingStore.clearStore();
        DebugLog.verbose(logTag, "onDestroy ends");
    }
}
