/*
 * Switches mobile data through ConnectivityManager's hidden getMobileDataEnabled and
 * setMobileDataEnabled methods, reached by reflection, and keeps the local flags and
 * delayed-disable state of BaseMobileDataAdapter alongside. A switch request goes through
 * onDataSwitchChanged, then enableMobileData or disableMobileData, then setInternalMobileData,
 * which first reads the current state through getInternalMobileData. Every reflective failure is
 * caught and logged, so the public calls do not throw on it. A failed read shows up as null, which
 * makes both state queries return false. Construction also asks ApnAdapter to clean up APN
 * entries.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Method;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;

/**
 * WARNING: this implementation is not public SDK API
 */
public final class GingerbreadMobileDataAdapter extends BaseMobileDataAdapter implements MobileDataAdapter {

    // ------------------------------------------------------
    // Members
    // ------------------------------------------------------

    protected String logTag = getClass().getSimpleName();

    // ------------------------------------------------------
    // Construction
    // ------------------------------------------------------

    public GingerbreadMobileDataAdapter(Context context) {
        // The base constructor supplies connectivityManager, which every reflective call in this
        // class uses.
        super(context);
        DebugLog.info(logTag, "MobileDataAdapterInternalAPINew");

        // ApnAdapter failures are only logged, so constructing the adapter never fails because of
        // APN cleanup.
        try {
        ApnAdapter apnAdapter = new ApnAdapter(context);
        apnAdapter.cleanupApn();
        }
        catch (Exception e) {
            DebugLog.warn(logTag, "cleanupAPN exception:"+e.getMessage());
        }
    }

    // ------------------------------------------------------
    // Public methods
    // ------------------------------------------------------

    @Override
    public final void onDataSwitchChanged(AppSettings.ExitAction dataSwitch) {
        // ON enables only when data is not already reported enabled. OFF always disables. Any
        // other value changes nothing, but the state is still refreshed below.
        if (AppSettings.ExitAction.ON.equals(dataSwitch)) {
        	if (!isMobileDataEnabled()) {
                enableMobileData();
            }
        } else if (AppSettings.ExitAction.OFF.equals(dataSwitch)) {
        	disableMobileData();
        }
        // The refresh runs on every path, including for a null switch value, since neither equals
        // check matches null.
        super.refreshState();
    }

    @Override
    public final boolean isMobileDataEnabled() {
        // An unknown state (null from a failed reflective read) counts as not enabled, so this
        // method and isMobileDataDisabled can both return false at once.
        return Boolean.TRUE.equals(getInternalMobileData());
    }

    @Override
    public final boolean isMobileDataDisabled() {
        // Only an explicit false counts as disabled.
        return Boolean.FALSE.equals(getInternalMobileData());
    }

    @Override
    public final void enableMobileData() {
        DebugLog.info(logTag, "enableMobileData()");
        // Any pending delayed disable is cancelled before enabling, even when data is already on.
        setDisableDelayed(false);
        if (!isMobileDataEnabled()) {
            // The local flag is set before the system call, so it stays set even when reflection
            // fails.
            setLocalDataEnabled(true);
            try {
                DebugLog.verbose(logTag, "enableMobileData()");
                setInternalMobileData(true);
            } catch (Exception e) {
                DebugLog.errorWithException(logTag, "Exception in enableMobileData: ", e);
                DebugLog.errorWithException(logTag,  "Exception: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public final void disableMobileData() {
        DebugLog.info(logTag, "disableMobileData()");
        // Unlike enable, this does not check the state first. setInternalMobileData skips the
        // write itself when data already reads as off.
        setDisableDelayed(false);
        // The local flag is set before the system call and stays set even if that call fails.
        setLocalDataDisabled(true);
        try {
            DebugLog.verbose(logTag, "disableMobileData()");
            setInternalMobileData(false);
        } catch (Exception e) {
            DebugLog.errorWithException(logTag, "Exception in disableMobileData: ", e);
            DebugLog.errorWithException(logTag, "Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public final boolean isApnSupported() {
        boolean result = false;
        try {
            // Supported only when a mobile NetworkInfo exists. Any exception also counts as
            // unsupported.
            if (connectivityManager != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
                result = true;
        } catch (Exception e) {
            DebugLog.verbose(logTag, "Exception: " + e.getMessage());
        }
        DebugLog.verbose(logTag, "isMobileDataSupported: " + result);
        return result;
    }

    // ------------------------------------------------------
    // Private methods
    // ------------------------------------------------------

   private void setInternalMobileData(boolean enabled) {
        DebugLog.verbose(logTag, "setInternalMobileData(" + enabled + ")");
        Method methodSetMobileDataEnabled = null;
        Boolean actualState = null;
        try {
            // Declared methods are looked up on the runtime class. getDeclaredMethod does not
            // search superclasses, so a method declared only in a parent class is not found.
            Class<?> conmanClass = Class.forName(connectivityManager.getClass().getName());
            actualState = getInternalMobileData();
            // The write is skipped when the current state is unknown or already matches, so a
            // failed read never triggers a write.
            if (actualState != null && actualState.booleanValue() != enabled) {
                // The setter is looked up only when a write is needed. Example: current true and
                // requested true does nothing, while current false and requested true invokes the
                // setter with true.
                methodSetMobileDataEnabled = conmanClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                DebugLog.verbose(logTag, "methodSetMobileDataEnabled=" + methodSetMobileDataEnabled);
                if (methodSetMobileDataEnabled != null) {
                    // Needed so a non-public declared method can be invoked.
                    methodSetMobileDataEnabled.setAccessible(true);
                    DebugLog.verbose(logTag, "invoking setMobileDataEnabled begin");
                    // An exception thrown inside the invoked method arrives wrapped and is caught
                    // below with every other failure.
                    methodSetMobileDataEnabled.invoke(connectivityManager, enabled);
                    DebugLog.verbose(logTag, "invoking setMobileDataEnabled end");
                }
            }
        } catch (Exception e) {
            DebugLog.errorWithException(logTag, "Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null on any failure, including when the method does not exist. Callers must treat
     * null as "unknown".
     */
    private Boolean getInternalMobileData() {
        // Stays null unless the invoke completes, so every failure path returns null.
        Boolean result = null;
        try {
            Class<?> conmanClass = Class.forName(connectivityManager.getClass().getName());
            Method methodGetMobileDataEnabled = conmanClass.getDeclaredMethod("getMobileDataEnabled");
            if (methodGetMobileDataEnabled != null) {
                methodGetMobileDataEnabled.setAccessible(true);
                // A return value that isn't a Boolean fails the cast, lands in the catch and
                // leaves the result null.
                result = (Boolean) methodGetMobileDataEnabled.invoke(connectivityManager);
            }
        } catch (Exception e) {
            DebugLog.errorWithException(logTag, "getInternalMobileData() exception: " + e.getMessage(), e);
        }
        DebugLog.verbose(logTag, "getInternalMobileData returns: " + result);
        return result;
    }

}
