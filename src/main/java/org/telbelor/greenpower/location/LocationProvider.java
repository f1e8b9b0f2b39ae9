package org.telbelor.greenpower.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

/**
 * Provides the location of the phone.
 */
public interface LocationProvider
{
    /**
     * Start the position polling
     */
    void startRefresh();

    /**
     * Handle a location update delivered by the given intent.
     * @param intent The intent of the location update.
     */
    void onLocationUpdated(Intent intent);

    /**
     * test if GooglePlay server is available. return false + error dialog if not.
     * @param activity The activity showing the error dialog.
     * @return true or false
     */
    boolean checkGooglePlayWithDialog(Activity activity);

    /**
     * get the last known location.
     * @return the location set
     */
    Location getLastLocation();

    /**
     * run location providers onDestroy
     */
    void destroy();

    /**
     * check if refresh is running.
     * @return true/false
     */
    boolean isRefreshing();

    /**
     * Stop the position polling.
     */
    void stopRefresh();

    /**
     * test if GooglePlay server is available
     * @return true or false
     */
    boolean isGooglePlayAvailable();

    /**
     * test if location is switched on
     * @param context The Context to reach the location service.
     * @return true or false
     */
    boolean isEnabled(Context context);

    /**
     * check if the last location comes from the location provider, which labels distances instead
     * of the fix's age.
     * @return true/false
     */
    boolean hasProviderLabel();
}
