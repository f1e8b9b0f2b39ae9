/*
 * Reads and writes the app's settings, kept in two SharedPreferences stores. The default store
 * holds the user's choices and is the one that is exported, imported and cleared as a whole. A
 * private "internal" store holds bookkeeping such as EULA approval, the stored version code, popup
 * times and the known Wi-Fi locations. One lazily created instance caches the app lists, the Wi-Fi
 * locations and the day/night decision, and these caches are rebuilt only after clearAppLists,
 * clearIsDayCache, setKnownWifiLocations or reloadSettings. Day or night comes from comparing the
 * next night start with the next day start, both taken from a per-weekday or common "HH:MM,HH:MM"
 * schedule, and many getters pick a day or a night value from that result. Enum settings are
 * stored by name, and durations are stored as strings in minutes or seconds and returned in
 * milliseconds.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.location.WifiLocation;
import org.telbelor.greenpower.root.RootAdapter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Access to the application's preferences. Keeps cached copies of the app
 * lists, the known Wi-Fi locations and the day/night state.
 */
public final class AppSettings
{
    /**
     * The single shared instance, created by the first getInstance call; every caller works on the
     * same caches.
     */
    private static AppSettings instance;

    /**
     * Log tag, the simple class name, passed to every DebugLog call in this class.
     */
    private String tag = getClass().getSimpleName( );

    /**
     * Default preferences holding the user's settings; exportToXml, importFromXml and
     * clearAllSettings act on this store only.
     */
    private SharedPreferences prefs;

    /**
     * Private store named "internal" for EULA approval, version code, popup times, upgrade flag
     * and serialized Wi-Fi locations; clearAllSettings does not touch it.
     */
    private SharedPreferences internalPrefs;

    /**
     * null means not yet computed; see isDay and clearIsDayCache.
     */
    private Boolean dayCache = null;

    /**
     * Built lazily by getWhiteListedAppsLabels; null means it is rebuilt from the preferences on
     * the next read.
     */
    private ArrayList whiteListedApps;

    /**
     * Built lazily by getBlackListedAppsLabels; null means rebuild on the next read.
     */
    private ArrayList blackListedApps;

    /**
     * Built lazily by getGpsWhiteListedAppsLabels; null means rebuild on the next read.
     */
    private ArrayList gpsWhiteListedApps;

    /**
     * Deserialized by getKnownWifiLocations; reset to null by setKnownWifiLocations and
     * reloadSettings so it is read again.
     */
    private Map knownWifiLocations;

    /**
     * Obtained once here; the feature checks themselves go through the static
     * AppLicenseManager.isFeatureEnabled.
     */
    private AppLicenseManager configuration;

    private AppSettings( Context context )
    {
        prefs = PreferenceManager.getDefaultSharedPreferences( context );
        // MODE_PRIVATE keeps this file readable only by the app itself.
        internalPrefs = context.getSharedPreferences( "internal",
                Context.MODE_PRIVATE );
        configuration = AppLicenseManager.getInstance( context );
    }

    public static AppSettings getInstance( Context context )
    {
        // Only the first call creates the instance; the contexts passed to later calls are
        // ignored.
        if ( instance == null )
        {
            // The application context is stored instead of the caller's, so the long-lived
            // singleton does not keep an activity alive.
            instance = new AppSettings( context.getApplicationContext( ) );
        }
        return instance;
    }

    /**
     * Read by getAppsWhiteBlackPriority; its default is WHITELIST.
     */
    public enum ListPriority
    {
        WHITELIST, BLACKLIST
    }

    /**
     * getAccuracyMultiplierFactor turns these into 1.0, 1.5, 2 and 3.
     */
    public enum AccuracyMultiplier {
        X10, X15, X20, X30
    }

    /**
     * Read by getNightAudioMode, defaulting to NONE.
     */
    public enum AudioMode
    {
        NONE, SILENT, VIBRATE
    }

    /**
     * Used for both the day and the night brightness mode, each defaulting to SYSTEM.
     */
    public enum DisplayBrightnessMode
    {
        SYSTEM, AUTOMATIC, MANUAL
    }

    /**
     * Shared by the exit action and the pause action, which are stored under separate keys.
     */
    public enum ExitAction
    {
        ON, OFF, NONE
    }

    /**
     * UNDEFINED is what the reader returns for a missing or unknown value; initWifiScreenOffPolicy
     * replaces it with a concrete policy.
     */
    public enum WifiScreenOffPolicy
    {
        ON, OFF, SCHEDULED, UNDEFINED;
    }

    /**
     * Used for both the Wi-Fi and the mobile data manual policy, each defaulting to KEEP_MANAGE.
     */
    public enum ManualPolicy
    {
        DISABLE_MANAGE, KEEP_MANAGE, ENFORCE

    }

    public enum MobileDataToggleMethod
    {
        INTERNAL, APN;
    }

    public enum BtDevicesTogglePolicy
    {
        ANY, PAIRED, CONNECTED
    }

    /**
     * Stored by name; the day, night and Bluetooth readers parse it with valueOf and no fallback.
     */
    public enum ScreenTogglePolicy
    {
        ON, UNLOCK, UNLOCK_TIMEOUT, NONE
    }

    /**
     * Within this class only initWifiScreenOffPolicy calls this, and only while the stored policy
     * reads UNDEFINED.
     */
    private void setWifiScreenOffPolicy( WifiScreenOffPolicy wifiScreenOffPolicy )
    {
        DebugLog.verbose( tag, "setWifiScreenOffPolicy("
                + wifiScreenOffPolicy + ")" );
        // The enum name is stored, which getWifiScreenOffPolicy parses back; commit writes
        // synchronously, so an immediate read sees it.
        prefs.edit( )
                .putString( "KEY_WIFI_SCREEN_OFF_POLICY",
                        wifiScreenOffPolicy.toString( ) ).commit( );
    }

    /**
     * Used only to make log lines readable, for example a Monday at 22:00 gives "Mon, 22:00:00.0";
     * callers format only when external logging is on.
     */
    private static String formatTime( long millis )
    {
        // A new formatter on each call, using the default locale for the day name.
        SimpleDateFormat sdf = new SimpleDateFormat( "EEE, HH:mm:ss.S" );
        return sdf.format( millis );
    }

    /**
     * Returns the night schedule for a Calendar weekday, or the common schedule for -1.
     */
    private BoundPair getScheduleForDay( int day )
    {
        BoundPair bp = null;
        String key = "KEY_NIGHT_SCHEDULE_COMMON";
        // Calendar.SUNDAY through SATURDAY select their own key; -1, and any other value, keep the
        // common key set above.
        switch ( day )
        {
        case Calendar.MONDAY:
            key = "KEY_NIGHT_SCHEDULE_MONDAY";
            break;
        case Calendar.TUESDAY:
            key = "KEY_NIGHT_SCHEDULE_TUESDAY";
            break;
        case Calendar.WEDNESDAY:
            key = "KEY_NIGHT_SCHEDULE_WEDNESDAY";
            break;
        case Calendar.THURSDAY:
            key = "KEY_NIGHT_SCHEDULE_THURSDAY";
            break;
        case Calendar.FRIDAY:
            key = "KEY_NIGHT_SCHEDULE_FRIDAY";
            break;
        case Calendar.SATURDAY:
            key = "KEY_NIGHT_SCHEDULE_SATURDAY";
            break;
        case Calendar.SUNDAY:
            key = "KEY_NIGHT_SCHEDULE_SUNDAY";
            break;
        case -1:
            key = "KEY_NIGHT_SCHEDULE_COMMON";
            break;
        }
        // A missing key yields the default "08:00,22:00", a day start of 08:00 and a night start
        // of 22:00.
        String scheduleStr = prefs.getString( key, "08:00,22:00" );

        try
        {
            // BoundPair rejects a malformed string with InvalidTimeException, handled below.
            bp = new BoundPair( scheduleStr );
        } catch ( InvalidTimeException e )
        {
            try
            {
                DebugLog.warn( tag, "getScheduleForDay() "
                        + "scheduleStr incorrect: " + scheduleStr );
                // A malformed stored schedule is replaced by the default both in the result and in
                // the store, so the warning shows only once per key.
                bp = new BoundPair( "08:00,22:00" );
                // Writing the default back also changes what the settings screen will read for
                // this key.
                prefs.edit( ).putString( key, "08:00,22:00" ).commit( );
            } catch ( InvalidTimeException e1 )
            {
                // This shouldn't ever happen. The default should be correct.
                DebugLog.error( tag, "getScheduleForDay() "
                        + "default schedule incorrect: "
                        + "08:00,22:00" );
            }
        }
        // Null only when even the default fails to parse; the callers dereference the result
        // without checking.
        return bp;
    }

    public final ScreenTogglePolicy getScreenTogglePolicyDay( )
    {
        // No try or toUpperCase here: the stored name must match exactly, and an unknown name
        // throws IllegalArgumentException to the caller.
        return ScreenTogglePolicy.valueOf( prefs.getString(
                "KEY_SCREEN_TOGGLE_POLICY_DAY",
                ScreenTogglePolicy.ON.toString( ) ) );
    }

    public final ScreenTogglePolicy getScreenTogglePolicyNight( )
    {
        // Same exact-name parsing as the day policy, with the same default ON.
        return ScreenTogglePolicy.valueOf( prefs.getString(
                "KEY_SCREEN_TOGGLE_POLICY_NIGHT",
                ScreenTogglePolicy.ON.toString( ) ) );
    }

    public final ScreenTogglePolicy getScreenTogglePolicy( )
    {
        // By day the day policy applies; at night NONE is returned when the night all-off flag is
        // set, otherwise the night policy.
        return isDay( ) ? getScreenTogglePolicyDay( )
                : isNightAllOff( ) ? ScreenTogglePolicy.NONE
                        : getScreenTogglePolicyNight( );
    }

    public final boolean isWirelessOnIfPowerOn( )
    {
        // Default true when unset; the night counterpart below also defaults to true.
        return prefs.getBoolean( "KEY_WIRELESS_ON_IF_POWER_ON", true );
    }

    public final boolean isWirelessOnIfPowerOnNight( )
    {
        return prefs.getBoolean( "KEY_WIRELESS_ON_IF_POWER_ON_NIGHT", true );
    }

    public final boolean isEnableNight( )
    {
        // Checked by isDay together with the NIGHT_MODE feature; with this off, every time counts
        // as day.
        return prefs.getBoolean( "KEY_ENABLE_NIGHT", false );
    }

    public final boolean isEnableApps( )
    {
        return prefs.getBoolean( "KEY_ENABLE_APPS", false );
    }

    public final void removeWhiteListedApp( String label )
    {
        // This prefix, with its trailing underscore, is the one getWhiteListedAppsLabels scans;
        // the cached list keeps the label until clearAppLists or reloadSettings.
        String key = "KEY_APP_PREFIX_" + label;
        if ( prefs.contains( key ) )
        {
            prefs.edit( ).remove( key ).commit( );
        }
    }

    public final void removeBlackListedApp( String label )
    {
        // This prefix has no trailing underscore, matching the one getBlackListedAppsLabels
        // strips; the cached list is not updated here.
        String key = "KEY_BLACK_APP_PREFIX" + label;
        if ( prefs.contains( key ) )
        {
            prefs.edit( ).remove( key ).commit( );
        }
    }

    public final boolean isWhitelistShowSystemApps( )
    {
        // This flag and the five below it all default to false when unset.
        return prefs.getBoolean( "KEY_WHITELIST_SHOW_SYSTEM_APPS", false );
    }

    public final boolean isWhitelistShowSelectedApps( )
    {
        return prefs.getBoolean( "KEY_WHITELIST_SHOW_SELECTED_APPS", false );
    }

    public final boolean isBlacklistShowSystemApps( )
    {
        return prefs.getBoolean( "KEY_BLACKLIST_SHOW_SYSTEM_APPS", false );
    }

    public final boolean isBlacklistShowSelectedApps( )
    {
        return prefs.getBoolean( "KEY_BLACKLIST_SHOW_SELECTED_APPS", false );
    }

    public final boolean isGpsWhitelistShowSystemApps( )
    {
        return prefs.getBoolean( "KEY_GPS_WHITELIST_SHOW_SYSTEM_APPS", false );
    }

    public final boolean isGpsWhitelistShowSelectedApps( )
    {
        return prefs.getBoolean( "KEY_GPS_WHITELIST_SHOW_SELECTED_APPS", false );
    }

    public final boolean isNight( )
    {
        // Plain negation, so it shares isDay's cache and its staleness.
        return !isDay( );
    }

    /**
     * Day unless the NIGHT_MODE feature is enabled, night is enabled in the preferences, and the
     * next night start comes no later than the next day start. Example with "08:00,22:00": at
     * 12:00 the next night start (22:00 today) precedes the next day start (08:00 tomorrow), so it
     * is day. At 23:00 the next night start is 22:00 tomorrow, after 08:00 tomorrow, so it is
     * night. The result is cached until clearIsDayCache is called, so it does not flip on its own
     * when a boundary passes.
     */
    public final boolean isDay( )
    {

        // Stays true unless the night check below runs and finds night.
        boolean result = true;
        if ( dayCache == null )
        {
            // The cache already reads true while the schedule is being computed, and keeps that
            // value when the feature or the night setting is off.
            dayCache = true;
            AppLicenseManager configuration = this.configuration;
            if ( AppLicenseManager
                    .isFeatureEnabled( AppLicenseManager.Feature.NIGHT_MODE )
                    && isEnableNight( ) )
            {
                // A tie, where both starts are equal, counts as night; a 0 returned by a failing
                // getNextNightStartTime is below any real day start and so gives day.
                result = getNextNightStartTime( ) >= getNextDayStartTime( ) ? false
                        : true;
            }
            dayCache = result;
        }

        return dayCache;
    }

    private long getNextDayStartTime( )
    {
        // The mergeLow result of today's pair and the common pair is used as the day start.
        TimeOfDay tod = getCurrentDaySchedule( )
                .mergeLow( getScheduleForDay( -1 ) );
        Calendar next = new GregorianCalendar( );
        Calendar now = new GregorianCalendar( );
        try
        {
            // Today at the day-start time; zeroing seconds and milliseconds puts the boundary
            // exactly on the minute.
            next.set( Calendar.HOUR_OF_DAY, tod.getHour( ) );
            next.set( Calendar.MINUTE, tod.getMinute( ) );
            next.set( Calendar.SECOND, 0 );
            next.set( Calendar.MILLISECOND, 0 );
            // Example with a day start of 08:00: at 07:30 the result is 08:00 today; at 12:00
            // today's start has passed, so tomorrow's schedule is read and the result becomes
            // 08:00 tomorrow.
            if ( now.after( next ) )
            {
                // searching for next day starting time
                tod = getNextDaySchedule( ).mergeLow( getScheduleForDay( -1 ) );
                // Seconds and milliseconds are already zero from above, so only the hour and
                // minute need resetting after the day is advanced.
                next.add( Calendar.DAY_OF_YEAR, 1 );
                next.set( Calendar.HOUR_OF_DAY, tod.getHour( ) );
                next.set( Calendar.MINUTE, tod.getMinute( ) );
            }
        } catch ( AppException e )
        {
            DebugLog.warn( tag, "getNextDayStartTime() Exception shouldn't "
                    + "occur since we can use default" + e.getMessage( ) );

        }
        // If AppException is thrown part-way, next keeps whatever fields were set so far, and that
        // time is returned.
        long result = next.getTimeInMillis( );
        DebugLog.verbose( tag, "getNextDayStartTime Now is: "
                + ( isExternalLogging( ) ? formatTime( now.getTimeInMillis( ) ) : "" ) );
        DebugLog.debug( tag, "getNextDayStartTime Returns: "
                + ( isExternalLogging( ) ? formatTime( result ) : "" ) );

        return result;
    }

    private long getNextNightStartTime( )
    {
        // n0, n1 and n2 are the night starts that belong to yesterday's, today's and tomorrow's
        // schedules, and the first one after now is returned.
        long n0, n1, n2;
        boolean logFlag = isExternalLogging( );
        try
        {

            // todn is the night start, through mergeHigh, and tod1 the day start, through
            // mergeLow, for today's schedule.
            TimeOfDay todn = getCurrentDaySchedule( ).mergeHigh(
                    getScheduleForDay( -1 ) );
            TimeOfDay tod1 = getCurrentDaySchedule( ).mergeLow( getScheduleForDay(
                    -1 ) );
            // A night start earlier on the clock than the day start, for example "08:00,01:00",
            // means the night begins after midnight and so lands on the following calendar day.
            boolean spanning = todn.isBefore( tod1 );
            Calendar r1 = new GregorianCalendar( );
            r1.set( Calendar.HOUR_OF_DAY, todn.getHour( ) );
            r1.set( Calendar.MINUTE, todn.getMinute( ) );
            r1.set( Calendar.SECOND, 0 );
            r1.set( Calendar.MILLISECOND, 0 );
            if ( spanning )
            {
                // With "08:00,01:00" today, n1 becomes 01:00 tomorrow instead of 01:00 today.
                r1.add( Calendar.DAY_OF_YEAR, 1 );
            }
            n1 = r1.getTimeInMillis( );
            DebugLog.verbose( tag, "N1: "
                    + ( logFlag ? formatTime( n1 ) : "" ) );
            todn = getPreviousDaySchedule( ).mergeHigh( getScheduleForDay( -1 ) );
            tod1 = getPreviousDaySchedule( ).mergeLow( getScheduleForDay( -1 ) );
            spanning = todn.isBefore( tod1 );
            Calendar r0 = new GregorianCalendar( );
            r0.set( Calendar.HOUR_OF_DAY, todn.getHour( ) );
            r0.set( Calendar.MINUTE, todn.getMinute( ) );
            r0.set( Calendar.SECOND, 0 );
            r0.set( Calendar.MILLISECOND, 0 );
            // Yesterday's night start is moved back one day; a spanning schedule moves it forward
            // again, so with "08:00,01:00" yesterday n0 is 01:00 today.
            r0.add( Calendar.DAY_OF_YEAR, -1 );
            if ( spanning )
            {
                r0.add( Calendar.DAY_OF_YEAR, 1 );
            }
            n0 = r0.getTimeInMillis( );
            DebugLog.verbose( tag, "N0: "
                    + ( logFlag ? formatTime( n0 ) : "" ) );
            todn = getNextDaySchedule( ).mergeHigh( getScheduleForDay( -1 ) );
            tod1 = getNextDaySchedule( ).mergeLow( getScheduleForDay( -1 ) );
            spanning = todn.isBefore( tod1 );
            Calendar r2 = new GregorianCalendar( );
            r2.set( Calendar.HOUR_OF_DAY, todn.getHour( ) );
            r2.set( Calendar.MINUTE, todn.getMinute( ) );
            r2.set( Calendar.SECOND, 0 );
            r2.set( Calendar.MILLISECOND, 0 );
            // Tomorrow's night start, moved one day further when that schedule spans midnight.
            r2.add( Calendar.DAY_OF_YEAR, 1 );
            if ( spanning )
            {
                r2.add( Calendar.DAY_OF_YEAR, 1 );
            }
            n2 = r2.getTimeInMillis( );
            DebugLog.verbose( tag, "N2: "
                    + ( logFlag ? formatTime( n2 ) : "" ) );
        } catch ( AppException e )
        {
            e.printStackTrace( );
            // 0 signals failure to the callers: isDay then reports day, and getEarliestStartTime
            // returns 0.
            return 0;
        }
        long now = new GregorianCalendar( ).getTimeInMillis( );
        DebugLog.verbose( tag, "Now: "
                + ( logFlag ? formatTime( now ) : "" ) );
        long result;
        // Example with "08:00,22:00": at 12:00, n0 is 22:00 yesterday and already past, so n1 at
        // 22:00 today is chosen; at 23:00 n1 is past too, so n2 at 22:00 tomorrow is returned.
        if ( now < n0 )
        {
            result = n0;
        } else if ( now < n1 )
        {
            result = n1;
        } else
        {
            result = n2;
        }

        DebugLog.debug( tag, "getNextNightStartTime(): "
                + ( logFlag ? formatTime( result ) : "" ) );
        return result;
    }

    private AccuracyMultiplier getAccuracyMultiplier( )
    {
        // X10 is kept when the stored string names no constant and valueOf throws.
        AccuracyMultiplier result = AccuracyMultiplier.X10;
        try
        {
            // Upper-casing lets a stored "x15" still parse as X15.
            result = AccuracyMultiplier.valueOf( prefs.getString(
                    "KEY_WIFI_ACCURACY_MULTIPLIER",
                    AccuracyMultiplier.X10.toString( ) ).toUpperCase( ) );
        } catch ( Exception e )
        {
            DebugLog.debug( tag, "Exception: " + e.getMessage( ), e );
        }
        return result;
    }

    public final float getAccuracyMultiplierFactor( )
    {
        float result = 1.0f;
        // X10 keeps the initial 1.0; X15 gives 1.5, X20 gives 2 and X30 gives 3.
        switch ( getAccuracyMultiplier( ) )
        {
        case X10:
            break;
        case X15:
            result = 1.5f;
            break;
        case X20:
            result = 2f;
            break;
        case X30:
            result = 3f;
            break;
        }
        return result;
    }

    /**
     * Tomorrow's weekday is computed as day % 7 + 1, so Saturday (7) gives 1, Sunday, and Sunday
     * (1) gives 2, Monday.
     */
    private BoundPair getNextDaySchedule( )
    {
        // With one schedule for all days, the common schedule stands for every weekday.
        if ( isNightScheduleUnique( ) )
        {
            return getScheduleForDay( -1 );
        }

        // Calendar days run from SUNDAY (1) to SATURDAY (7)
        return getScheduleForDay( new GregorianCalendar( ).get( Calendar.DAY_OF_WEEK ) % 7 + 1 );
    }

    /**
     * Yesterday's weekday is computed as (day + 5) % 7 + 1, so Sunday (1) gives 7, Saturday, and
     * Monday (2) gives 1, Sunday.
     */
    private BoundPair getPreviousDaySchedule( )
    {
        if ( isNightScheduleUnique( ) )
        {
            return getScheduleForDay( -1 );
        }

        // Calendar days run from SUNDAY (1) to SATURDAY (7)
        return getScheduleForDay( ( new GregorianCalendar( ).get( Calendar.DAY_OF_WEEK ) + 5 ) % 7 + 1 );

    }

    public final void clearIsDayCache( )
    {
        DebugLog.info( tag, "clearIsDayCache()" );
        // The next isDay call recomputes from the schedule; until then a passed boundary has no
        // effect.
        dayCache = null;
    }

    public final boolean isDisplayNotification( )
    {
        // This flag and the two below it default to true when unset.
        return prefs.getBoolean( "KEY_DISPLAY_NOTIFICATION", true );
    }

    public final boolean isNotifWifiMgmt( )
    {
        return prefs.getBoolean( "KEY_NOTIF_WIFI_MGMT", true );
    }

    public final boolean isNotifApnMgmt( )
    {
        return prefs.getBoolean( "KEY_NOTIF_APN_MGMT", true );
    }

    /**
     * Disables notifications for APN management
     */
    public final void disableNotifApnMgmt( )
    {

        prefs.edit( ).putBoolean( "KEY_NOTIF_APN_MGMT", false ).commit( );
    }

    public final boolean isCheckTraffic( )
    {
        return prefs.getBoolean( "KEY_CHECK_TRAFFIC", true );
    }

    public final boolean isBootStartup( )
    {
        return prefs.getBoolean( "KEY_BOOT_STARTUP", true );
    }

    public final boolean isManageWifiSleepPolicy( )
    {
        return prefs.getBoolean( "KEY_MANAGE_WIFI_SLEEP_POLICY", true );
    }

    public final boolean isNightAirplane( )
    {
        return prefs.getBoolean( "KEY_NIGHT_AIRPLANE", false );
    }

    public final void disableNightAirplane( )
    {
        // Each disable helper writes false synchronously through commit.
        prefs.edit( ).putBoolean( "KEY_NIGHT_AIRPLANE", false ).commit( );
    }

    public final void disableBootStartup( )
    {
        prefs.edit( ).putBoolean( "KEY_BOOT_STARTUP", false ).commit( );
    }

    public final void setStoredVersionCode( int versionCode )
    {
        DebugLog.verbose( tag, "setStoredVersionCode(" + versionCode + ")" );
        // Written to the internal store only; getStoredVersionCode checks that store first.
        internalPrefs.edit( ).putInt( "KEY_STORED_VERSION_CODE", versionCode ).commit( );
    }

    public final DisplayBrightnessMode getNightDisplayBrightnessMode( )
    {
        DisplayBrightnessMode result = DisplayBrightnessMode.SYSTEM;
        try
        {
            // Upper-cased before parsing; an unknown name leaves SYSTEM.
            result = DisplayBrightnessMode.valueOf( prefs.getString(
                    "KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE",
                    DisplayBrightnessMode.SYSTEM.toString( ) ).toUpperCase( ) );
        } catch ( Exception e )
        {
            DebugLog.debug( tag, "Exception: " + e.getMessage( ), e );
        }
        if ( result == null )
        {
            result = DisplayBrightnessMode.SYSTEM;
        }
        return result;
    }

    public final DisplayBrightnessMode getDayDisplayBrightnessMode( )
    {
        DisplayBrightnessMode result = DisplayBrightnessMode.SYSTEM;
        try
        {
            // Same parsing as the night mode, under the day key.
            result = DisplayBrightnessMode.valueOf( prefs.getString(
                    "KEY_DAY_DISPLAY_BRIGHTNESS_MODE",
                    DisplayBrightnessMode.SYSTEM.toString( ) ).toUpperCase( ) );
        } catch ( Exception e )
        {
            DebugLog.debug( tag, "Exception: " + e.getMessage( ), e );
        }
        if ( result == null )
        {
            result = DisplayBrightnessMode.SYSTEM;
        }
        return result;
    }

    public final int getNightDisplayBrightnessLevel( )
    {
        // The night level defaults to 50 and the day level to 100 when unset.
        return prefs.getInt( "KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL", 50 );
    }

    public final int getDayDisplayBrightnessLevel( )
    {
        return prefs.getInt( "KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL", 100 );
    }

    public final AudioMode getNightAudioMode( )
    {
        AudioMode result = AudioMode.NONE;
        try
        {
            // An unknown stored name leaves NONE.
            result = AudioMode.valueOf( prefs.getString( "KEY_NIGHT_AUDIO_MODE",
                    AudioMode.NONE.toString( ) ).toUpperCase( ) );
        } catch ( Exception e )
        {
            DebugLog.debug( tag, "Exception: " + e.getMessage( ), e );
        }
        if ( result == null )
        {
            result = AudioMode.NONE;
        }
        return result;
    }

    public final ListPriority getAppsWhiteBlackPriority( )
    {
        ListPriority result = ListPriority.WHITELIST;
        try
        {
            // An unknown stored name leaves WHITELIST.
            result = ListPriority.valueOf( prefs.getString(
                    "KEY_APPS_WHITE_BLACK_PRIORITY",
                    ListPriority.WHITELIST.toString( ) ).toUpperCase( ) );
        } catch ( Exception e )
        {
            DebugLog.debug( tag, "Exception: " + e.getMessage( ), e );
        }
        if ( result == null )
        {
            result = ListPriority.WHITELIST;
        }
        return result;
    }

    public final void setRatePopupShownTime( long time )
    {
        // The caller's value is stored as given; getRatePopupShownTime returns 0 until it is first
        // set.
        internalPrefs.edit( ).putLong( "KEY_RATE_POPUP_SHOWN_TIME", time ).commit( );
    }

    /**
     * Reads back what exportToXml writes, one element per line, into the default preferences;
     * existing keys not in the file are kept, and the caches are not dropped here.
     */
    public final void importFromXml( File file )
    {
        BufferedReader br = null;
        try
        {
            DebugLog.verbose( tag,
                    "importFromXmlLine: " + file.getName( ) );
            br = new BufferedReader( new FileReader( file ) );
            String strLine;
            // Each line is parsed as a document of its own, so the prolog, "<map>" and "</map>"
            // lines fail to parse and are skipped by the inner catch.
            while ( ( strLine = br.readLine( ) ) != null )
            {
                try
                {
                    // A new factory is built for each line; when the DOCTYPE feature is
                    // unsupported, entity expansion is switched off instead.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
                    try
                    {
                        // refuse DOCTYPE declarations so no external entity gets resolved
                        factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
                    } catch ( ParserConfigurationException pce )
                    {
                        factory.setExpandEntityReferences( false );
                    }
                    Document dom = factory
                            .newDocumentBuilder( ).parse( new InputSource(
                                    new StringReader( strLine ) ) );
                    // The element name gives the value type, its text gives the value and its name
                    // attribute gives the key, for example a boolean element named K with text
                    // "true".
                    Element root = (Element) dom.getFirstChild( );
                    String type = root.getNodeName( );
                    String value = root.getTextContent( );
                    String key = root.getAttribute( "name" );
                    if ( "boolean".equalsIgnoreCase( type ) )
                    {
                        // Boolean.valueOf gives true only for "true", ignoring case; any other
                        // text is stored as false.
                        prefs.edit( ).putBoolean( key, Boolean.valueOf( value ) ).commit( );
                    } else if ( "float".equalsIgnoreCase( type ) )
                    {
                        prefs.edit( ).putFloat( key, Float.valueOf( value ) ).commit( );
                    } else if ( "int".equalsIgnoreCase( type ) )
                    {
                        // Number parse failures throw NumberFormatException, so only that line is
                        // skipped.
                        prefs.edit( ).putInt( key, Integer.valueOf( value ) ).commit( );
                    } else
                    {
                        // An element name other than the five handled types stores nothing but is
                        // still logged below.
                        if ( "long".equalsIgnoreCase( type ) )
                        {
                            prefs.edit( ).putLong( key, Long.valueOf( value ) ).commit( );
                        } else if ( "string".equalsIgnoreCase( type ) )
                        {
                            prefs.edit( ).putString( key, value ).commit( );
                        }
                    }
                    // Each successful line is committed on its own, so a failure later in the file
                    // leaves the earlier lines stored.
                    DebugLog.debug( tag, "type=" + type + ", key=" + key
                            + ", value=" + value );
                } catch ( Exception e )
                {
                    // No problem here. Some lines are supposed to fail
                }
            }

        } catch ( Exception e )
        {
            // Reached when the file cannot be opened or read; entries imported before the failure
            // stay stored.
            DebugLog.error( tag, "Exception: " + e.getMessage( ) );
        } finally
        {

            // The reader is closed on every path once it was opened.
            if ( br != null )
            {
                try
                {
                    br.close( );
                } catch ( IOException e )
                {
                    DebugLog.warn( tag, "Exception: " + e.getMessage( ) );
                }
            }
        }

    }

    public final void setExitAction( ExitAction exitAction )
    {
        // Stored by name and read back by getExitAction.
        prefs.edit( ).putString( "KEY_EXIT_ACTION", exitAction.toString( ) ).commit( );
    }

    public final void setMobileDataToggleMethod(
            MobileDataToggleMethod mobileDataToggleMethod )
    {
        DebugLog.verbose( tag, "setMobileDataToggleMethod("
                + mobileDataToggleMethod + ")" );
        // Stored by name and read back by getMobileDataToggleMethod, which accepts any case.
        prefs.edit( )
                .putString( "KEY_MOBILE_DATA_TOGGLE_METHOD",
                        mobileDataToggleMethod.toString( ) ).commit( );
    }

    public final void setManageWifi( boolean value )
    {
        prefs.edit( ).putBoolean( "KEY_MANAGE_WIFI", value ).commit( );
    }

    public final boolean isAppOfTheDay( )
    {
        // Read from the internal store, defaulting to false.
        return internalPrefs.getBoolean( "KEY_IS_APP_OF_THE_DAY", false );
    }

    public final boolean isSyncIfCharging( )
    {
        // The sync flags here default to true when unset.
        return prefs.getBoolean( "KEY_SYNC_IF_CHARGING", true );
    }

    public final boolean isSyncOnScreenOn( )
    {
        return prefs.getBoolean( "KEY_SYNC_ON_SCREEN_ON", true );
    }

    public final boolean isSyncOnSchedule( )
    {
        return prefs.getBoolean( "KEY_SYNC_ON_SCHEDULE", true );
    }

    public final boolean isSyncOnScreenOnDelay( )
    {
        return prefs.getBoolean( "KEY_SYNC_ON_SCREEN_ON_DELAY", true );
    }

    public final boolean isSyncAvoidAutosync( )
    {
        return prefs.getBoolean( "KEY_SYNC_AVOID_AUTOSYNC", true );
    }

    public final long getSyncMinPeriodMillis( )
    {

        String delayStr = prefs.getString( "KEY_SYNC_MIN_PERIOD", "300" );
        // Stored in seconds; the default "300" gives 300000 ms, and a non-numeric value throws
        // NumberFormatException.
        return 1000 * Long.valueOf( delayStr );
    }

    public final boolean isSyncWifiOnly( )
    {
        return prefs.getBoolean( "KEY_SYNC_WIFI_ONLY", true );
    }

    public final boolean isSystemPowerSaverDisabled( )
    {
        return prefs.getBoolean( "KEY_SYSTEM_POWER_SAVER_DISABLED", true );
    }

    public final boolean isEulaApproved( )
    {
        // True if either store holds the approval, so an approval kept in the default preferences
        // still counts.
        return internalPrefs.getBoolean( "KEY_APPROVED_EULA", false )
                || prefs.getBoolean( "KEY_APPROVED_EULA", false );
    }

    public final void setEulaApproved( )
    {

        // Written to the internal store only, which clearAllSettings does not clear.
        internalPrefs.edit( ).putBoolean( "KEY_APPROVED_EULA", true ).commit( );

    }

    public final ArrayList getWhiteListedAppsLabels( )
    {
        if ( this.whiteListedApps == null )
        {
            this.whiteListedApps = new ArrayList( );
            // Only keys with the prefix whose value is true are collected.
            for ( String key : prefs.getAll( ).keySet( ) )
            {
                if ( key.startsWith( "KEY_APP_PREFIX_" )
                        && prefs.getBoolean( key, false ) )
                {
                    // 15 is the length of "KEY_APP_PREFIX_", so the remainder is the app label.
                    whiteListedApps.add( key.substring( 15 ) );
                }
            }
        }
        DebugLog.verbose( this.tag, "getWhiteListedAppsLabels: "
                + this.whiteListedApps );
        // The cached list itself is returned, so a change made by a caller also changes the cache.
        return this.whiteListedApps;
    }

    public final ArrayList getGpsWhiteListedAppsLabels( )
    {
        if ( this.gpsWhiteListedApps == null )
        {
            this.gpsWhiteListedApps = new ArrayList( );
            for ( String key : prefs.getAll( ).keySet( ) )
            {
                if ( key.startsWith( "KEY_GPS_APP_PREFIX_" )
                        && prefs.getBoolean( key, false ) )
                {
                    // 19 is the length of "KEY_GPS_APP_PREFIX_".
                    gpsWhiteListedApps.add( key.substring( 19 ) );
                }
            }
        }
        DebugLog.verbose( this.tag, "getGPSWhiteListedAppsLabels: "
                + this.gpsWhiteListedApps );
        return this.gpsWhiteListedApps;
    }

    public final void clearAppLists( )
    {
        // The three lists are rebuilt from the preferences on their next read.
        whiteListedApps = null;
        blackListedApps = null;
        gpsWhiteListedApps = null;
    }

    public final ArrayList getBlackListedAppsLabels( )
    {
        if ( this.blackListedApps == null )
        {
            this.blackListedApps = new ArrayList( );
            for ( String key : prefs.getAll( ).keySet( ) )
            {
                if ( key.startsWith( "KEY_BLACK_APP_PREFIX" )
                        && prefs.getBoolean( key, false ) )
                {
                    // 20 is the length of "KEY_BLACK_APP_PREFIX", which has no trailing
                    // underscore.
                    blackListedApps.add( key.substring( 20 ) );
                }
            }
        }
        DebugLog.verbose( this.tag, "getBlackListedAppsLabels: "
                + this.blackListedApps );
        return this.blackListedApps;
    }

    public final void clearAllSettings( )
    {
        // Clears only the default preferences; cached lists, locations and the day state stay
        // until reloadSettings.
        prefs.edit( ).clear( ).commit( );
    }

    public final boolean isLocationBasedWifi( )
    {
        AppLicenseManager configuration = this.configuration;
        // Reports false whenever the LOCATION_BASED_WIFI feature is off, whatever the stored flag
        // says.
        return AppLicenseManager
                .isFeatureEnabled( AppLicenseManager.Feature.LOCATION_BASED_WIFI ) ? prefs.getBoolean( "KEY_WIFI_LOCATION_BASED",
                        false )
                : false;
    }

    public final void disableLocationBasedWifi( )
    {
        prefs.edit( ).putBoolean( "KEY_WIFI_LOCATION_BASED", false ).commit( );
    }

    public final boolean isWifiGroupByName( )
    {
        return prefs.getBoolean( "KEY_WIFI_GROUP_BY_NAME", false );
    }

    public final Map getKnownWifiLocations( )
    {
        if ( this.knownWifiLocations == null )
        {
            // Lazily read from the internal store; an empty default is what is stored for an empty
            // map.
            String locStr = internalPrefs.getString( "KEY_WIFI_LOCATION_KNOWN_NETWORKS_INTERNAL",
                    "" );
            DebugLog.info( this.tag, "getKnownWifiLocations reads: " + locStr );
            this.knownWifiLocations = WifiLocation.deserialize( locStr );
            if ( isExternalLogging( ) )
            {
                // Each entry is logged only when external logging is on.
                for ( String key : (Set<String>) this.knownWifiLocations.keySet( ) )
                {
                    DebugLog.verbose( this.tag, " wifi: " + this.knownWifiLocations.get( key ) );
                }
            }
        }

        return this.knownWifiLocations;
    }

    public final void setKnownWifiLocations( Map knownWifiLocations )
    {
        // Each location becomes "(ssid;bssid;latitude;longitude;accuracy;delayMillis)", and the
        // entries are joined with nothing between them; an empty map stores "".
        String locStr = "";
        for ( WifiLocation wloc : (Collection<WifiLocation>) knownWifiLocations.values( ) )
        {
            locStr += "(";
            locStr += wloc.ssid + ";";
            locStr += wloc.bssid + ";";
            locStr += wloc.latitude + ";";
            locStr += wloc.longitude + ";";
            locStr += wloc.accuracy + ";";
            locStr += wloc.delayMillis;
            locStr += ")";
        }
        DebugLog.debug( tag, "setKnownWifiLocations() stores: " + locStr );
        internalPrefs.edit( ).putString( "KEY_WIFI_LOCATION_KNOWN_NETWORKS_INTERNAL",
                locStr ).commit( );
        // Dropping the cache makes the next getKnownWifiLocations parse the string just stored.
        this.knownWifiLocations = null;
    }

    public final long getEarliestStartTime( )
    {
        // The nearer of the two boundaries, or 0 when getNextNightStartTime fails.
        long result = Math.min( getNextNightStartTime( ),
                getNextDayStartTime( ) );

        return result;

    }

    public final boolean isNightAllOff( )
    {
        // When set, night-time getters report NONE for the screen policy, false for power-on and
        // 86400000 ms for the off duration.
        return prefs.getBoolean( "KEY_NIGHT_ALL_OFF", false );
    }

    public final boolean isNightScheduleUnique( )
    {
        // When set, every weekday uses the common schedule.
        return prefs.getBoolean( "KEY_NIGHT_SCHEDULE_IS_UNIQUE", false );
    }

    public final boolean isWirelessOffDurationNightDefault( )
    {
        // 86400000 ms is what a stored "1440" minutes gives, the same value
        // getWirelessOffDurationMillis uses at night in all-off mode.
        return getWirelessOffDurationNight( ) == 86400000L;
    }

    public final boolean isWirelessOnDurationNightDefault( )
    {
        return getWirelessOnDurationNight( ) == 86400000L;
    }

    public final boolean isWirelessOffDurationDefault( )
    {
        return getWirelessOffDuration( ) == 86400000L;
    }

    public final boolean isWirelessOnDurationDefault( )
    {
        return getWirelessOnDuration( ) == 86400000L;
    }

    //Day and night Settings

    public final long getWirelessOffDuration( )
    {
        // Stored in minutes; the default "15" gives 15 * 60 * 1000 = 900000 ms.
        return Long.valueOf( prefs.getString( "KEY_WIRELESS_OFF_DURATION", "15" ) )
                * 60L * 1000L;
    }

    public final long getWirelessOffDurationNight( )
    {
        // The night default "60" gives 3600000 ms.
        return Long.valueOf( prefs.getString( "KEY_WIRELESS_OFF_DURATION_NIGHT", "60" ) )
                * 60L * 1000L;
    }

    public final long getWirelessOnDuration( )
    {
        // The default "1" gives 60000 ms.
        String delayStr = prefs.getString( "KEY_WIRELESS_ON_DURATION", "1" );
        return Long.valueOf( delayStr ) * 60L * 1000L;
    }

    public final long getWirelessOnDurationNight( )
    {
        String delayStrN = prefs.getString( "KEY_WIRELESS_ON_DURATION_NIGHT",
                "1" );
        // Same conversion for the night value, also 60000 ms by default.
        long result = Long.valueOf( delayStrN ) * 60L * 1000L;
        return result;
    }

    public final long getScreenOffWirelessDelayMillis( )
    {
        // Stored in seconds; the default "5" gives 5000 ms.
        return 1000 * Long.valueOf( prefs.getString(
                "KEY_SCREEN_OFF_WIRELESS_DELAY", "5" ) );
    }

    public final long getWifiConnectionTimeoutMillis( )
    {

        String delayStr = prefs.getString( "KEY_WIFI_CONNECTION_TIMEOUT", "30" );
        // Stored in seconds; the default "30" gives 30000 ms.
        return 1000 * Long.valueOf( delayStr );
    }

    public final long getAppsCheckPeriodMillis( )
    {
        // Stored in seconds; the default "10" gives 10000 ms.
        return 1000 * Long.valueOf( prefs.getString( "KEY_APPS_CHECK_PERIOD",
                "10" ) );
    }

    public final long getTrafficBitrate( )
    {
        // Returned exactly as stored, with no scaling.
        return Long.valueOf( prefs.getString( "KEY_TRAFFIC_BITRATE", "64" ) );
    }

    public final long getBtCheckPeriodMillis( )
    {
        // Stored in seconds; the default "300" gives 300000 ms.
        return 1000 * Long.valueOf( prefs.getString( "KEY_BT_CHECK_PERIOD",
                "300" ) );
    }

    public final BoundPair getCommonSchedule( )
    {
        return getScheduleForDay( -1 );
    }

    public final BoundPair getCurrentDaySchedule( )
    {
        BoundPair dayBoundPair;
        // With one schedule for all days, the common schedule is returned; otherwise today's
        // weekday picks the key.
        if ( isNightScheduleUnique( ) )
        {
            dayBoundPair = getScheduleForDay( -1 );
        } else
        {
            dayBoundPair = getScheduleForDay( new GregorianCalendar( )
                    .get( Calendar.DAY_OF_WEEK ) );
        }
        return dayBoundPair;
    }

    public final int getStoredVersionCode( )
    {
        // 0 means unset in the internal store, so the value from the default preferences is used
        // instead. setStoredVersionCode writes only the internal one.
        int vC = internalPrefs.getInt( "KEY_STORED_VERSION_CODE", 0 );
        if ( vC == 0 )
        {
            // fall back to the value kept in the default preferences
            vC = prefs.getInt( "KEY_STORED_VERSION_CODE", 0 );
        }
        return vC;
    }

    public final boolean isWirelessOnIfPowerOnCurrent( )
    {

        boolean result;
        // Same day/night selection as getScreenTogglePolicy: at night the all-off flag forces
        // false.
        if ( isDay( ) )
        {
            result = isWirelessOnIfPowerOn( );
        } else
        {
            if ( isNightAllOff( ) )
            {
                result = false;
            } else
            {
                result = isWirelessOnIfPowerOnNight( );
            }
        }
        return result;
    }

    public final boolean isKeepDataOnCall( )
    {
        return prefs.getBoolean( "KEY_KEEP_DATA_ON_CALL", false );
    }

    public final void setRatePopupDontShow( boolean doNotShow )
    {
        // Stored in the internal store, so clearing the user settings does not reset it.
        internalPrefs.edit( ).putBoolean( "KEY_RATE_POPUP_DONT_SHOW", doNotShow ).commit( );
    }

    public final boolean isWifiConnectionCheckTimeout( )
    {
        return prefs.getBoolean( "KEY_WIFI_CONNECTION_CHECK_TIMEOUT", false );
    }

    public final String getLanguageCode( )
    {
        // The first two characters; the default "xx" gives "xx", and a stored value shorter than
        // two characters throws.
        return prefs.getString( "KEY_LANGUAGE", "xx" ).substring( 0, 2 );
    }

    public final String getLanguageCountry( )
    {
        String result = prefs.getString( "KEY_LANGUAGE", "xx" );
        // Without "-" the whole stored value is returned; with it, characters 4 and 5 are taken,
        // so "pt-rBR" gives "BR".
        if ( result.contains( "-" ) )
        {
            result = result.substring( 4, 6 );
        }
        return result;
    }

    public final boolean isManageBluetooth( )
    {
        boolean result = prefs.getBoolean( "KEY_MANAGE_BLUETOOTH", false );
        return result;
    }

    public final void disableManageBluetooth( )
    {
        prefs.edit( ).putBoolean( "KEY_MANAGE_BLUETOOTH", false ).commit( );
    }

    public final boolean isBtAutoConnectPaired( )
    {
        return prefs.getBoolean( "KEY_BT_AUTO_CONNECT_PAIRED", true );
    }

    //Bluetooth Settings

    public final ScreenTogglePolicy getBtScreenTogglePolicy( )
    {
        // Exact-name valueOf with no fallback, like the day and night screen policies; the default
        // is NONE.
        return ScreenTogglePolicy.valueOf( prefs.getString(
                "KEY_BT_SCREEN_TOGGLE_POLICY", ScreenTogglePolicy.NONE.toString( ) ) );
    }

    public final BtDevicesTogglePolicy getBtDevicesTogglePolicy( )
    {
        // The default is CONNECTED; an unknown name throws to the caller.
        return BtDevicesTogglePolicy.valueOf( prefs.getString(
                "KEY_BT_DEVICES_TOGGLE_POLICY",
                BtDevicesTogglePolicy.CONNECTED.toString( ) ) );
    }

    public final boolean isBtOnIfPowerOn( )
    {
        // Defaults to true when unset, as does the call-end flag below; the two call-start flags
        // default to false.
        return prefs.getBoolean( "KEY_BT_ON_IF_POWER_ON", true );
    }

    public final boolean isBtOnIfCallReceived( )
    {
        return prefs.getBoolean( "KEY_BT_ON_IF_CALL_RECEIVED", false );
    }

    public final boolean isBtOnIfCallMade( )
    {
        return prefs.getBoolean( "KEY_BT_ON_IF_CALL_MADE", false );
    }

    public final boolean isBtOffCallEnd( )
    {
        return prefs.getBoolean( "KEY_BT_OFF_CALL_END", true );
    }

    public final boolean isWifiHotspotCheck( )
    {
        boolean b = prefs.getBoolean( "KEY_WIFI_HOTSPOT_CHECK", true );
        // Logged on every read.
        DebugLog.verbose( tag, "isWifiHotspotCheck:" + b );
        return b;
    }

    public final boolean isBtInstantOffWhenPowerOff( )
    {
        return prefs.getBoolean( "KEY_BT_INSTANT_OFF_WHEN_POWER_OFF", false );
    }

    public final MobileDataToggleMethod getMobileDataToggleMethod( )
    {
        MobileDataToggleMethod result = MobileDataToggleMethod.INTERNAL;
        try
        {
            // Upper-cased before parsing; an unknown name leaves INTERNAL.
            result = MobileDataToggleMethod.valueOf( prefs.getString(
                    "KEY_MOBILE_DATA_TOGGLE_METHOD",
                    MobileDataToggleMethod.INTERNAL.toString( ) ).toUpperCase( ) );
        } catch ( Exception e )
        {
            DebugLog.debug( tag, "Exception: " + e.getMessage( ), e );
        }
        if ( result == null )
        {
            result = MobileDataToggleMethod.INTERNAL;
        }
        return result;
    }

    public final ExitAction getExitAction( )
    {
        ExitAction result = ExitAction.NONE;
        try
        {
            // An unknown name leaves NONE; the pause action below parses the same way under its
            // own key.
            result = ExitAction.valueOf( prefs.getString( "KEY_EXIT_ACTION",
                    ExitAction.NONE.toString( ) ).toUpperCase( ) );
        } catch ( Exception ex )
        {
            DebugLog.debug( tag, "Exception: " + ex.getMessage( ), ex );
        }
        if ( result == null )
        {
            result = ExitAction.NONE;
        }
        return result;
    }

    public final ExitAction getPauseAction( )
    {
        ExitAction result = ExitAction.NONE;
        try
        {
            result = ExitAction.valueOf( prefs.getString( "KEY_PAUSE_ACTION",
                    ExitAction.NONE.toString( ) ).toUpperCase( ) );
        } catch ( Exception ex )
        {
            DebugLog.debug( tag, "Exception: " + ex.getMessage( ), ex );
        }
        if ( result == null )
        {
            result = ExitAction.NONE;
        }
        return result;
    }

    public final boolean isExternalLogging( )
    {
        // Also decides whether the schedule code formats timestamps into its log lines.
        return prefs.getBoolean( "KEY_EXTERNAL_LOGGING", false );
    }

    public final boolean isSyncForce( )
    {
        return prefs.getBoolean( "KEY_SYNC_FORCE", false );
    }

    /**
     * Escapes markup characters and line breaks, so an exported entry parses and stays on its line.
     */
    private static String escapeXml( String text )
    {
        // htmlEncode escapes the markup characters and quotes, and the line breaks become
        // character references that the parser turns back into real breaks on import.
        return TextUtils.htmlEncode( text ).replace( "\n", "&#10;" ).replace( "\r", "&#13;" );
    }

    /**
     * Writes only the default preferences, sorted by key, one element per line so importFromXml
     * can read them back line by line. Keys and string values are escaped. Values of any type
     * other than boolean, float, int, long and String are left out.
     */
    public final String exportToXml( )
    {
        // Built by repeated string concatenation into one document.
        String xml = "";
        Map allMap = prefs.getAll( );
        List keys = new ArrayList( allMap.keySet( ) );
        // Sorting by key gives the same output order for the same settings.
        Collections.sort( keys );
        // These header lines, like the closing "</map>", do not parse on their own and are skipped
        // on import.
        xml += "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"true\"?>\n"
                + "<map>\n";
        for ( String key : (List<String>) keys )
        {
            Object value = allMap.get( key );
            if ( value instanceof Boolean )
            {
                // Numbers and booleans are written through their toString forms, which the valueOf
                // calls in importFromXml parse back.
                xml += "<boolean name=\"" + escapeXml( key ) + "\">"
                        + value + "</boolean>\n";
            } else if ( value instanceof Float )
            {
                xml += "<float name=\"" + escapeXml( key ) + "\">"
                        + value + "</float>\n";
            } else if ( value instanceof Integer )
            {
                xml += "<int name=\"" + escapeXml( key ) + "\">"
                        + value + "</int>\n";
            } else if ( value instanceof Long )
            {
                xml += "<long name=\"" + escapeXml( key ) + "\">"
                        + value + "</long>\n";
            } else if ( value instanceof String )
            {
                // Both the key and the string value are escaped.
                xml += "<string name=\"" + escapeXml( key ) + "\">"
                        + escapeXml( (String) value ) + "</string>\n";
            }
        }
        xml += "</map>\n";

        return xml;
    }

    public final void disableManageGps( )
    {
        DebugLog.verbose( tag, "setManageGPS: " + " false" );
        // This write does not touch any cache; GPS state is read straight from the preferences.
        prefs.edit( ).putBoolean( "KEY_MANAGE_GPS", false ).commit( );
    }

    public final void disableEnableApps( )
    {
        prefs.edit( ).putBoolean( "KEY_ENABLE_APPS", false ).commit( );
    }

    public final void disableWifiHotspotCheck( )
    {
        prefs.edit( ).putBoolean( "KEY_WIFI_HOTSPOT_CHECK", false ).commit( );
    }

    public final void setPauseAction( ExitAction exitAction )
    {
        // Stored by name and read back by getPauseAction.
        prefs.edit( ).putString( "KEY_PAUSE_ACTION", exitAction.toString( ) ).commit( );
    }

    public final void setManageApn( boolean value )
    {
        DebugLog.verbose( tag, "setManageAPN(" + value + ")" );
        prefs.edit( ).putBoolean( "KEY_MANAGE_APN", value ).commit( );
    }

    public final boolean isManageWifi( )
    {
        // Defaults to true, while GPS management defaults to false.
        return prefs.getBoolean( "KEY_MANAGE_WIFI", true );
    }

    @Override
    public final String toString( )
    {
        // Uses the current day or night values, so calling it may compute and cache the day state.
        return "Settings: " + "\n- getScreenOffWirelessDelayMilli = "
                + getScreenOffWirelessDelayMillis( )
                + "\n- getWirelessOnDurationMilli = "
                + getWirelessOnDurationMillis( )
                + "\n- getWirelessOffDurationMilli = "
                + getWirelessOffDurationMillis( ) + "\n- isManageWifi = "
                + isManageWifi( ) + "\n- isManageAPN = " + isManageApn( )
                + "\n- isWirelessOnIfPowerOn = "
                + isWirelessOnIfPowerOnCurrent( )
                + "\n- screenTogglePolicyDayNight = " + getScreenTogglePolicy( )
                + "\n- isBootStartup = " + isBootStartup( );
    }

    public final boolean isNotifBatteryLeft( )
    {
        return prefs.getBoolean( "KEY_NOTIF_BATTERY_LEFT", true );
    }

    public final boolean isManageGps( )
    {

        return prefs.getBoolean( "KEY_MANAGE_GPS", false );
    }

    public final WifiScreenOffPolicy getWifiScreenOffPolicy( )
    {
        // UNDEFINED both when nothing is stored and when the stored name is unknown.
        WifiScreenOffPolicy result = WifiScreenOffPolicy.UNDEFINED;
        try
        {
            result = WifiScreenOffPolicy.valueOf( prefs.getString(
                    "KEY_WIFI_SCREEN_OFF_POLICY",
                    WifiScreenOffPolicy.UNDEFINED.toString( ) ).toUpperCase( ) );
        } catch ( Exception e )
        {
            DebugLog.warn( tag, "getWifiScreenOffPolicy:  " + e.getMessage( ) );
        }
        if ( result == null )
        {
            result = WifiScreenOffPolicy.UNDEFINED;
        }
        return result;
    }

    public final void initWifiScreenOffPolicy( )
    {

        // Runs only while no valid policy is stored; once one is written, later calls do nothing.
        if ( getWifiScreenOffPolicy( ) == WifiScreenOffPolicy.UNDEFINED )
        {
            // The manufacturer name is compared case-insensitively with one fixed name: a match
            // stores OFF, any other device SCHEDULED.
            boolean isSamsung = "samsung".equalsIgnoreCase( Build.MANUFACTURER );
            if ( isSamsung )
            {
                setWifiScreenOffPolicy( WifiScreenOffPolicy.OFF );
            } else
            {
                setWifiScreenOffPolicy( WifiScreenOffPolicy.SCHEDULED );
            }
        }
    }

    /**
     * Whether airplane mode may be switched for the night now: false by day. Before API 17 a
     * settings write switches airplane mode; from 17 on only the root shell can.
     */
    public final boolean isAirplaneToggleAllowed( )
    {
        // By day the expression stops at isDay and no root command runs; from API 17 a non-null
        // result of running "id" as root is required.
        return !isDay( ) && ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || RootAdapter.runAsRoot( "id" ) != null );
    }

    /**
     * Drops the cached app lists, known Wi-Fi locations and day state, so they are read again
     * after the preferences were replaced.
     */
    public final void reloadSettings( )
    {
        // Resets all three caches, so values read after an import come from the new preferences.
        clearAppLists( );
        knownWifiLocations = null;
        clearIsDayCache( );
    }

    public final boolean isDayKeepWifiConnected( )
    {
        // The day and night keep-connected flags and the airplane flag all default to false.
        return prefs.getBoolean( "KEY_DAY_KEEP_WIFI_CONNECTED", false );
    }

    public final boolean isNightKeepWifiConnected( )
    {
        return prefs.getBoolean( "KEY_NIGHT_KEEP_WIFI_CONNECTED", false );
    }

    public final boolean isWifiAllowAirplane( )
    {
        return prefs.getBoolean( "KEY_WIFI_ALLOW_AIRPLANE", false );
    }

    public final ManualPolicy getWifiManualPolicy( )
    {
        ManualPolicy result = ManualPolicy.KEEP_MANAGE;
        try
        {
            // Upper-cased before parsing; an unknown name leaves KEEP_MANAGE.
            result = ManualPolicy.valueOf( prefs.getString(
                    "KEY_WIFI_MANUAL_POLICY",
                    ManualPolicy.KEEP_MANAGE.toString( ) ).toUpperCase( ) );
        } catch ( Exception e )
        {
            DebugLog.warn( tag, "getWifiManualPolicy:  " + e.getMessage( ) );
        }
        if ( result == null )
        {
            result = ManualPolicy.KEEP_MANAGE;
        }
        return result;
    }

    public final ManualPolicy getMobileDataManualPolicy( )
    {
        ManualPolicy result = ManualPolicy.KEEP_MANAGE;
        try
        {
            // Same parsing and fallback as the Wi-Fi manual policy, under the mobile data key.
            result = ManualPolicy.valueOf( prefs.getString(
                    "KEY_MOBILE_DATA_MANUAL_POLICY",
                    ManualPolicy.KEEP_MANAGE.toString( ) ).toUpperCase( ) );
        } catch ( Exception e )
        {
            DebugLog.warn( tag, "getMobileDataManualPolicy:  " + e.getMessage( ) );
        }
        if ( result == null )
        {
            result = ManualPolicy.KEEP_MANAGE;
        }
        return result;
    }

    public final long getWirelessOffDurationMillis( )
    {
        // By day the day value; at night, all-off mode gives 86400000 ms, otherwise the night
        // value.
        return isDay( ) ? getWirelessOffDuration( )
                : isNightAllOff( ) ? 86400000L
                        : getWirelessOffDurationNight( );
    }

    public final long getWirelessOnDurationMillis( )
    {

        // Unlike the off duration, there is no all-off case here: the night value is used for any
        // night.
        return isDay( ) ? getWirelessOnDuration( ) : getWirelessOnDurationNight( );
    }

    public final boolean isManageApn( )
    {
        return prefs.getBoolean( "KEY_MANAGE_APN", true );
    }

    public final long getRatePopupShownTime( )
    {

        // 0 until setRatePopupShownTime stores a time.
        return internalPrefs.getLong( "KEY_RATE_POPUP_SHOWN_TIME", 0 );
    }

    public final boolean isTrialPeriodOver( )
    {
        // 604800000 ms is 7 days; with nothing stored the start is 0, so the difference is the
        // whole current epoch time and the result is true.
        return Calendar.getInstance( ).getTimeInMillis( )
                - internalPrefs.getLong( "KEY_TRIAL_POPUP_SHOWN_TIME", 0 ) > 604800000L;

    }

    public final void setTrialPopupShownTime( )
    {
        // Stores the current time, which starts the 7-day window checked by isTrialPeriodOver.
        long currentTime = Calendar.getInstance( ).getTimeInMillis( );
        internalPrefs.edit( ).putLong( "KEY_TRIAL_POPUP_SHOWN_TIME",
                currentTime ).commit( );

    }

    public final boolean isRatePopupDontShow( )
    {
        return internalPrefs.getBoolean( "KEY_RATE_POPUP_DONT_SHOW", false );
    }

    public final boolean isAppUpgraded( )
    {
        // A one-way flag in the internal store: setAppUpgraded sets it to true and nothing here
        // resets it.
        return internalPrefs.getBoolean( "KEY_APP_UPGRADED", false );
    }

    public final void setAppUpgraded( )
    {
        internalPrefs.edit( ).putBoolean( "KEY_APP_UPGRADED", true ).commit( );
    }
}
