package org.telbelor.greenpower.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.alarms.AlarmScheduler;
import org.telbelor.greenpower.debug.DiagnosticsReport;

/**
 * The central helper class to manage all location related operations.
 */
public final class GoogleLocationProvider implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationProvider
{
    /** Android application Context */
    private Context context;

    /** Android system location manager. */
    private LocationManager locationManager;

    /** The Location object retrieved from the Google location client. */
    private Location lastLocation;

    /** Tag used for logging. */
    private String logTag = this.getClass().getSimpleName();

    /** Indicate if a refresh is scheduled. */
    private boolean refreshing;

    private AlarmScheduler alarmScheduler;

    /** the system time (in ms) of the last location refresh. */
    private long lastRefreshTime;

    /** Counter for old API callbacks called. **/
    private int oldApiUpdateCount;

    /** Counter for new API callbacks called. **/
    private int newApiUpdateCount;

    /**
     * Set in onConnected and cleared in stopRefresh.
     */
    private PendingIntent newApiIntent;

    /**
     * Set in startRefresh and cleared in stopRefresh.
     */
    private PendingIntent oldApiIntent;

    /** LocationClient for the new location API. */
    private LocationClient locationClient;

    /** The singleton instance of this location provider class. */
    private static LocationProvider instance;

    /**
     * Creates a new instance of the GoogleLocationProvider object.
     * Initialise and start refreshing position.
     * @param context The application Context.
     */
    private GoogleLocationProvider(Context context)
    {
        super();

        this.context = context;
        // Connecting is deferred to startRefresh; this object receives the connection callbacks.
        this.locationClient = new LocationClient(this.context, this, this);
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.alarmScheduler = AlarmScheduler.getInstance(context);

        // Construction starts a refresh at once. lastRefreshTime is still 0, so the one-minute
        // guard passes.
        startRefresh();
    }

    /**
     * Create an instance of the GoogleLocationProvider object if one doesn't already exist.
     * @param context The application Context.
     * @return The instance of the GoogleLocationProvider object if one exists.
     */
    protected static LocationProvider getInstance(Context context)
    {
        if (instance == null)
        {
            try
            {
                // If construction throws, instance stays null and null is returned; the next call
                // tries again.
                instance = new GoogleLocationProvider(context.getApplicationContext());
            }
            catch (Exception e)
            {
                DebugLog.warnWithException("location", "LocationAdapter getInstance exception:" + e.getMessage(), e);
            }
        }

        return instance;
    }

    /**
     * Start the refresh of the location with both the new and the old
     * location API, unless a refresh is pending or the last one started
     * less than a minute ago. An alarm is set to expire the updates
     * after 20 seconds.
     */
    @Override
    public void startRefresh()
    {
        DebugLog.info(logTag, "startRefreshLocation()");
        long elapsedTime = System.currentTimeMillis() - lastRefreshTime;
        // A pending refresh, or a start within 60 s of the last one, is skipped. stopRefresh does
        // not reset lastRefreshTime, so the minute counts from the last start.
        if ( (!refreshing) && (elapsedTime > 60 * 1000))
        {
            // Don't get location updates if one is allready running.

            try //GoogleLocationProvider
            {
                // connect is asynchronous; the new-API updates are requested later in onConnected.
                if (locationClient != null && !locationClient.isConnected())
                {
                    DebugLog.verbose(logTag, "calling connect");
                    locationClient.connect();
                    DebugLog.verbose(logTag, "connect called");
                }
                else
                {
                    DebugLog.debug(logTag, "allready connected, discarded");
                }
            }
            catch (Exception e)
            {
                DebugLog.warnWithException(logTag, "startRefreshLocation exception with new API:" + e.getMessage(), e);
            }

            try
            {
                // The same request code is used as for the new-API intent; the different action
                // keeps the two PendingIntents apart.
                oldApiIntent = PendingIntent.getService(
                        context,
                        0,
                        new Intent(context, GreenPowerService.class).setAction("ACTION_LOCATION_UPDATED_OLD_API"),
                        0
                        );

                // Network provider updates every 5 s
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        5000,
                        0,
                        oldApiIntent);
            }
            catch (Exception e)
            {
                DebugLog.warnWithException(logTag, "startRefreshLocation exception with old API:" + e.getMessage(), e);
            }

            // This is set even if both API requests threw, so the expiry alarm and stopRefresh
            // still apply.
            refreshing = true;
            newApiUpdateCount = 0;
            oldApiUpdateCount = 0;

            lastRefreshTime = System.currentTimeMillis();

            // set up 20 seconds timeout for updated locations
            long timeout = System.currentTimeMillis() + 20 * 1000;
            // The expiry alarm stops the refresh when fewer than two updates from either API
            // arrive within 20 s.
            alarmScheduler.setAlarm(timeout, AlarmScheduler.AlarmType.ALARM_LOCATION_UPDATE_EXPIRED, "ACTION_ALARM_LOCATION_UPDATE_EXPIRED");
            if (DebugLog.isEnabled())
            {
                DebugLog.info(logTag, "setAlarmLocationUpdateExpired(): " + DiagnosticsReport.formatTimestamp(timeout));
            }
        }
        else
        {
            DebugLog.debug(logTag, "discarded pending=" + refreshing + ", elapsedTime=" + elapsedTime);
        }
    }

    /**
     * Count the location updates of each API and stop the refresh after
     * two updates from either of them.
     * @param intent The intent of the location update.
     */
    public void onLocationUpdated(Intent intent)
    {
        // Any action other than the old-API one is counted as a new-API update.
        if ("ACTION_LOCATION_UPDATED_OLD_API".equals(intent.getAction()))
        {
            oldApiUpdateCount++;
        }
        else
        {
            newApiUpdateCount++;
        }
        DebugLog.info(logTag, "onLocationUpdated() API=" + intent.getAction() + ", old=" + oldApiUpdateCount + ", new=" + newApiUpdateCount);

        // limit refreshes
        if (newApiUpdateCount >= 2 || oldApiUpdateCount >= 2)
        {
            DebugLog.debug(logTag, "max refresh count, stopping refresh");
            // Two updates from either API stop both APIs.
            stopRefresh();
        }
    }

    /**
     * test if GooglePlay server is available, show an error dialog if not.
     * @param activity The activity showing the error dialog.
     * @return true or false
     */
    public boolean checkGooglePlayWithDialog(Activity activity)
    {
        // The result starts true, so an exception during the check reports Play services as
        // available.
        boolean result = true;

        try
        {
            int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            result = (googlePlayStatus == ConnectionResult.SUCCESS);

            DebugLog.debug(logTag, "checkGooglePlay: " + result + " code = " + googlePlayStatus);

            if (!result)
            {
                // 9000 is the request code the error dialog passes back with the activity result.
                GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, activity, 9000).show();
            }
        }
        catch(Exception e)
        {
            DebugLog.warn(logTag, "checkGooglePlay exception: " + e.getMessage());
        }

        return result;
    }

    /**
     * get the last known location.
     * @return the location set
     */
    public Location getLastLocation()
    {
        Location location = null;

        try
        {
            if (locationClient != null && locationClient.isConnected())
            {
                // The fix is kept in lastLocation, so the last value seen stays usable after a
                // disconnect.
                lastLocation = locationClient.getLastLocation();
            }
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // use the new API location unless the old API location is more than 5 minutes newer
            // (or there is no old API location)
            if (lastLocation != null && (location == null || location.getTime() - lastLocation.getTime() < 1000*60*5))
            {
                DebugLog.verbose(logTag, "use location provided by NEW API");

                // Example: an old-API fix at t=600000 and a new-API fix at t=400000 differ by
                // 200000 < 300000, so the new one is used. A new-API fix that is newer is always
                // used.
                location = lastLocation;
            }
            else
            {
                DebugLog.verbose(logTag, "use location provided by OLD API");
            }
        }
        catch (Exception e)
        {
            // Any failure while reading either source yields null.
            location = null;
        }

        DebugLog.debug(logTag, "getLastLocation returns " + location);

        return location;
    }

    /**
     * run location providers onDestroy
     */
    public void destroy()
    {
        DebugLog.info(logTag, "onDestroy()");

        // stop before the context is released, the stop broadcast needs it
        stopRefresh();

        context = null;
        // The next getInstance builds a fresh provider, which starts a refresh immediately.
        instance = null;
    }

    /**
     * check if refresh is running.
     * @return true/false
     */
    public boolean isRefreshing()
    {
        return refreshing;
    }

    /**
     * Stop the location refresh.
     */
    public void stopRefresh()
    {
        DebugLog.info(logTag, "stopRefreshLocation()");

        // A second call does nothing, so both the expiry alarm and the update limit can call this.
        if (refreshing)
        {
            try
            {
                // Each removal has its own try, so a failure with one API does not skip the other.
                locationClient.removeLocationUpdates(newApiIntent);

                newApiIntent = null;
            }
            catch (Exception e)
            {
                DebugLog.warn(logTag, "stopRefreshLocation exception: " + e.getMessage());
            }

            try
            {
                locationManager.removeUpdates(oldApiIntent);

                oldApiIntent = null;
            }
            catch (Exception e)
            {
                DebugLog.warn(logTag, "stopRefreshLocation exception: " + e.getMessage());
            }

            // Cleared before the disconnect, so a failed disconnect cannot leave the provider
            // marked as refreshing.
            refreshing = false;
            newApiUpdateCount = 0;
            oldApiUpdateCount = 0;

            try
            {
                // Read before the disconnect, while the client can still answer; failures are
                // ignored.
                lastLocation = locationClient.getLastLocation();
            }
            catch (Exception e) { }

            try
            {
                locationClient.disconnect();
            }
            catch (Exception e)
            {
                DebugLog.warn(logTag, "stopRefreshLocation disconnect exception: " + e.getMessage());
            }

            try
            {
                alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_LOCATION_UPDATE_EXPIRED);
            }
            catch (Exception e) { }

            // The broadcast is sent only when a running refresh actually stops.
            context.sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_UPDATE_LOCATION_WIFI_SCREEN"));
        }
    }

    /**
     * test if GooglePlay server is available
     * @return true or false
     */
    public boolean isGooglePlayAvailable()
    {
        // As in checkGooglePlayWithDialog, an exception leaves the result at true.
        boolean result = true;

        try
        {
            int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            result = (googlePlayStatus == ConnectionResult.SUCCESS);

            DebugLog.debug(logTag, "checkGooglePlay: " + result + " code = " + googlePlayStatus);
        }
        catch(Exception e)
        {
            DebugLog.warn(logTag, "checkGooglePlay exception: " + e.getMessage());
        }

        return result;
    }

    /**
     * Called by Location Services when the request to connect the
     * client finishes successfully. Stores the last location and
     * requests periodic updates.
     */
    @Override
    public void onConnected(Bundle dataBundle)
    {
        DebugLog.verbose(logTag, "onConnected()");

        try
        {
            // Read at once, so a cached fix is available before the first update arrives.
            lastLocation = locationClient.getLastLocation();

            DebugLog.verbose(logTag, "calling requestLocationUpdates");

            // Balanced power, a 5 s interval and a 1 s fastest interval are used; two delivered
            // updates end the refresh.
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(5000)
                    .setFastestInterval(1000);

            newApiIntent = PendingIntent.getService(
                    context,
                    0,
                    new Intent(context, GreenPowerService.class).setAction("ACTION_LOCATION_UPDATED_NEW_API"),
                    0);

            locationClient.requestLocationUpdates(locationRequest, newApiIntent);
        }
        catch (Exception e)
        {
            DebugLog.warn(logTag, "refreshing location exception:" + e.getMessage());
        }
    }

    /**
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public void onDisconnected()
    {
        DebugLog.verbose(logTag, "onDisconnected()");
    }

    /*
     * Called by Location Services if the attempt to
     * Location Services fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        DebugLog.verbose(logTag, "onConnectionFailed()");
    }

    @Override
    public boolean isEnabled(Context context)
    {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public boolean hasProviderLabel()
    {
        return lastLocation != null;
    }
}
