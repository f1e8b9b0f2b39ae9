/*
 * Fetches the phone's ITelephony object by reflection through the system TelephonyManager.
 * getTelephony looks up the no-argument getITelephony method on the manager's runtime class,
 * invokes it, and returns the result or null when any step fails.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

import org.telbelor.greenpower.DebugLog;

public final class TelephonyProvider {

    // --------------------------------------------------------------------
    // Members
    // --------------------------------------------------------------------

    private TelephonyManager telephonyManager;
    /**
     * Tag for log output, taken from this class's simple name.
     */
    private String logTag = getClass().getSimpleName();

    // --------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------

    public final ITelephony getTelephony(Context context)
    {
        // Get the real ITelephony class which is going to be used
        ITelephony result = null;
        try
        {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Resolves the concrete runtime class of the manager; getDeclaredMethod searches only
            // that exact class, not its superclasses.
            Class<?> telMgrClass = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = telMgrClass.getDeclaredMethod("getITelephony");
            // Lifts Java access checks so the invocation works whatever the method's declared
            // visibility.
            methodGetITelephony.setAccessible(true);
            result = (ITelephony) (methodGetITelephony.invoke(telephonyManager));
        } catch (Exception e)
        {
            // Any failure (lookup, access, invocation or cast) is logged, and null is returned, so
            // callers must handle a null result.
            DebugLog.errorWithException(logTag, "Exception: " + e.getMessage(), e);
        }
        return result;
    }

}
