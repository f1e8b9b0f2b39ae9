/*
 * Switches mobile data with root shell commands of the form "service call phone <code> [args]",
 * which call telephony binder methods by transaction number. The constructor looks up those
 * numbers once by reflection. On API 21, setDataEnabled takes an i32 flag, while API 22 and later
 * call enableDataConnectivity or disableDataConnectivity with no arguments. The state is read back
 * through getDataEnabled and parsed from the shell's parcel dump. Shell and reflection failures
 * are logged and swallowed.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.lang.reflect.Field;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.root.RootAdapter;

public final class LollipopMobileDataAdapter extends BaseMobileDataAdapter implements MobileDataAdapter {

    /**
     * Service name used in the shell command, taken from Context.TELEPHONY_SERVICE.
     */
    private final String SERVICE_NAME;

    private final String telephonyClassName;
    /**
     * Transaction codes found once in the constructor. A value of -1 means the lookup failed, and
     * that value still goes into the shell command as is.
     */
    private final int setDataEnabledCode;
    private final int getDataEnabledCode;
    private final int enableDataCode;
    private final int disableDataCode;
    /**
     * Chooses between setDataViaServiceCall51 and setDataViaServiceCall50 when enabling and
     * disabling.
     */
    private final boolean isApi22OrLater;


    public LollipopMobileDataAdapter(Context context) {
        super(context);
        DebugLog.info(this.TAG, "MobileDataAdapterInternalAPILollipop constructor");

        isApi22OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
        telephonyClassName = "com.android.internal.telephony.ITelephony";
        setDataEnabledCode = lookupServiceCode(telephonyClassName, "setDataEnabled");
        getDataEnabledCode = lookupServiceCode(telephonyClassName, "getDataEnabled");
        enableDataCode = lookupServiceCode(telephonyClassName, "enableDataConnectivity");
        disableDataCode = lookupServiceCode(telephonyClassName, "disableDataConnectivity");

        DebugLog.error(this.TAG, "mServiceCodeSetDataEnabled: " + setDataEnabledCode);
        DebugLog.error(this.TAG, "mServiceCodeGetDataEnabled: " + getDataEnabledCode);
        DebugLog.error(this.TAG, "mServiceCodeEnableDataConnectivity: " + enableDataCode);
        DebugLog.error(this.TAG, "mServiceCodeDisableDataConnectivity: " + disableDataCode);

        SERVICE_NAME = Context.TELEPHONY_SERVICE;
    }

    // looks up the binder transaction code of a service method by reflection, -1 if not found
    private int lookupServiceCode(String className, String serviceName) {

        int outCode = -1;
        try {

            // The AIDL-generated Stub is a nested class of the interface and declares a static int
            // TRANSACTION_<method> for each method, which the loops search for.
            final Class c = Class.forName(className);
            final Class[] nestedClasses = c.getDeclaredClasses();

            outloop:
            for (Class nestedClass : nestedClasses) {
                for (Field field : nestedClass.getDeclaredFields()) {
                    String fieldName = field.getName();

                    if (fieldName != null && fieldName.startsWith("TRANSACTION_") &&
                            fieldName.equals("TRANSACTION_" + serviceName)) {

                        field.setAccessible(true); // for private fields
                        // The field is static, so the object passed to getInt is ignored.
                        outCode = field.getInt(field);
                        // The labelled break leaves both loops at the first match.
                        break outloop;
                    }
                }
            }

        } catch (final Exception ex) {
            DebugLog.warnWithException(TAG, "getServiceMethodCode (" + serviceName + ") exception: " + ex.getMessage(), ex);
        }

        DebugLog.verbose(TAG, "getServiceMethodCode (" + serviceName + ") returns: " + outCode);
        return outCode;
    }

    /**
     * With a setDataEnabled code of 83, enabling runs "service call phone 83 i32 1" and disabling
     * sends "i32 0".
     */
    private void setDataViaServiceCall50(boolean isEnabled) {
        DebugLog.verbose(TAG, "setInternalMobileData_5_0(" + isEnabled + ")");

        final int i32 = isEnabled ? 1 : 0;
        try {
            RootAdapter.runAsRoot("service call " + SERVICE_NAME + " " + setDataEnabledCode + " i32 " + i32);

        } catch (Exception ex) {
            DebugLog.warnWithException(TAG, "Exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * Picks the transaction by direction and sends no arguments, e.g. "service call phone 90".
     */
    private void setDataViaServiceCall51(boolean isEnabled) {
        DebugLog.verbose(TAG, "setInternalMobileData_5_1(" + isEnabled + ")");

        try {
            final int code = isEnabled ? enableDataCode : disableDataCode;
            RootAdapter.runAsRoot("service call " + SERVICE_NAME + " " + code);

        } catch (Exception ex) {
            DebugLog.warnWithException(TAG, "Exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * True only for a reply parcel with no exception (status word 0) whose boolean word is 1, as
     * in "Result: Parcel(00000000 00000001   '........')". An error parcel, no output or an
     * exception gives false, never null, so isMobileDataDisabled is then true.
     */
    private Boolean getDataEnabledViaShell() {
        boolean retVal = false;
        try {
            String shellOutput = RootAdapter.runAsRoot("service call " + SERVICE_NAME + " " + getDataEnabledCode);
            if (shellOutput != null) {
                retVal = shellOutput.contains("Parcel(00000000 00000001");
            }

        } catch (Exception ex) {
            DebugLog.warnWithException(TAG, "Exception: " + ex.getMessage(), ex);
        }

        DebugLog.verbose(TAG, "getInternalMobileData returns: " + retVal);

        return retVal;
    }

    /**
     * ON enables only when the shell reports data off, while OFF disables without checking. Both
     * paths end by clearing the store.
     */
    @Override
    public final void onDataSwitchChanged(AppSettings.ExitAction exitAction) {
        if (AppSettings.ExitAction.ON.equals(exitAction)) {
            if (!isMobileDataEnabled()) {
                enableMobileData();
            }
        } else if (AppSettings.ExitAction.OFF.equals(exitAction)) {
            disableMobileData();
        }
        refreshState();
    }

    /**
     * Each call runs a root shell command, so enableMobileData pays one shell round trip for its
     * check.
     */
    @Override
    public final boolean isMobileDataEnabled() {
        return (Boolean.TRUE.equals(getDataEnabledViaShell()));
    }
    @Override
    public final boolean isMobileDataDisabled() {
        return (Boolean.FALSE.equals(getDataEnabledViaShell()));
    }

    /**
     * The delayed-disable flag is cleared first. If data is already on, nothing is sent; otherwise
     * the pending flag is set just before the shell call, and onNetworkStateChanged clears it
     * later.
     */
    @Override
    public final void enableMobileData() {

        setDisableDelayed(false);

        if (!isMobileDataEnabled()) {

            setLocalDataEnabled(true);

            try {
                if (isApi22OrLater) {
                    setDataViaServiceCall51(true);

                } else {
                    setDataViaServiceCall50(true);
                }

            } catch (Exception ex) {
                DebugLog.warnWithException(TAG, "Exception in enableMobileData: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Always sends the disable command, even when data is already off.
     */
    @Override
    public final void disableMobileData() {

        setDisableDelayed(false);

        setLocalDataDisabled(true);

        try {
            if (isApi22OrLater) {
                setDataViaServiceCall51(false);

            } else {
                setDataViaServiceCall50(false);
            }

        } catch (Exception ex) {
            DebugLog.warnWithException(TAG, "Exception in disableMobileData: " + ex.getMessage(), ex);
        }
    }

    /**
     * True whenever the system reports a mobile network at all. It does not check that the
     * transaction codes were found or that root works.
     */
    @Override
    public final boolean isApnSupported() {
        boolean retVal = false;
        try {
            if (connectivityManager != null && connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE) != null) {
                retVal = true;

            } else {
                retVal = false;
            }

        } catch (Exception ex) {
            DebugLog.warn(TAG, "Exception: " + ex.getMessage());
        }

        DebugLog.verbose(TAG, "isMobileDataSupported: " + retVal);
        return retVal;
    }
}
