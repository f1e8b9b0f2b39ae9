/*
 * Runs as a long-lived background service that switches Wifi, mobile data, Bluetooth, GPS,
 * airplane mode, screen brightness and ringer mode in response to screen, power, call,
 * time-of-day, location and running-app events. onStartCommand only enqueues each incoming Intent
 * into a bounded queue. A single consumer thread takes the intents one at a time and passes them
 * to handleEvent, whose long if/else chains dispatch by action string to the handler methods
 * below. Most timing is done through AlarmScheduler alarms whose action strings come back here as
 * new intents, so behaviour is a loop of event, alarm and event. Shared state lives in the
 * controller and adapter fields and the persisted pause store, and a paused service skips the
 * first dispatch chain and keeps only its permanent receivers.
 */
package org.telbelor.greenpower;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.telbelor.greenpower.AppSettings.BtDevicesTogglePolicy;
import org.telbelor.greenpower.AppSettings.DisplayBrightnessMode;
import org.telbelor.greenpower.AppSettings.ExitAction;
import org.telbelor.greenpower.AppSettings.ListPriority;
import org.telbelor.greenpower.AppSettings.ManualPolicy;
import org.telbelor.greenpower.AppSettings.ScreenTogglePolicy;
import org.telbelor.greenpower.AppSettings.WifiScreenOffPolicy;
import org.telbelor.greenpower.SettingsAdapter.MobileDataState;
import org.telbelor.greenpower.alarms.AlarmScheduler;
import org.telbelor.greenpower.audio.AudioModeController;
import org.telbelor.greenpower.billing.BillingManager;
import org.telbelor.greenpower.bluetooth.BluetoothController;
import org.telbelor.greenpower.brightness.BrightnessController;
import org.telbelor.greenpower.conditions.AppsModeCondition;
import org.telbelor.greenpower.conditions.ChargeStateCondition;
import org.telbelor.greenpower.conditions.Condition;
import org.telbelor.greenpower.conditions.Conditions;
import org.telbelor.greenpower.conditions.PowerSourceCondition;
import org.telbelor.greenpower.conditions.PowerSourceStateCondition;
import org.telbelor.greenpower.conditions.SettingsStateCondition;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.configuration.AppLicenseManager.Feature;
import org.telbelor.greenpower.configuration.FeatureRegistry;
import org.telbelor.greenpower.debug.DiagnosticsReport;
import org.telbelor.greenpower.gps.GpsDisabler;
import org.telbelor.greenpower.license.AppMonitor;
import org.telbelor.greenpower.licensing.LicenseManager;
import org.telbelor.greenpower.licensing.LicenseVerifier;
import org.telbelor.greenpower.location.LocationProvider;
import org.telbelor.greenpower.location.LocationProviderFactory;
import org.telbelor.greenpower.location.WifiLocationTracker;
import org.telbelor.greenpower.mobiledata.MobileDataAdapter;
import org.telbelor.greenpower.mobiledata.MobileDataAdapterFactory;
import org.telbelor.greenpower.notification.NotificationController;
import org.telbelor.greenpower.notification.NotificationFactory;
import org.telbelor.greenpower.receiver.ReceiverRegistry;
import org.telbelor.greenpower.storage.ServiceStore;
import org.telbelor.greenpower.sync.SyncManager;
import org.telbelor.greenpower.telephony.CallStateMonitor;
import org.telbelor.greenpower.widget.GPAppWidgetProvider;

/**
 * Controls intent messages, including monitoring of screen, and turning on and
 * off of Wifi.
 */
@SuppressLint("NewApi")
public class GreenPowerService extends Service {

    /**
     * Tag for every DebugLog call in this class; it is the runtime simple class name, so a
     * subclass would log under its own name.
     */
    private String logTag = this.getClass().getSimpleName();
    /**
     * Delays in milliseconds, judging by how they are compared with differences of
     * System.currentTimeMillis(); onCreate scales both by a process-dependent factor before use.
     * licenseCheckDelay gates the signature and license checks in enforceLicenseAndSignature, and
     * tamperCheckDelay is compared in the screen-off handler. Being static, the scaled values are
     * shared by every instance in the process.
     */
    private static double licenseCheckDelay = 686952.0d, tamperCheckDelay = 400722.0d;
    /**
     * Plain Binder returned by onBind with no added methods, so a binding client gets no interface
     * and every command has to arrive as an intent through startService.
     */
    private IBinder binder;
    /**
     * Bounded FIFO between onStartCommand, which produces on the main thread, and the
     * IntentConsumer thread; capacity 40, created in onCreate and recreated by
     * checkConsumerThreadHealth only when it is null.
     */
    private BlockingQueue queue;
    /**
     * The controllers and adapters below are created in onCreate and then used from the consumer
     * thread; handleEvent does not null-check most of them, so it relies on onCreate having
     * finished.
     */
    private WifiController wifiController;
    private MobileDataAdapter mobileDataAdapter;
    /**
     * Created lazily by handleBluetoothFeatureAdded, and only when the BLUETOOTH feature is
     * enabled; its other uses sit behind the same feature check, except in onDestroy, where a null
     * value is caught by the surrounding try block.
     */
    private BluetoothController bluetoothController;
    private BrightnessController brightnessController;
    private AudioModeController audioController;
    /**
     * Settings singleton; handlers re-read it on every event rather than caching values in fields
     * here, so a changed preference applies at the next event.
     */
    private AppSettings settings;
    private AppMonitor appMonitor;
    private LocaleUpdater localeUpdater;
    private GpsDisabler gpsDisabler;
    private AlarmScheduler alarmScheduler;
    /**
     * Persisted pause flag and last intent time; isServicePaused decides whether the first
     * dispatch chain of handleEvent runs and which receivers are registered.
     */
    private ServiceStore pauseState;
    private SettingsAdapter settingsAdapter;
    /**
     * Supplies the call state read on ACTION_PHONE_STATE_CHANGED and checked by the turn-on and
     * turn-off paths so that radios are left alone during calls unless data is to be kept.
     */
    private CallStateMonitor phoneStateMonitor;
    private PowerAdapter powerAdapter;
    /**
     * Three receiver groups are used through it: permanent ones registered for the service's whole
     * life, the screen-on receiver that the screen off and screen on handlers toggle, and pausable
     * ones dropped by pauseService and re-added by handleEventResume.
     */
    private ReceiverRegistry receiverRegistry;
    private NotificationController notificationManager;
    /**
     * Both stay null unless GOOGLE_LICENSE_CHECK is enabled at onCreate; the license branch of
     * enforceLicenseAndSignature and onDestroy check licenseChecker before using it.
     */
    private LicenseManager licenseChecker;
    private LicenseVerifier licenseStatus;
    private SyncManager syncManager;
    private AppLicenseManager appConfiguration;
    /**
     * locationAdapter may stay null when no provider is available; every location-based Wifi path
     * checks it together with the LOCATION_BASED_WIFI feature and the user setting.
     */
    private LocationProvider locationAdapter;
    private WifiLocationTracker wifiLocationChecker;
    /**
     * Reports whether traffic is flowing and when its next reading is due; scheduleTrafficCheck
     * and turnOffWirelessIfIdle postpone switching off while it reports traffic.
     */
    private TrafficMonitor trafficMonitor;
    /**
     * Latest heartbeat PendingIntent created in handleEvent; kept so onDestroy can cancel the
     * pending heartbeat alarm.
     */
    private PendingIntent heartbeatIntent;

    /**
     * Handler on the main looper; used once in onCreate to run the first state evaluation 5
     * seconds later on the main thread rather than on the consumer thread.
     */
    private Handler mainHandler;

    /**
     * Used to manage queue of intents
     */
    private int threadCount;
    /**
     * Current consumer thread, replaced by checkConsumerThreadHealth when it has died or been
     * interrupted; threadCount only numbers the thread names, giving QueueConsumer0,
     * QueueConsumer1 and so on.
     */
    private Thread consumerThread;

    /**
     * Set once the license notification has been removed
     */
    private static boolean licenseWarned = false;

    /**
     * Registered content observers
     */
    private Collection contentObservers;

    /**
     * Used in wait-loop and telephone detection.
     */
    private boolean callInProgress = false;
    /**
     * Counts consecutive waits granted by turnOffWirelessIfIdle while Wifi or mobile data is still
     * coming up; it is capped at 2 and reset only when that method reaches its switch-off branch.
     */
    private int waitCount = 0;
    /**
     * Last call state seen by the phone-state handler; the OFFHOOK case compares with it so that
     * only an IDLE to OFFHOOK transition, an outgoing call, turns Bluetooth on there.
     */
    private int phoneState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Previous Wifi state, used only to log each transition as old > new in the
     * WIFI_STATE_CHANGED_ACTION branch.
     */
    private int lastWifiState = WifiManager.WIFI_STATE_UNKNOWN;

    /**
     * lastCheckTime starts at service creation and is the reference for the license and tamper
     * delays; enforceLicenseAndSignature sets it to 0 once the signature delay has passed, which
     * makes that check run once. lastConsumerCheckTime limits consumer interrupts to one per 10
     * seconds.
     */
    private long lastCheckTime, lastConsumerCheckTime;
    /**
     * Used to manage lock screen state
     */
    private boolean screenOffFlag = false;

    /**
     * Set when Wifi should come on but the last known location is not in range of any recorded
     * Wifi place; the location-updated branch then enables Wifi once a fix is in range.
     * disableWifiAndCancelTimeoutCheckAlarm clears it whenever Wifi is switched off.
     */
    private boolean wifiPendingLocation = false;

    /**
     * Set once when the license branch of enforceLicenseAndSignature stops event handling; from
     * then on pauseService does nothing and handleEventResume no longer re-registers receivers or
     * observers.
     */
    private boolean serviceStopped = false;

    /**
     * Condition objects built once in onCreate and evaluated through Conditions.isMet against live
     * settings and controller state. powerSourceStatePolicy and chargeStatePolicy decide whether
     * radios should stay on; wifiPolicy is required before Wifi is switched on by events and
     * before turnOffWirelessIfIdle may switch anything off.
     */
    private SettingsStateCondition wifiPolicy;
    private PowerSourceStateCondition powerSourceStatePolicy;
    private ChargeStateCondition chargeStatePolicy;

    private PowerSourceCondition powerSourcePolicy;

    /**
     * Built from the license manager, settings and appMonitor, and passed as an extra precondition
     * to the event-driven turn-on paths, but not to the one in handleChangeManageAPN.
     */
    private AppsModeCondition appsModePolicy;

    /**
     * Builds a one-line summary of settings, power and both radios for verbose logs. It returns an
     * empty string whenever DebugLog is disabled, so callers can concatenate it freely. Each part
     * is skipped while its field is still null, which lets it run during onCreate, and an
     * exception from a getter is logged while the partial string is still returned.
     */
    private String describeState() {
        String s = "";
        if (DebugLog.isEnabled()) {
            try {
                if (settings != null) {
                    s = "isDay=" + settings.isDay();
                    s += ", mngWifi=" + settings.isManageWifi();
                    s += ", mngAPN=" + settings.isManageApn();
                }
                if (powerAdapter != null) {
                    s += ", scOn=" + powerAdapter.isScreenOn();
                    s += ", pwOn=" + powerAdapter.isPluggedIn();
                }
                if (wifiController != null) {
                    s += " [WIFI (state=" + wifiController.getWifiStateName()
                            + ") Enbd=" + wifiController.isWifiEnabled()
                            + ", ManDsbd=" + wifiController.isManuallyDisabled()
                            + ", DisPnd=" + wifiController.isWifiDisabling()
                            + ", ManEnbd=" + wifiController.isManuallyEnabled()
                            + ", EnbdPnd=" + wifiController.isWifiEnabling()
                            + "]";
                }
                if (mobileDataAdapter != null) {
                    s += " [MOBILE: " + mobileDataAdapter
                            + ", ManDsbd=" + mobileDataAdapter.isManuallyDisabled()
                            + ", DisPnd=" + mobileDataAdapter.isDisableDelayed()
                            + ", ManEnbd=" + mobileDataAdapter.isManuallyEnabled()
                            + ", EnbdPnd=" + mobileDataAdapter.isEnableDelayed()
                            + "]";
                }
            } catch (Exception e) {
                DebugLog.errorWithException(logTag, "Exception: ", e);
            }
        }
        return s;
    }

    /**
     * Broadcasts the info-screen update action so that any open screen can redraw; failures are
     * only logged, so callers need no guard of their own.
     */
    private void sendInfoScreenUpdate() {
        try {
            DebugLog.verbose(logTag, "updateInfoScreen");
            Intent i = new Intent("org.telbelor.greenpower.intent.ACTION_UPDATE_INFOSCREEN");
            this.sendBroadcast(i);
        } catch (Exception e) {
            DebugLog.errorWithException(logTag, "Exception: ", e);
        }

    }

    /**
     * Last battery percentage seen; starting at -1 makes the first ACTION_BATTERY_CHANGED always
     * count as a change.
     */
    private int batteryLevel = -1;

    /**
     * Result of the signature probe in onCreate: hashCode of the first signature modulo 100, so a
     * value from -99 to 99, or -1 when the probe fails; it stays 0 when SIGNATURE_CHECK is
     * disabled.
     */
    private int signatureHash;

    private String configFileName = "GPP131.xml";
    /**
     * enforceLicenseAndSignature compares twice signatureHash with this value, so only a
     * signatureHash of 3 passes, since 3 × 2 = 6.
     */
    private int signatureThreshold = 6;
    private int tamperStatus = -1;

    /**
     * Set from FLAG_DEBUGGABLE in onCreate; when true, logging is forced on and handleEvent skips
     * enforceLicenseAndSignature. It starts as true, so it stays true if reading the flag throws.
     */
    private boolean debuggable = true;

    /**
     * Switches the feature registry to the full set at once: premium features on, and ads,
     * purchase offers and the presence and license checks off. The two broadcasts close open
     * preference screens and refresh the info screen so they redraw with the new features, and the
     * notification is rebuilt. Called from onCreate when the app-of-the-day flag is set and from
     * the matching intent.
     */
    private void enableAllFeatures() {
        FeatureRegistry.enable(Feature.WIDGET);
        FeatureRegistry.enable(Feature.NIGHT_MODE);
        FeatureRegistry.enable(Feature.APPS);
        FeatureRegistry.disable(Feature.ADS);
        FeatureRegistry.disable(Feature.GET_PREMIUM);
        FeatureRegistry.enable(Feature.CUSTOM_NOTIF);
        FeatureRegistry.disable(Feature.PURCHASE_FEATURES);
        FeatureRegistry.disable(Feature.CHECK_FREE_PRESENT);
        FeatureRegistry.disable(Feature.CHECK_PRO_PRESENT);
        FeatureRegistry.disable(Feature.GOOGLE_LICENSE_CHECK);
        FeatureRegistry.enable(Feature.LOCATION_BASED_WIFI);
        Intent intent =
                new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS");
        this.sendBroadcast(intent);
        intent = new Intent("org.telbelor.greenpower.intent.ACTION_UPDATE_INFOSCREEN");
        this.sendBroadcast(intent);
        NotificationController x = NotificationController.getInstance(this.getApplicationContext());
        x.updateNotification(true);
    }

    /**
     * Service main entry point for the activity.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out the empty binder and changes no state.
        DebugLog.info(logTag, "onBind()");
        return binder;
    }

    /**
     * Builds every controller, writes device limits into settings, registers receivers and, unless
     * paused, starts the managed behaviour. Order matters: settings must exist before logging and
     * features are configured, the queue and consumer must exist before intents arrive,
     * controllers must exist before the condition objects that wrap them, and receivers come last.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Stretches both delays by a factor from 1.00 to 1.99 taken from the process id, floored
        // to whole milliseconds. For pid 12345: 12345 % 100 = 45, the factor is 1.45, and
        // licenseCheckDelay becomes floor(686952 × 1.45) = 996080.
        final int pid = android.os.Process.myPid();
        final double factor = (100d + (pid % 100)) / 100d;
        licenseCheckDelay = Math.floor(licenseCheckDelay * factor);
        tamperCheckDelay = Math.floor(tamperCheckDelay * factor);

        // Starts the clock for the license and tamper delays at service creation.
        lastCheckTime = System.currentTimeMillis();

        mainHandler = new Handler(this.getMainLooper());

        // With capacity 40, queue.add in onStartCommand throws once 40 intents are waiting; that
        // intent is then dropped and only a warning is logged.
        queue = new ArrayBlockingQueue(40);

        binder = new Binder();

        appConfiguration = AppLicenseManager.getInstance(this);

        settings = AppSettings.getInstance(this);
        // The app-of-the-day flag enables every feature before the WIDGET check below runs, so on
        // such a day the widget is not disabled.
        final boolean dotd = settings.isAppOfTheDay();
        if (dotd) {
            enableAllFeatures(); // Apps of the day!
        }

        // Without the WIDGET feature the widget provider component is disabled; flag 0 omits
        // DONT_KILL_APP, so the platform may restart the package to apply the change.
        if (!FeatureRegistry.isEnabled(Feature.WIDGET)) {
            final Context context = this.getApplicationContext();
            final ComponentName r = new ComponentName(context, "org.telbelor.greenpower.widget.GPAppWidgetProvider");
            try {
                getPackageManager().setComponentEnabledSetting(r, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            } catch (Exception e) {
                DebugLog.errorWithException(logTag, "Exception disabling widget: " + e.getMessage(), e);
            }
        }

        localeUpdater = new LocaleUpdater(this);
        // Logging follows the user setting from here on, and is forced on further down when the
        // package is debuggable.
        DebugLog.setEnabled(settings.isExternalLogging());
        DebugLog.info(logTag, "onCreate()");

        // Starts the consumer thread now so that the first onStartCommand can enqueue into a
        // running loop.
        checkConsumerThreadHealth();

        alarmScheduler = AlarmScheduler.getInstance(this);
        // The alarm receiver registered here is unregistered again at the start of onDestroy.
        alarmScheduler.registerAlarmReceiver();

        brightnessController = new BrightnessController(this);

        mobileDataAdapter = MobileDataAdapterFactory.create(this);
        wifiController = new WifiController(this);
        pauseState = new ServiceStore(this);
        notificationManager = NotificationController
                .getInstance(this);
        trafficMonitor = new TrafficMonitor(settings);

        appMonitor = AppMonitor.getInstance(this);

        appsModePolicy = new AppsModeCondition(appConfiguration, settings, appMonitor);

        // Decides from the current list settings whether app monitoring runs; see
        // updateAppsWhitelistState.
        updateAppsWhitelistState();

        settingsAdapter = new SettingsAdapter(this);
        audioController = new AudioModeController(this);
        gpsDisabler = new GpsDisabler(this);

        // Location-based Wifi is switched off in settings when no provider exists or
        // isGooglePlayAvailable is false; an exception here is only logged and can leave
        // wifiLocationChecker null.
        try {
            locationAdapter = LocationProviderFactory.getProvider(this);
            if (locationAdapter == null || !locationAdapter.isGooglePlayAvailable()) {
                settings.disableLocationBasedWifi();
            }
            wifiLocationChecker = new WifiLocationTracker(this);
        } catch (Exception ex) {
            DebugLog.warn(logTag, "exception" + ex.getMessage());
        }

        // Purchases are restored only when the in-app purchase feature is enabled.
        if (AppLicenseManager.isFeatureEnabled(Feature.PURCHASE_FEATURES)) {
            BillingManager.getInstance(this).restore();
        }

        contentObservers = new Vector();

        if (AppLicenseManager.isFeatureEnabled(Feature.GOOGLE_LICENSE_CHECK)) {
            try {
                licenseChecker = LicenseManager.getInstance(this);
                licenseStatus = new LicenseVerifier(this);
            } catch (Exception ex) {
                DebugLog.warnWithException(logTag, "exception17" + ex, ex);
            }
        }

        powerAdapter = PowerAdapter.getInstance(this);
        syncManager = SyncManager.getInstance(this);

        DebugLog.debug(logTag, settings.toString());

        phoneStateMonitor = new CallStateMonitor(this);

        if (AppLicenseManager.isFeatureEnabled(Feature.SIGNATURE_CHECK)) {

            // Reads the signing signatures of a package whose name is assembled from string
            // pieces, through reflection, and keeps hashCode % 100 of the first one. The flags
            // passed to getPackageInfo derive from this class's simple name: 17 characters give
            // (17 − 1) × 4 = 64, so renaming the class changes them. Any failure leaves newNum at
            // -1.
            final int obfLvl = getClass().getSimpleName().length() - 1;
            final int obfFactor = obfLvl * 4;

            int newNum = -1;
            try {
                PackageInfo p = getPackageManager().getPackageInfo(DebugLog.rot13("bet") + configFileName.charAt(6) + DebugLog.rot13("tcb") + configFileName.charAt(6) + DebugLog.rot13("terracbjre2"), obfFactor);
                Field f = p.getClass().getField(DebugLog.rot13("fvtangherf"));
                Object[] x = (Object[]) f.get(p);
                newNum = (x[0].hashCode()) % 100;
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            signatureHash = newNum;
        }

        DebugLog.info(logTag, "getVersionAndDate(): "
                + appConfiguration.getVersionLabel());
        // Installs a process-wide handler for uncaught exceptions, which also covers the consumer
        // thread.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger());

        // A running instance that has CHECK_PRO_PRESENT enabled handles this action in handleEvent
        // by turning off boot startup and stopping itself.
        if (AppLicenseManager.isFeatureEnabled(Feature.CHECK_FREE_PRESENT)) {
            Intent i = new Intent("org.telbelor.greenpower.intent.ACTION_PREMIUM_STARTING");
            this.sendBroadcast(i);
        }

        // Turns the system power saver off when the user chose that option.
        if (settings.isSystemPowerSaverDisabled()) {
            settingsAdapter.disablePowerSaver();
        }

        // Settings are forced off for features this device cannot support, so later handlers can
        // rely on the setting alone.
        if (!mobileDataAdapter.isApnSupported()) {
            settings.setManageApn(false);
        }

        // Without a Wifi system service, Wifi management and the hotspot check are disabled in
        // settings.
        final Object wifiService = this.getSystemService(Context.WIFI_SERVICE);
        if (wifiService == null) {
            settings.setManageWifi(false);
            settings.disableWifiHotspotCheck();
        }

        // A debuggable package always logs and, through the debuggable field, skips license
        // enforcement in handleEvent; an exception here keeps the initial true.
        try {
            debuggable = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            if (debuggable) {
                DebugLog.setEnabled(true);
            }
        } catch (final Exception e) {
        }
        // Register receivers for android permanent events
        receiverRegistry = new ReceiverRegistry(this);
        // Permanent and screen-on receivers are registered even while paused, which is why the
        // second dispatch chain of handleEvent still sees their intents.
        receiverRegistry.registerPermanent();
        receiverRegistry.registerScreenOn();

        // Condition objects wrap settings and controllers, so they must be built after both exist.
        wifiPolicy = new SettingsStateCondition(settings, wifiController);
        powerSourceStatePolicy = new PowerSourceStateCondition(settings, powerAdapter);
        chargeStatePolicy = new ChargeStateCondition(settings, powerAdapter);
        powerSourcePolicy = new PowerSourceCondition(settings, powerAdapter);

        // Only an unpaused service registers the pausable receivers, the content observers, the
        // day/night alarm and the Bluetooth checks; handleEventResume performs the same steps
        // later for a paused one.
        if (!pauseState.isServicePaused()) {

            // register other broadcasts only if such broadcasts are active
            receiverRegistry.registerPausable();
            registerContentObservers();
            scheduleDayNightChange();
            handleBluetoothFeatureAdded();
            // First evaluation, 5 seconds after creation on the main thread. With the screen on it
            // refreshes the airplane notice and applies the current day or night settings; with
            // the screen off it sets the turn-off alarm when a managed radio is on, and otherwise
            // the turn-on alarm after the off duration.
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (powerAdapter.isScreenOn()) {
                        updateAirplaneState();
                        handleAlarmDayNight();
                    } else {
                        if ((settings.isManageWifi() && wifiController.isWifiEnabled()) || (settings.isManageApn() && mobileDataAdapter.isMobileDataEnabled())) {
                            scheduleWirelessOff(false);
                        } else {
                            scheduleWirelessOn();
                        }
                    }
                }
            }, 5000);
        }
        // Only logs the tamper status in words: 0 reads as not tampered and any other value as
        // tampered with the number appended.
        try {

            if (appConfiguration != null && AppLicenseManager.isFeatureEnabled(Feature.TAMPER_CHECK)) {
                DebugLog.verbose(logTag, "tpc=" + tamperStatus);
            }
            String ab;
            switch (tamperStatus) {
                case 0:
                    ab = "not tampered";
                    break;
                default:
                    ab = "tampered (" + tamperStatus + ")";
                    break;
            }
            DebugLog.verbose(logTag, "tpcstr=" + ab);
        } catch (Exception e) {

        }
    }

    /**
     * Releases what onCreate set up and applies the exit action, each radio getting the configured
     * ExitAction only while it is managed and NONE otherwise. The first three calls share the
     * outer try, so an exception in them skips all later cleanup and is only logged; the later
     * steps have their own try blocks so one failure does not stop the rest.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.info(logTag, "onDestroy()");
        try {
            notificationManager.reset();
            alarmScheduler.unRegisterAlarmReceiver();
            trafficMonitor.stopMonitoring();
            try {
                receiverRegistry.unregisterAll();
            } catch (final Exception e) {
                DebugLog.warnWithException(logTag, "unregisterReceiver exception: "
                        + e.getMessage(), e);
            }
            try {
                unregisterContentObserver();
            } catch (final Exception e) {
                DebugLog.warnWithException(logTag, "unregisterContentObserver exception: "
                        + e.getMessage(), e);
            }

            try {
                ExitAction v = settings.isManageWifi() ? settings.getExitAction() : ExitAction.NONE;
                wifiController.onDestroy(v);
            } catch (final Exception e) {
                DebugLog.warnWithException(logTag, "onDestroy exception: " + e.getMessage(),
                        e);
            }
            try {
                ExitAction v = settings.isManageApn() ? settings.getExitAction() : ExitAction.NONE;
                mobileDataAdapter.onDataSwitchChanged(v);
            } catch (final Exception e) {
                DebugLog.warnWithException(logTag, "onDestroy exception: " + e.getMessage(),
                        e);
            }

            try {
                bluetoothController.release();
            } catch (final Exception e) {
                DebugLog.warnWithException(logTag, "onDestroy exception: " + e.getMessage(),
                        e);
            }

            DebugLog.verbose(logTag, "destroying mLocationAdapter start : " + locationAdapter);
            if (locationAdapter != null) {
                DebugLog.verbose(logTag, "destroying mLocationAdapter calling onDestroy()");
                locationAdapter.destroy();
            }
            DebugLog.verbose(logTag, "destroying mLocationAdapter end");

            // Clears the persisted pause flag and intent time so that the next start begins
            // unpaused.
            pauseState.clearStore();

            if (AppLicenseManager.isFeatureEnabled(Feature.GOOGLE_LICENSE_CHECK) && licenseChecker != null) {
                try {
                    licenseChecker.destroy();
                } catch (Exception ex) {
                    DebugLog.warnWithException(logTag, "exception15" + ex, ex);
                }
            }

            // Cancelled only on the API levels where handleEvent sets the heartbeat;
            // heartbeatIntent is still null if no intent was handled, and any error here is only
            // logged.
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // stop reminder
                    alarmManager.cancel(heartbeatIntent);
                }
            } catch (Exception e) {
                DebugLog.warn(logTag, "stopHeartbeat: " + e.getMessage());
            }
        } catch (Exception e) {
            DebugLog.info(logTag, "Quit:" + e);
        }
    }

    /**
     * Runs on the main thread and only enqueues, returning at once while the consumer thread does
     * the work. Logging is re-read from settings on every start so that a changed preference
     * applies immediately. START_STICKY lets the system recreate the service after it is killed;
     * such a restart can bring a null intent, which leaves id empty and is not queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStart(intent, startId);
        DebugLog.setEnabled(settings.isExternalLogging());
        String id = "";

        try {
            id = intent.getAction();
            DebugLog.info(logTag, "onStartCommand(" + id + ")");
        } catch (final Exception e) {
        }

        // Replaces a dead consumer or interrupts a stalled one before the new intent is queued.
        checkConsumerThreadHealth();

        try {
            if (queue != null && intent != null) {
                queue.add(intent);
            }
        } catch (final Exception e) {
            DebugLog.warnWithException(logTag, "Exception in enqueing:"
                    + e.getMessage(), e);
        }

        DebugLog.verbose(logTag, "onStartCommand: add=" + id + " new size="
                + queue.size());

        return START_STICKY;
    }

    /**
     * Schedules a restart of the service when its task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The restart is a one-shot service PendingIntent fired 10 seconds later on the
        // elapsed-time clock without waking the device, so it fires at the first wake after that.
        // Its intent has no action, so handleEvent matches no branch and only re-arms the
        // heartbeat and records the intent time.
        DebugLog.info(logTag, "onTaskRemoved");
        Intent restartIntent = new Intent(getApplicationContext(), getClass());
        restartIntent.setPackage(getPackageName());
        PendingIntent service = PendingIntent.getService(getApplicationContext(), 1, restartIntent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000, service);
    }

    /**
     * Synchronized because onCreate and every onStartCommand call it. A missing, dead or
     * interrupted consumer is replaced by a new thread on the same queue, so waiting intents are
     * kept. A live consumer with more than 20 waiting intents is interrupted at most once per 10
     * seconds; its next take() then throws, its loop ends, and the following call here starts a
     * replacement.
     */
    private synchronized void checkConsumerThreadHealth() {
        if (queue == null) {
            queue = new ArrayBlockingQueue(40);
        }
        if (consumerThread == null || !consumerThread.isAlive() || consumerThread.isInterrupted()) {
            DebugLog.warn(logTag, "checkConsumerThreadHealth dead "
                    + (consumerThread != null ? consumerThread.getId() : "")
                    + ", starting new one");
            consumerThread = new Thread(new IntentConsumer(queue), "QueueConsumer"
                    + threadCount++);
            consumerThread.start();
        } else {
            if (queue.size() > 20
                    && System.currentTimeMillis() - lastConsumerCheckTime > 10000) {
                DebugLog.warn(logTag, "checkConsumerThreadHealth interrupting "
                        + consumerThread.getId());
                lastConsumerCheckTime = System.currentTimeMillis();
                consumerThread.interrupt();
            }
        }
    }

    /**
     * Reacts to features unlocked at run time: BLUETOOTH creates and arms the Bluetooth controller
     * and NIGHT_MODE schedules the day/night alarm, while other names only lead to the screen
     * refresh broadcasts. Feature.valueOf throws for a name that is not a Feature constant, and
     * that exception reaches the consumer loop.
     */
    private void handleFeaturesAdded(Intent intent) {
        String[] features = intent.getStringArrayExtra("EXTRA_FEATURES_ADDED");
        if (features != null) {
            for (String feature : features) {

                Feature f = Feature.valueOf(feature);

                if (Feature.BLUETOOTH == f) {
                    handleBluetoothFeatureAdded();
                } else if (Feature.NIGHT_MODE == f) {
                    scheduleDayNightChange();
                }
            }
            sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS"));
            sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_UPDATE_INFOSCREEN"));
        }
    }

    /**
     * Consumer loop over the shared queue: take() blocks until an intent arrives, and intents are
     * handled strictly one at a time in arrival order. Any exception from handleEvent, or an
     * interrupt while waiting, ends the loop and the thread; checkConsumerThreadHealth replaces it
     * on the next start command, and the failed intent is not retried.
     */
    private final class IntentConsumer implements Runnable {

        private final BlockingQueue queue;

        IntentConsumer(final BlockingQueue queue) {
            this.queue = queue;
        }

        public final void run() {
            DebugLog
                    .info(logTag, "Thread starts: " + Thread.currentThread().getId());
            while (true) {
                try {
                    String id;
                    final Intent intent = (Intent) queue.take();
                    try {
                        // The queue rejects null elements, so intent is never null here; the catch
                        // only keeps the logging step from failing.
                        id = intent.getAction();
                    } catch (Exception ex) {
                        id = "";
                    }

                    DebugLog.verbose(logTag, "consume starting: " + id + "("
                            + Thread.currentThread().getId() + ")");
                    handleEvent(intent);

                    DebugLog.verbose(logTag, "consume finished: " + id + "("
                            + Thread.currentThread().getId() + ")");
                } catch (final Exception ex) {

                    DebugLog.errorWithException(logTag, "Consumer Exception: " + ex,
                            ex);
                    break;
                }
            }
            DebugLog
                    .info(logTag, "Thread finishes: " + Thread.currentThread().getId());
        }
    }

    private boolean tamperDetected;

    /**
     * main intent processor Should respond quickly
     */
    public final void handleEvent(final Intent intent) {

        // Runs on the consumer thread. Two dispatch chains follow: the first only while the
        // service is not paused, the second always, with some of its branches checking the pause
        // flag themselves. No action string appears in both chains, so an intent reaches at most
        // one branch.
        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        // Battery broadcasts are too frequent to log and skip license enforcement; every other
        // action triggers enforcement unless the package is debuggable.
        if (!Intent.ACTION_BATTERY_CHANGED.equals(action)) { // Battery is called so often that it creates noise
            DebugLog.debug(logTag, "handleEvent() action: " + action);
            DebugLog.verbose(logTag, describeState());
            if (!debuggable) {
                enforceLicenseAndSignature();
            }
        }

        // Records the time of the latest handled intent in the pause store before any branch runs.
        pauseState.setLastIntentTime(System.currentTimeMillis());

        // Re-arms a 10-minute wake-up alarm (600000 ms) on every intent, so the heartbeat fires
        // only after 10 minutes without any handled intent. The same intent with request code 0
        // and no flags yields the same PendingIntent, so set() replaces the earlier alarm instead
        // of adding one. The heartbeat action matches no branch below; its only effect is to
        // re-arm itself and record the intent time.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                DebugLog.info(logTag, "setHeartbeatAlarm()");
                Intent notificationIntent = new Intent(this, GreenPowerService.class).setAction("org.telbelor.greenpower.intent.ACTION_HEARTBEAT");
                heartbeatIntent = PendingIntent.getService(this.getApplicationContext(), 0, notificationIntent, 0);

                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000, heartbeatIntent);
            }
        } catch (Exception ex) {
            DebugLog.warn(logTag, "setHeartbeatAlarm: " + ex.getMessage());
        }

        if (!pauseState.isServicePaused()) {

            // A state change that the controller did not request is treated as a manual change by
            // the user: it is marked on the controller and the manual policy decides.
            // DISABLE_MANAGE stops managing Wifi and posts a notice, KEEP_MANAGE only keeps the
            // mark, and ENFORCE reverses the change. getExtras() failing or any controller error
            // is caught and logged below.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                try {
                    final int curWifiState = intent.getExtras().getInt(
                            WifiManager.EXTRA_WIFI_STATE);
                    DebugLog.debug(logTag, "Wifi state: "
                            + WifiController.stateToString(lastWifiState) + " > "
                            + WifiController.stateToString(curWifiState));

                    switch (curWifiState) {

                        // A disable the controller did not start; the manual mark makes the
                        // turn-on paths leave Wifi alone until it is cleared, for example on
                        // screen off under KEEP_MANAGE. ENFORCE turns Wifi back on only when
                        // airplane mode permits it and either the screen is on or the screen-off
                        // policy is SCHEDULED.
                        case WifiManager.WIFI_STATE_DISABLING:
                            if (settings.isManageWifi() && !wifiController
                                    .isWifiEnabled() && !wifiController
                                    .isDisablePending()) {

                                wifiController.setWifiManuallyDisabled(true);
                                ManualPolicy connPolicy = settings.getWifiManualPolicy();
                                DebugLog.verbose(logTag, "Wifi. No pending action. Manual policy=" + connPolicy);
                                if (connPolicy == ManualPolicy.DISABLE_MANAGE) {
                                    notificationManager.addNotification(NotificationFactory.createNotification(this, 100));
                                    settings.setManageWifi(false);
                                    sendInfoScreenUpdate();
                                } else if (connPolicy == ManualPolicy.KEEP_MANAGE) {
                                    // Don't change it
                                } else if (connPolicy == ManualPolicy.ENFORCE) {
                                    if (!settingsAdapter.isAirplaneMode() || settings.isWifiAllowAirplane()) {
                                        DebugLog.verbose(logTag, "Enforce WIFI back on");
                                        boolean screenOff = !powerAdapter.isScreenOn();
                                        if (!screenOff || WifiScreenOffPolicy.SCHEDULED == settings.getWifiScreenOffPolicy()) {
                                            enableWifiAndSetTimeoutAlarm(false, wifiPolicy, appsModePolicy);
                                        }
                                    }
                                }
                            }
                            break;

                        // Mobile data that turnOffWirelessIfIdle marked disable-delayed is
                        // switched off only now, after Wifi has finished turning off, so the two
                        // radios go off in sequence. A disable that follows a manual enable by the
                        // user and was not the controller's own restores management and removes
                        // notice 113 from the manual-enable path and the not-managed notice 102.
                        case WifiManager.WIFI_STATE_DISABLED:
                            if (mobileDataAdapter.isDisableDelayed() && settings.isManageApn()) {
                                disableMobileDataAndCancelCheckConnectedAlarm();
                                mobileDataAdapter.setDisableDelayed(false);
                            }

                            if (!wifiController.isDisablePending() && wifiController.isManuallyEnabled()) {
                                notificationManager.removeNotification(113);
                                notificationManager.removeNotification(102);
                                settings.setManageWifi(true);

                                sendInfoScreenUpdate();
                            }

                            wifiController.onWifiStateChanged(curWifiState);

                            break;

                        // An enable the controller did not request is marked as manual and cancels
                        // any pending turn-on alarm, since the radio is already coming up. Under
                        // ENFORCE it is switched straight back off unless the power-source
                        // condition says radios should stay on.
                        case WifiManager.WIFI_STATE_ENABLING:
                            if (settings.isManageWifi() && !wifiController.isEnablePending()) {

                                ManualPolicy connPolicy = settings.getWifiManualPolicy();
                                DebugLog.verbose(logTag, "Wifi. No pending action. Manual policy=" + connPolicy);

                                wifiController.setWifiManuallyEnabled(true);
                                if (alarmScheduler.isPending("ACTION_ALARM_TO_TURN_ON_WIRELESS", AlarmScheduler.AlarmType.ALARM_REGULAR)) {
                                    alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_REGULAR);
                                }
                                if (connPolicy == ManualPolicy.DISABLE_MANAGE) {
                                    notificationManager.addNotification(NotificationFactory.createNotification(this, 113));
                                    settings.setManageWifi(false);
                                    sendInfoScreenUpdate();
                                } else if (connPolicy == ManualPolicy.KEEP_MANAGE) {
                                    // Don't change it
                                } else if (connPolicy == ManualPolicy.ENFORCE) {
                                    if (!Conditions.isMet(powerSourceStatePolicy)) { // We are NOT on power
                                        DebugLog.verbose(logTag, "Enforce WIFI back off");
                                        disableWifiAndCancelTimeoutCheckAlarm();
                                    }

                                }
                            }

                            break;

                        // Mirror of the DISABLED case: Wifi re-enabled by the user after a manual
                        // disable restores management and removes notices 100 and 102.
                        case WifiManager.WIFI_STATE_ENABLED:
                            if (!wifiController.isEnablePending() && wifiController.isManuallyDisabled()) {
                                notificationManager.removeNotification(100);
                                notificationManager.removeNotification(102);
                                settings.setManageWifi(true);
                                sendInfoScreenUpdate();
                            }

                            wifiController.onWifiStateChanged(curWifiState);

                            break;

                        // With the screen off, an unknown Wifi state is marked as a manual
                        // disable, which keeps the turn-on paths from touching Wifi until the mark
                        // is cleared; the case then falls through to default.
                        case WifiManager.WIFI_STATE_UNKNOWN:
                            if (!powerAdapter.isScreenOn()) {
                                DebugLog.info(logTag, "WIFI_STATE_UNKNOWN: Temporary disabling Wifi");

                                wifiController.setWifiManuallyDisabled(true);
                            }
                        default:
                            break;
                    }

                    // Update last state for next round
                    lastWifiState = curWifiState;

                    DebugLog.verbose(logTag, describeState());
                } catch (final Exception e) {
                    DebugLog.warnWithException(logTag,
                            "Exception in handleEventWifiStateChanged: "
                            + e.getMessage(), e);
                }

            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // Supplicant changes are only dumped to the log, and only while external logging
                // is on.
                if (settings.isExternalLogging()) {
                    DiagnosticsReport.dumpIntentExtras(intent);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen off drops the screen-on receiver, resets the one-sync-per-unlock flag and
                // cancels the unlock-delay alarm.
                receiverRegistry.unregisterScreenOn();
                screenOffFlag = false;
                alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_SCREEN_UNLOCK);

                // do not cancel pending alarm if wifi is still to be enabled or if APN is still to be enabled
                if (!alarmScheduler.isPending("ACTION_ALARM_TO_TURN_ON_WIRELESS", AlarmScheduler.AlarmType.ALARM_REGULAR)
                        || ((settings.isManageWifi() && wifiController.isWifiEnabled())
                        || (settings.isManageApn() && mobileDataAdapter.isMobileDataEnabled()))) {
                    DebugLog.verbose(logTag, "handleEventScreenOff() reset alarm");
                    alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_REGULAR);
                    // Starts the screen-off delay; when it expires,
                    // ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED runs turnOffWirelessIfIdle if the
                    // screen is still off. The cancel just before it takes only the ALARM_REGULAR
                    // type, so it also drops a pending turn-off or traffic-check alarm.
                    alarmScheduler.setAlarm(System.currentTimeMillis()
                            + settings.getScreenOffWirelessDelayMillis(),
                            AlarmScheduler.AlarmType.ALARM_REGULAR, "ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED");
                } else {
                    DebugLog.verbose(logTag, "handleEventScreenOff() keep pending alarm");
                }

                // Under KEEP_MANAGE a manual toggle only lasts until the screen goes off, so
                // clearing the marks hands the radio back to the service for the next cycle; the
                // other policies keep the marks.
                if (ManualPolicy.KEEP_MANAGE == settings.getWifiManualPolicy()) {
                    wifiController.setWifiManuallyDisabled(false);
                    wifiController.setWifiManuallyEnabled(false);
                }
                if (ManualPolicy.KEEP_MANAGE == settings.getMobileDataManualPolicy()) {
                    mobileDataAdapter.setMobileDataManuallyDisabled(false);
                    mobileDataAdapter.setMobileDataManuallyEnabled(false);
                }
                // Monitoring is scheduled to stop on every screen off; the screen-on branch calls
                // updateAppsWhitelistState, which can start it again.
                appMonitor.scheduleStopMonitoring();

                if (settings.isManageGps()) {
                    // never disable GPS at shutdown while a GPS whitelisted app is running
                    if (appMonitor != null && !appMonitor.isGpsWhitelistAppsActive()) {
                        gpsDisabler.disableGps();
                    }
                }

                // The Wifi sleep policy is written to system settings on each screen off while
                // both Wifi management and that option are on; failures are only logged.
                try {
                    if (settings.isManageWifi()) {
                        if (settings.isManageWifiSleepPolicy()) {
                            settingsAdapter.setWifiSleepPolicy();
                        }
                    }
                } catch (final Exception e) {
                    DebugLog.errorWithException(logTag,
                            "Exception: " + e.getMessage(), e);
                }

                // TAMPER DETECTION
                try {
                    if (tamperStatus != 0 && AppLicenseManager.isFeatureEnabled(Feature.TAMPER_CHECK) && (System.currentTimeMillis() - lastCheckTime) > tamperCheckDelay) {
                        tamperDetected = true;
                        DebugLog.verbose(logTag, "klm mstc");
                    }
                } catch (Exception ex) {

                }

                DebugLog.verbose(logTag, describeState());
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // CONNECTED and DISCONNECTED are handled per network type by matching the
                // lower-cased type name with Locale.US, so the match does not depend on the device
                // language; other states are ignored.
                final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                DebugLog.debug(logTag, "NetworkInfo = " + networkInfo);
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_UPDATE_ADS"));

                    if (settings.isCheckTraffic()) {
                        trafficMonitor.startMonitoring();
                    }

                    // A mobile connection settles the adapter's pending state and cancels the
                    // 5-second connection check set by enableMobileDataAndSetTimeoutAlarm. A Wifi
                    // connection clears a delayed enable and, with location-based Wifi, records
                    // the network at the last known location so it can be found again.
                    if (networkInfo.getTypeName().toLowerCase(Locale.US).contains("mobile")) {
                        mobileDataAdapter.onNetworkStateChanged(networkInfo.getState());
                        alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_CHECK_MOBILE_DATA_CONNECTED);
                    } else if (networkInfo.getTypeName().toLowerCase(Locale.US).contains("wifi")) {
                        wifiController.setEnableDelayed(false);
                        if (AppLicenseManager.isFeatureEnabled(Feature.LOCATION_BASED_WIFI) && settings.isLocationBasedWifi() && locationAdapter != null) {
                            wifiLocationChecker.registerLocation(locationAdapter.getLastLocation(), wifiController.getConnectionInfo());
                        }
                    }

                    // Location updates restart whenever a network connects while Wifi is managed
                    // and location-based Wifi is available.
                    if (settings.isManageWifi()) {
                        if (AppLicenseManager.isFeatureEnabled(Feature.LOCATION_BASED_WIFI) && settings.isLocationBasedWifi() && locationAdapter != null) {
                            locationAdapter.startRefresh();
                        }
                    }

                    // Forced sync on connect: with Wifi-only sync a mobile connection is ignored.
                    // With the screen off, the on-schedule option syncs at once; with the screen
                    // on, the screen-on option syncs at once or 5 seconds later through
                    // ACTION_ALARM_SYNC_START.
                    if (settings.isSyncForce()) {

                        if (!settings.isSyncWifiOnly() || !networkInfo.getTypeName().toLowerCase(Locale.US).contains("mobile")) {
                            if (settings.isSyncOnSchedule() && !powerAdapter.isScreenOn()) {
                                DebugLog.debug(logTag, "handleEventConnectivityChanged()");
                                scheduleSync(false);
                            } else if (settings.isSyncOnScreenOn() && powerAdapter.isScreenOn()) {
                                if (settings.isSyncOnScreenOnDelay()) {
                                    DebugLog.debug(logTag, "handleEventConnectivityChanged()");
                                    scheduleSync(true);
                                } else {
                                    DebugLog.debug(logTag, "handleEventConnectivityChanged()");
                                    scheduleSync(false);
                                }
                            }
                        }
                    }
                } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {

                    // A mobile disconnect completes a disable; an enable requested while it was
                    // disconnecting, which enableMobileDataAndSetTimeoutAlarm records as
                    // enable-delayed, is carried out now. Traffic monitoring stops only when Wifi
                    // is not on or coming up either.
                    if (networkInfo.getTypeName().toLowerCase(Locale.US).contains("mobile")) {
                        mobileDataAdapter.onNetworkStateChanged(networkInfo.getState());
                        if (mobileDataAdapter.isEnableDelayed()) {
                            enableMobileDataAndSetTimeoutAlarm(appsModePolicy);
                        }

                        if (!wifiController.isWifiEnabledOrEnabling()) {
                            trafficMonitor.stopMonitoring();
                        }
                    } else if (networkInfo.getTypeName().toLowerCase(Locale.US).contains("wifi")) {
                        // A Wifi disconnect completes the controller's disable; an enable
                        // postponed because Wifi was still disabling is retried here, under the
                        // same screen-off policy as elsewhere.
                        if (wifiController.isEnableDelayedSet()) {
                            wifiController.setEnableDelayed(false);

                            boolean screenOff = !powerAdapter.isScreenOn();
                            if (!screenOff || WifiScreenOffPolicy.SCHEDULED == settings.getWifiScreenOffPolicy()) {
                                enableWifiAndSetTimeoutAlarm(false, wifiPolicy, appsModePolicy);
                            }
                        }

                        if (mobileDataAdapter.isMobileDataDisabled()) {
                            trafficMonitor.stopMonitoring();
                        }
                    }
                }
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                handleEventAirplaneModeChanged();
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {

                // No radio is switched here directly: OFFHOOK only marks callInProgress and lets
                // the traffic check switch radios off, and IDLE after such a call calls
                // handleEventForceSync to bring them back, both only when data is not kept during
                // calls.
                int oldPhoneState = phoneState;
                phoneState = phoneStateMonitor.getCallState();

                switch (phoneState) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        DebugLog.verbose(logTag, "IDLE");

                        if (!settings.isKeepDataOnCall()) {
                            if (callInProgress) {
                                handleEventForceSync();
                            }
                        }
                        // Bluetooth that was turned on for a call is switched off when the call
                        // ends, if the user chose that.
                        if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH) && settings.isManageBluetooth() && bluetoothController.isEnabled()) {
                            if (bluetoothController.isEnabledByCall() && settings.isBtOffCallEnd()) {
                                bluetoothController.disable();
                            }
                        }
                        callInProgress = false;
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        DebugLog.verbose(logTag, "RINGING");
                        // An incoming call may turn Bluetooth on; enable(true) is the
                        // call-triggered variant whose state isEnabledByCall checks at call end.
                        if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH) && settings.isManageBluetooth() && !bluetoothController.isEnabledOrEnabling()) {
                            if (settings.isBtOnIfCallReceived()) {
                                bluetoothController.enable(true);
                            }
                        }
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        DebugLog.verbose(logTag, "OFFHOOK");
                        if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH) && settings.isManageBluetooth() && !bluetoothController.isEnabledOrEnabling()) {
                            // Only a call started from IDLE, an outgoing one, enables Bluetooth
                            // here; answering a ringing call was already handled in the RINGING
                            // case.
                            if (oldPhoneState == TelephonyManager.CALL_STATE_IDLE && settings.isBtOnIfCallMade()) {
                                bluetoothController.enable(true);
                            }
                        }
                        // isTurningOn is true when any managed radio is on; only then is the call
                        // recorded and the traffic check started toward switching radios off.
                        if (!settings.isKeepDataOnCall()) {
                            boolean isTurningOn = settings.isManageApn() && mobileDataAdapter.isMobileDataEnabled()
                                    || settings.isManageWifi() && wifiController.isWifiEnabled();
                            if (isTurningOn) {
                                callInProgress = true;
                                scheduleTrafficCheck();
                            }
                        }
                        break;
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)
                    || "com.teslacoilsw.widgetlocker.intent.UNLOCKED".equals(action)
                    || "com.teslacoilsw.widgetlocker.intent.HIDDEN".equals(action)
                    || "com.nanoha.UNLOCKED".equals(action)
                    || "com.jiubang.goscreenlock.unlock".equals(action)) {

                // Unlock broadcasts from the system and from several third-party lock screens are
                // treated alike; the unlock-delay alarm is dropped because the unlock has already
                // happened.
                alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_SCREEN_UNLOCK);

                notificationManager.update();

                // screenOffFlag allows one forced sync per screen-on session under the UNLOCK
                // policies: it is set here after the first unlock and reset on screen off, so
                // repeated unlock broadcasts do not sync again.
                if (!screenOffFlag && (settings.getScreenTogglePolicy() == ScreenTogglePolicy.UNLOCK || settings.getScreenTogglePolicy() == ScreenTogglePolicy.UNLOCK_TIMEOUT)) {
                    handleEventForceSync();
                    screenOffFlag = true;
                }

                // With the UNLOCK toggle policy for Bluetooth, the unlock itself turns Bluetooth
                // on through enableByUser.
                if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH) && settings.isManageBluetooth() && settings.getBtScreenTogglePolicy().equals(ScreenTogglePolicy.UNLOCK) && !bluetoothController.isEnabledOrEnabling()) {
                    bluetoothController.enableByUser();
                }

                DebugLog.verbose(logTag, describeState());
            } else if ("ACTION_ALARM_WIFI_ENABLE_DELAYED_TIMEOUT".equals(action)) {

                // The delayed Wifi enable set by enableWifiAndSetTimeoutAlarm(true, ...) comes
                // back here and is retried with blnExecInitial false and an empty condition list.
                enableWifiAndSetTimeoutAlarm(false, new Condition[0]);
            } else if ("ACTION_LOCATION_UPDATED_OLD_API".equals(action)
                    || "ACTION_LOCATION_UPDATED_NEW_API".equals(action)) {

                DebugLog.info(logTag, "handleEventLocationUpdated");

                // On each fix: a connected Wifi is recorded at this place. Otherwise, in range of
                // a recorded place, Wifi is turned on only if an earlier request was deferred
                // through wifiPendingLocation and the user has not turned it off; with the screen
                // off that enable is itself deferred 20 seconds, and only under the SCHEDULED
                // policy. Out of range, an enabled but unconnected Wifi that the user did not
                // enable is switched off.
                if (AppLicenseManager.isFeatureEnabled(Feature.LOCATION_BASED_WIFI) && settings.isLocationBasedWifi() && locationAdapter != null) {
                    Location current = locationAdapter.getLastLocation();
                    if (wifiController.isWifiEnabled() && wifiController.isWifiConnected()) {
                        wifiLocationChecker.registerLocation(current, wifiController.getConnectionInfo());
                    } else {
                        if (wifiLocationChecker.isWifiInRange(current)) {
                            if (!wifiController.isWifiEnabled() && !wifiController.isManuallyDisabled() && wifiPendingLocation) {

                                boolean screenOff = !powerAdapter.isScreenOn();
                                if (screenOff) {
                                    if (WifiScreenOffPolicy.SCHEDULED == settings.getWifiScreenOffPolicy()) {
                                        enableWifiAndSetTimeoutAlarm(true, wifiPolicy, appsModePolicy);
                                    }
                                } else {
                                    enableWifiAndSetTimeoutAlarm(false, wifiPolicy, appsModePolicy);
                                }
                            } else if (wifiController.isWifiConnected()) {
                                wifiLocationChecker.registerLocation(current, wifiController.getConnectionInfo());
                            }
                        } else {
                            if (wifiController.isWifiEnabled() && !wifiController.isWifiConnected() && !wifiController.isManuallyEnabled()) {
                                disableWifiAndCancelTimeoutCheckAlarm();
                            }
                        }
                    }
                    locationAdapter.onLocationUpdated(intent);
                    // The location screen is refreshed after every fix that passes the feature
                    // check.
                    sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_UPDATE_LOCATION_WIFI_SCREEN"));
                }

            } else if ("ACTION_WHITELIST_PREFERENCE_ACTIVITY_PAUSED".equals(action)) {
                handleEventWhitelistPreferenceActivityPaused();
            } else if ("ACTION_BLACKLIST_PREFERENCE_ACTIVITY_PAUSED".equals(action)) {
                handleEventBlacklistPreferenceActivityPaused();
            } else if ("ACTION_GPS_WHITELIST_PREFERENCE_ACTIVITY_PAUSED".equals(action)) {
                // After the GPS whitelist is edited, the cached list is reloaded and monitoring is
                // re-evaluated.
                DebugLog.verbose(logTag, "handleEventWhitelistPreferenceActivityPaused()");
                appMonitor.refreshGpsWhitelistApps();
                updateAppsWhitelistState();
            } else if ("org.telbelor.greenpower.intent.ACTION_WHITELIST_APP_LAUNCHED".equals(action)) {
                // With whitelist priority a launched whitelisted app always turns radios on; with
                // blacklist priority it does so only while no blacklisted app is running.
                if (settings.getAppsWhiteBlackPriority() == ListPriority.WHITELIST) {
                    handleEventMustTurnOnWireless(false);
                } else {
                    if (!appMonitor.isBlacklistAppsActive()) {
                        handleEventMustTurnOnWireless(false);
                    }
                }
            } else if ("org.telbelor.greenpower.intent.ACTION_WHITELIST_APP_STOPPED".equals(action)) {
                // A stopped whitelisted app lets the traffic check decide whether the managed
                // radios that are on may go off.
                if ((settings.isManageWifi() && wifiController.isWifiEnabled()) || (settings.isManageApn() && mobileDataAdapter.isMobileDataEnabled())) {
                    scheduleTrafficCheck();
                }
            } else if ("org.telbelor.greenpower.intent.ACTION_BLACKLIST_APP_LAUNCHED".equals(action)) {
                // A launched blacklisted app starts the traffic check toward switching off, unless
                // whitelist priority applies and a whitelisted app is still running.
                if (settings.getAppsWhiteBlackPriority() == ListPriority.BLACKLIST || !appMonitor.isWhitelistAppsActive()) {
                    if ((settings.isManageWifi() && wifiController.isWifiEnabled()) || (settings.isManageApn() && mobileDataAdapter.isMobileDataEnabled())) {
                        scheduleTrafficCheck();
                    }
                }
            } else if ("org.telbelor.greenpower.intent.ACTION_BLACKLIST_APP_STOPPED".equals(action)) {
                // When the blacklisted app stops, any managed radio that is off is turned on
                // again.
                if ((settings.isManageWifi() && !wifiController.isWifiEnabled()) || (settings.isManageApn() && !mobileDataAdapter.isMobileDataEnabled())) {
                    handleEventMustTurnOnWireless(false);
                }
            } else if ("KEY_ENABLE_APPS".equals(action)) {
                handleEventEnableAppsChanged();
            } else if ("KEY_MANAGE_GPS".equals(action)) {
                DebugLog.verbose(logTag, "handleEventManageGPSChanged()");
                appMonitor.refreshPrefsCache();
                updateAppsWhitelistState();
            } else if ("ACTION_ALARM_SYNC_START".equals(action)) {
                // The delayed sync alarm calls back with false, so the sync runs now.
                scheduleSync(false);
            }

        }

        // This second chain runs whether or not the service is paused. The screen-off delay acts
        // only if the screen is still off when it expires.
        if ("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED".equals(action)) {
            if (!powerAdapter.isScreenOn()) {
                turnOffWirelessIfIdle();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // Re-registered even while paused, because the SCREEN_OFF branch unregistered it.
            receiverRegistry.registerScreenOn();
            if (!pauseState.isServicePaused()) {

                if (settings.isManageWifi()) {
                    if (AppLicenseManager.isFeatureEnabled(Feature.LOCATION_BASED_WIFI) && settings.isLocationBasedWifi() && locationAdapter != null) {
                        locationAdapter.startRefresh();
                    }
                }

                if (settings.getScreenTogglePolicy() == ScreenTogglePolicy.ON) {
                    handleEventForceSync();
                    DebugLog.verbose(logTag, describeState());
                }

                // Under UNLOCK_TIMEOUT, if no unlock arrives within 5 seconds,
                // ACTION_ALARM_SCREEN_UNLOCK_DELAY_EXPIRED forces the sync anyway; an unlock
                // cancels that alarm first.
                if (settings.getScreenTogglePolicy() == ScreenTogglePolicy.UNLOCK_TIMEOUT) {
                    alarmScheduler.setAlarm(System.currentTimeMillis() + 5000, AlarmScheduler.AlarmType.ALARM_SCREEN_UNLOCK, "ACTION_ALARM_SCREEN_UNLOCK_DELAY_EXPIRED");
                }
                if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH) && settings.isManageBluetooth() && settings.getBtScreenTogglePolicy().equals(ScreenTogglePolicy.ON) && !bluetoothController.isEnabledOrEnabling()) {
                    bluetoothController.enableByUser();
                }
            }
            // The notification and app monitoring are refreshed on every screen on, paused or not.
            notificationManager.update();
            updateAppsWhitelistState();
        } else if ("org.telbelor.greenpower.intent.ACTION_PREMIUM_STARTING".equals(action)) {
            DebugLog.verbose(logTag, "handleEventPremiumStarting ");
            try {
                // Only an instance with CHECK_PRO_PRESENT enabled reacts: boot startup is turned
                // off, the free screens are told to close and the service stops itself.
                if (AppLicenseManager.isFeatureEnabled(Feature.CHECK_PRO_PRESENT)) {
                    settings.disableBootStartup();

                    Intent ifo = new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_FREE_SCREENS");
                    sendBroadcast(ifo);
                    stopSelf();
                }
            } catch (Exception ex) {
                DebugLog.verbose(logTag, "Exception = " + ex.getMessage());
            }
        } else if ("ACTION_ALARM_TO_TURN_OFF_WIRELESS".equals(action)) {
            // The turn-off alarm does not switch anything directly; scheduleTrafficCheck waits
            // while traffic flows.
            scheduleTrafficCheck();
        } else if ("ACTION_ALARM_CHECK_TRAFFIC".equals(action)) {
            // The traffic-check alarm re-enters turnOffWirelessIfIdle, which may set another
            // traffic check if traffic continues.
            turnOffWirelessIfIdle();
        } else if ("ACTION_ALARM_TO_TURN_ON_WIRELESS".equals(action)) {
            // fromAlarm true skips the on-schedule sync in handleEventMustTurnOnWireless.
            handleEventMustTurnOnWireless(true);
        } else if ("KEY_MANAGE_APN".equals(action)) {
            handleChangeManageAPN();
        } else if ("KEY_MANAGE_WIFI".equals(action)) {
            handleChangeManageWifi();
        } else if ("ACTION_ALARM_CHANGE_DAY_NIGHT".equals(action)) {
            // The day/night alarm and every change to the night schedule re-run the whole
            // day/night application.
            handleAlarmDayNight();
        } else if ("KEY_NIGHT_SCHEDULE_IS_UNIQUE".equals(action)
                || "KEY_NIGHT_SCHEDULE_COMMON".equals(action)
                || "KEY_NIGHT_SCHEDULE_MONDAY".equals(action)
                || "KEY_NIGHT_SCHEDULE_TUESDAY".equals(action)
                || "KEY_NIGHT_SCHEDULE_WEDNESDAY".equals(action)
                || "KEY_NIGHT_SCHEDULE_THURSDAY".equals(action)
                || "KEY_NIGHT_SCHEDULE_FRIDAY".equals(action)
                || "KEY_NIGHT_SCHEDULE_SATURDAY".equals(action)
                || "KEY_NIGHT_SCHEDULE_SUNDAY".equals(action)
                || "KEY_ENABLE_NIGHT".equals(action)) {

            handleAlarmDayNight();
        } else if ("KEY_WIRELESS_ON_IF_POWER_ON".equals(action)
                || "KEY_SCREEN_TOGGLE_POLICY_DAY".equals(action)
                || "KEY_WIRELESS_ON_IF_POWER_ON_NIGHT".equals(action)
                || "KEY_SCREEN_TOGGLE_POLICY_NIGHT".equals(action)) {

            // Power-on and screen-toggle preferences affect both radios, so both are re-evaluated.
            handleChangeManageWifi();
            handleChangeManageAPN();
        } else if ("KEY_NIGHT_ALL_OFF".equals(action)) {

            // Update AP mode in case it changed
            updateAirplaneMode();

            // Turn off Wifi and mobile data, if needed
            handleChangeManageWifi();
            handleChangeManageAPN();

        } else if ("KEY_NIGHT_AIRPLANE".equals(action)) {
            updateAirplaneMode();
        } else if ("KEY_CHECK_TRAFFIC".equals(action)) {
            if (settings.isCheckTraffic()) {
                trafficMonitor.startMonitoring();
            }
        } else if ("KEY_DISPLAY_NOTIFICATION".equals(action)
                || "KEY_NOTIF_WIFI_MGMT".equals(action)
                || "KEY_NOTIF_APN_MGMT".equals(action)
                || "KEY_NOTIF_BATTERY_LEFT"
                .equals(action)) {

            // Notice 102 for Wifi and 101 for mobile data are shown only while that radio is
            // unmanaged and its notice option is on, mobile data also needing APN support; a
            // managed radio's notice is left as it is.
            if (!settings.isManageWifi()) {
                if (settings.isNotifWifiMgmt()) {
                    notificationManager.addNotification(NotificationFactory.createNotification(this, 102));
                } else {
                    notificationManager.removeNotification(102);
                }
            }

            if (!settings.isManageApn()) {
                if (settings.isNotifApnMgmt() && mobileDataAdapter.isApnSupported()) {
                    notificationManager.addNotification(NotificationFactory.createNotification(this, 101));
                } else {
                    notificationManager.removeNotification(101);
                }
            }

            notificationManager.update();
        } else if ("ACTION_MOBILE_DATA_SETTING_CHANGED".equals(action)) {
            // The mobile data setting was changed outside of the service
            DebugLog.debug(logTag, "handleChangeMobileDataSetting() " + describeState());
            ManualPolicy connPolicy = settings.getMobileDataManualPolicy();
            DebugLog.verbose(logTag, "Mobile data manual policy=" + connPolicy);

            // The new setting is compared with the adapter's marks: the opposite manual mark means
            // the user undid an earlier manual change, so management returns; the adapter's own
            // pending mark means the change was the service's; anything else is a new user change,
            // handled by the manual policy as for Wifi.
            if (settingsAdapter.getMobileDataSetting() == MobileDataState.OFF) {
                if (mobileDataAdapter.isManuallyEnabled()) {
                    mobileDataAdapter.setMobileDataManuallyEnabled(false);
                    notificationManager.removeNotification(101);
                    settings.setManageApn(true);
                } else if (mobileDataAdapter.isManuallyDisabledState()) {
                    // The app's own switch off (its disabled-pending mark): settle the mark
                    mobileDataAdapter.onNetworkStateChanged(NetworkInfo.State.DISCONNECTED);
                } else if (!mobileDataAdapter.isDisableDelayed() && settings.isManageApn()) {
                    mobileDataAdapter.setMobileDataManuallyDisabled(true);
                    if (connPolicy == ManualPolicy.DISABLE_MANAGE) {
                        notificationManager.addNotification(NotificationFactory.createNotification(this, 110));
                        settings.setManageApn(false);
                        sendInfoScreenUpdate();
                    } else if (connPolicy == ManualPolicy.KEEP_MANAGE) {
                        // Don't change it
                    } else if (connPolicy == ManualPolicy.ENFORCE) {
                        // ENFORCE does not re-enable mobile data while airplane mode is on.
                        if (!settingsAdapter.isAirplaneMode()) {
                            DebugLog.verbose(logTag, "Enforce mobile data back on");
                            enableMobileDataAndSetTimeoutAlarm();
                        }
                    }

                }
            } else if (settingsAdapter.getMobileDataSetting() == MobileDataState.ON) {
                if (mobileDataAdapter.isManuallyDisabled()) {
                    mobileDataAdapter.setMobileDataManuallyDisabled(false);
                    notificationManager.removeNotification(101);
                    settings.setManageApn(true);
                } else if (mobileDataAdapter.isManuallyEnabledState()) {
                    // The app's own switch on (its enabled-pending mark): settle the mark
                    mobileDataAdapter.onNetworkStateChanged(NetworkInfo.State.CONNECTED);
                } else if (!mobileDataAdapter.isEnableDelayed() && settings.isManageApn()) {

                    mobileDataAdapter.setMobileDataManuallyEnabled(true);

                    // A manual enable makes a pending turn-on alarm pointless, so it is cancelled.
                    if (alarmScheduler.isPending("ACTION_ALARM_TO_TURN_ON_WIRELESS", AlarmScheduler.AlarmType.ALARM_REGULAR)) {
                        alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_REGULAR);
                    }
                    if (connPolicy == ManualPolicy.DISABLE_MANAGE) {
                        notificationManager.addNotification(NotificationFactory.createNotification(this, 112));
                        settings.setManageApn(false);
                        sendInfoScreenUpdate();
                    } else if (connPolicy == ManualPolicy.KEEP_MANAGE) {
                        // Don't change it
                    } else if (connPolicy == ManualPolicy.ENFORCE) {
                        if (!settingsAdapter.isAirplaneMode()) {
                            DebugLog.verbose(logTag, "Enforce mobile data back off");
                            disableMobileDataAndCancelCheckConnectedAlarm();
                        }
                    }

                }
            }

        } else if ("ACTION_ALARM_SCREEN_UNLOCK_DELAY_EXPIRED".equals(action)) {
            DebugLog.info(logTag, "handleEventScreenUnlockDelayExpired");
            handleEventForceSync();
        } else if ("ACTION_ALARM_WIFI_CONNECTION_CHECK_TIMEOUT".equals(action)) {
            try {
                // Wifi is enabled but did not connect in time: turn it off
                if (settings.isManageWifi() && settings.isWifiConnectionCheckTimeout() && wifiController.isWifiEnabled() && !wifiController.isWifiConnected()) {
                    wifiController.disableWifi();
                }
            } catch (Exception ex) {
                DebugLog.errorWithException(logTag, "Exception: ", ex);
            }
        } else if ("ACTION_MENU_PAUSE_PRESSED".equals(action)
                || GPAppWidgetProvider.ACTION_TOGGLE_PAUSE
                .equals(action)) {
            // Toggles between paused and running
            if (!pauseState.isServicePaused()) {
                handleEventPause(null);
            } else {
                handleEventResume();
            }
        } else if (GPAppWidgetProvider.ACTION_INIT
                .equals(action)) {
            // Widget initialisation shows the persisted pause state.
            updateWidget(pauseState.isServicePaused());
        } else if ("KEY_LANGUAGE".equals(action)) {
            // A language change reapplies the locale and restarts or closes the open screens.
            refreshActivity();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // detect changes in blue tooth state
            if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH)) {
                final int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);

                bluetoothController.handleState(state);
                if (settings.isManageBluetooth()) {
                    DebugLog.debug(logTag, bluetoothController.toString());
                    // STATE_OFF cancels any scan; when BluetoothController.isDisabledByManager()
                    // is true, enable(false) is called, otherwise the periodic check alarm is
                    // cancelled.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        bluetoothController.cancelDeviceScan();
                        if (BluetoothController.isDisabledByManager()) {
                            bluetoothController.enable(false);
                        } else {
                            alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_BLUETOOTH_CHECK);
                        }
                    }
                    // Bluetooth that was enabled for a call while the phone is already idle is
                    // switched off again when the call-end option is set; otherwise the periodic
                    // check is armed and paired devices may be connected.
                    if (state == BluetoothAdapter.STATE_ON) {
                        if (bluetoothController.isEnabledByCall() && phoneStateMonitor.isIdle() && settings.isBtOffCallEnd()) {
                            bluetoothController.disable();
                        } else {
                            alarmScheduler.setAlarm(System.currentTimeMillis() + settings.getBtCheckPeriodMillis(),
                                    AlarmScheduler.AlarmType.ALARM_BLUETOOTH_CHECK, "ACTION_ALARM_BT_CHECK");
                            if (settings.isBtAutoConnectPaired()) {
                                bluetoothController.connectPairedDevices();
                            }
                        }
                    }
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            // A scan start arms the check alarm as a fallback and clears the found-device storage
            // and counts before ACTION_FOUND intents arrive.
            if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH)) {
                DebugLog.debug(logTag, bluetoothController.toString());
                if (settings.isManageBluetooth()) {
                    alarmScheduler.setAlarm(System.currentTimeMillis() + settings.getBtCheckPeriodMillis(),
                            AlarmScheduler.AlarmType.ALARM_BLUETOOTH_CHECK, "ACTION_ALARM_BT_CHECK");
                }
                bluetoothController.clearStorage();
                bluetoothController.resetAnyDeviceCount();

            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            // At scan end Bluetooth stays on only if the device policy is satisfied, a paired
            // device for PAIRED or any device for ANY, or the power-on option applies while
            // plugged in; otherwise it is disabled. The next check is armed in every case.
            if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH) && settings.isManageBluetooth() && BluetoothController.isDiscovering()) {
                DebugLog.debug(logTag, bluetoothController.toString());
                bluetoothController.cancelDeviceScan();
                if (settings.getBtDevicesTogglePolicy()
                        .equals(BtDevicesTogglePolicy.PAIRED)) {

                    if (bluetoothController.hasPairedDevices()) {
                        // Don´t disable bluetooth
                    } else {
                        if (settings.isBtOnIfPowerOn()
                                && powerAdapter.isPluggedIn()) {
                            // Don´t disable bluetooth
                        } else {
                            bluetoothController.disable();
                        }
                    }
                } else if (settings.getBtDevicesTogglePolicy()
                        .equals(BtDevicesTogglePolicy.ANY)) {

                    if (bluetoothController.hasAnyDevices()) {
                        // Don´t disable bluetooth
                    } else {
                        if (settings.isBtOnIfPowerOn()
                                && powerAdapter.isPluggedIn()) {
                            // Don´t disable bluetooth
                        } else {
                            bluetoothController.disable();
                        }
                    }
                }
                alarmScheduler.setAlarm(System.currentTimeMillis() + settings.getBtCheckPeriodMillis(),
                        AlarmScheduler.AlarmType.ALARM_BLUETOOTH_CHECK, "ACTION_ALARM_BT_CHECK");
            }
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH)) {
                DebugLog.debug(logTag, bluetoothController.toString());

                final BluetoothDevice device = (BluetoothDevice) intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Bonded devices are counted as paired finds and all others as any-device finds.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    bluetoothController.addFoundPairedDevice();
                } else {
                    bluetoothController.addFoundAnyDevice();
                }
            }

        } else if ("ACTION_ALARM_BT_CHECK".equals(action)) {

            // Periodic Bluetooth check; applyBluetoothPolicy re-arms this alarm itself.
            applyBluetoothPolicy();

        } else if ("org.telbelor.greenpower.intent.ACTION_NOTIFICATION_UPDATE".equals(action)) {
            DebugLog.info(logTag, "handleNotificationUpdate");
            notificationManager.update();
        } else if ("KEY_MANAGE_BLUETOOTH".equals(action)) {

            handleBluetoothCheck();

        } else if ("KEY_BT_CHECK_PERIOD".equals(action)
                || "KEY_BT_DEVICES_TOGGLE_POLICY"
                .equals(action)
                || "KEY_BT_SCREEN_TOGGLE_POLICY"
                .equals(action)
                || "KEY_BT_ON_IF_POWER_ON"
                .equals(action)) {

            rescheduleBluetoothCheck();

        } else if ("KEY_BT_AUTO_CONNECT_PAIRED"
                .equals(action)) {

            if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH)) {
                if (settings.isManageBluetooth() && settings.isBtAutoConnectPaired()) {
                    bluetoothController.connectPairedDevices();
                }
            }

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

            if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH)) {
                DebugLog.debug(logTag, bluetoothController.toString());
                bluetoothController.addConnectedDevice();
            }

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
                .equals(action)) {

            if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH)) {
                DebugLog.debug(logTag, bluetoothController.toString());
                // Under the CONNECTED policy every disconnect arms a check one period later, where
                // applyBluetoothPolicy disables Bluetooth if nothing is connected.
                bluetoothController.removeConnectedDevice();
                if (settings.isManageBluetooth() && settings
                        .getBtDevicesTogglePolicy()
                        .equals(BtDevicesTogglePolicy.CONNECTED)) {
                    alarmScheduler.setAlarm(System.currentTimeMillis() + settings.getBtCheckPeriodMillis(),
                            AlarmScheduler.AlarmType.ALARM_BLUETOOTH_CHECK, "ACTION_ALARM_BT_CHECK");
                }
            }
        } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

            try {
                DebugLog.debug(logTag, "handleEventBatteryChanged()");

                // A missing level extra reads as 0. The UI is refreshed only when the percentage
                // changed and the screen is on, while the stored level updates whenever it
                // changed.
                int level = intent.getIntExtra("level", 0);

                if (batteryLevel != level) {
                    DebugLog.verbose(logTag, "handleEventBatteryChanged last: " + batteryLevel + "%, new: " + level + "%");
                    if (powerAdapter.isScreenOn()) {
                        notificationManager.update();
                        sendInfoScreenUpdate();
                    }
                    batteryLevel = level;
                }
            } catch (Exception ex) {
                DebugLog.errorWithException(logTag, "Exception: " + ex.getMessage(), ex);
            }
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {

            // Power connected: mobile data and then Wifi are re-evaluated, sync may run when a
            // usable network is connected, and Bluetooth may come on under the power-on option.
            if (!pauseState.isServicePaused()) {
                handleChangeManageAPN();
                handleChangeManageWifi();
                if (settings.isSyncForce()) {
                    if (settings.isSyncIfCharging()) {
                        if (wifiController.isWifiConnected() || !settings.isSyncWifiOnly() && mobileDataAdapter.isMobileDataConnected()) {
                            DebugLog.verbose(logTag, "handleEventPowerConnected() forceSync");
                            scheduleSync(settings.isSyncOnScreenOnDelay());
                        }
                    }
                }

                if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH) && settings.isManageBluetooth() && settings.isBtOnIfPowerOn() && !bluetoothController.isEnabledOrEnabling()) {
                    bluetoothController.enableByUser();
                }

                notificationManager.update();
                if (settings.isManageWifi()) {
                    if (AppLicenseManager.isFeatureEnabled(Feature.LOCATION_BASED_WIFI) && settings.isLocationBasedWifi() && locationAdapter != null) {
                        locationAdapter.startRefresh();
                    }
                }
            }
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {

            if (!pauseState.isServicePaused()) {

                // Power disconnected: both radios are re-evaluated, which can start the traffic
                // check toward switching off, and managed Bluetooth goes off at once or through
                // the normal policy.
                handleChangeManageAPN();
                handleChangeManageWifi();

                if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH)) {
                    if (settings.isManageBluetooth() && bluetoothController.isEnabledOrEnabling()) {
                        if (settings.isBtInstantOffWhenPowerOff()) {
                            bluetoothController.disable();
                        } else {
                            applyBluetoothPolicy();
                        }
                    }
                }

                notificationManager.update();

                if (settings.isManageWifi()) {
                    if (AppLicenseManager.isFeatureEnabled(Feature.LOCATION_BASED_WIFI) && settings.isLocationBasedWifi() && locationAdapter != null) {
                        locationAdapter.startRefresh();
                    }
                }
            }
        } else if ("KEY_MOBILE_DATA_TOGGLE_METHOD".equals(action)) {

            // Changing the toggle method first tells the old adapter to leave mobile data on, then
            // builds a new adapter for the new method; marks held by the old adapter, such as
            // manual flags, are not carried over.
            mobileDataAdapter.onDataSwitchChanged(ExitAction.ON);
            mobileDataAdapter = MobileDataAdapterFactory.create(this);

        } else if ("KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL".equals(action)
                || "KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE".equals(action)) {

            // Day and night brightness keys go through the same method, which applies a change
            // only when it belongs to the current period.
            handleChangeDisplayBrightness(intent);

        } else if ("KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL".equals(action)
                || "KEY_DAY_DISPLAY_BRIGHTNESS_MODE".equals(action)) {

            handleChangeDisplayBrightness(intent);
        } else if ("KEY_NIGHT_AUDIO_MODE".equals(action)) {
            handleAudioMode();

        } else if ("KEY_WIFI_ALLOW_AIRPLANE".equals(action)) {
            // Airplane notice 105 is removed when Wifi may run in airplane mode, and otherwise
            // shown if airplane mode is on right now.
            if (settings.isWifiAllowAirplane()) {
                notificationManager
                        .removeNotification(105);
            } else if (settingsAdapter.isAirplaneMode()) {
                notificationManager
                        .addNotification(NotificationFactory.createNotification(this, 105));
            }
        } else if ("KEY_EXTERNAL_LOGGING".equals(action)) {
            DebugLog.setEnabled(settings.isExternalLogging());
        } else if ("ACTION_ALARM_CHECK_MOBILE_DATA_CONNECTED".equals(action)) {
            DebugLog.info(logTag, "handleEventCheckMobileDataConnected");
            // Five seconds after an enable, if neither mobile data nor Wifi is connected, enabling
            // is requested once more; no further check alarm is set.
            if (!mobileDataAdapter.isMobileDataConnected() && !wifiController.isWifiConnected()) {
                mobileDataAdapter.enableMobileData();
            }
        } else if ("org.telbelor.greenpower.api.action.ACTION_API_PAUSE".equals(action)) {
            // External API pause reads the client and data-change extras; the notification actions
            // below reuse it by adding the data-change extra to their own intent.
            handleEventPause(intent);
        } else if ("org.telbelor.greenpower.api.action.ACTION_API_RESUME".equals(action)) {
            handleEventResume();
        } else if ("ACTION_NOTIFICATION_PAUSE_ON".equals(action)) {
            handleEventPause(intent.putExtra("org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE", "DATA_ON"));
        } else if ("ACTION_NOTIFICATION_PAUSE_OFF".equals(action)) {
            handleEventPause(intent.putExtra("org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE", "DATA_OFF"));
        } else if ("ACTION_NOTIFICATION_RESUME".equals(action)) {
            handleEventResume();
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // Package additions, removals and media mounts invalidate the app monitor's cached app
            // list.
            if (appMonitor != null) {
                appMonitor.invalidateApps();
            }
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            if (appMonitor != null) {
                appMonitor.invalidateApps();
            }
        } else if ("ACTION_REFRESH_SETTINGS".equals(action)) {
            // Full reload: settings are re-read, then every derived state is recomputed in turn.
            settings.reloadSettings();

            handleAlarmDayNight();
            handleEventAirplaneModeChanged();
            handleBluetoothCheck();
            refreshActivity();
            updateLocationWifi();
            handleEventEnableAppsChanged();
            sendInfoScreenUpdate();
        } else if ("KEY_WIFI_LOCATION_BASED".equals(action)) {
            updateLocationWifi();
        } else if ("ACTION_STARTED_AT_BOOT".equals(action)) {
            // Boot and activity starts resume a paused service and then clear the store, so the
            // pause flag and last intent time start fresh.
            handleEventResume();
            pauseState.clearStore();
        } else if ("ACTION_STARTED_BY_ACTIVITY".equals(action)) {
            handleEventResume();
            pauseState.clearStore();
        } else if ("ACTION_FEATURE_ADDED".equals(action)) {
            handleFeaturesAdded(intent);
        } else if ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_FREE_SCREENS".equals(action)) {
            // These close actions arrive as service intents and are re-sent as broadcasts for the
            // open screens.
            DebugLog.info(logTag, "sendBroadcast ACTION_CLOSE_ALL_FREE_SCREENS");
            sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_FREE_SCREENS"));
        } else if ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS".equals(action)) {

            DebugLog.info(logTag, "sendBroadcast ACTION_CLOSE_ALL_SCREENS");
            sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS"));
        } else if ("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS".equals(action)) {
            DebugLog.info(logTag, "sendBroadcast ACTION_CLOSE_ALL_PREF_SCREENS");
            sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS"));
        } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
            DebugLog.verbose(logTag, "handleEventRingerModeChanged");
            // Ringer changes made during the day are stored as the day mode that
            // restoreDayAudioMode brings back later.
            if (settings.isDay()) {
                audioController.storeDayAudioMode();
            }
        } else if ("org.telbelor.greenpower.intent.ACTION_DISABLE_ROOT_FEATURES".equals(action)) {
            // Drops features that need system rights: GPS management always, night airplane mode
            // from API 17 and mobile data management from API 21.
            settings.disableManageGps();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                settings.disableNightAirplane();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setManageApn(false);
            }
        } else if ("org.telbelor.greenpower.intent.ACTION_ADD_ALL_FEATURES_APP_OF_THE_DAY".equals(action)) {
            enableAllFeatures();
        } else if ("ACTION_ALARM_LOCATION_UPDATE_EXPIRED".equals(action)) {
            // The end of the location refresh window stops location updates.
            if (locationAdapter != null) {
                locationAdapter.stopRefresh();
            }
        } else if ("KEY_APPS_WHITE_BLACK_PRIORITY".equals(action) || "KEY_APPS_CHECK_PERIOD".equals(action)) {
            appMonitor.refreshPrefsCache();
        }
    }

    /**
     * Re-applies location-based Wifi after its setting changes: restarts location updates, records
     * a connected network at the last known location and refreshes the location screen. Does
     * nothing unless Wifi is managed and the feature, the setting and the adapter are all present.
     */
    private void updateLocationWifi() {
        if (settings.isManageWifi()) {
            if (AppLicenseManager.isFeatureEnabled(Feature.LOCATION_BASED_WIFI) && settings.isLocationBasedWifi() && locationAdapter != null) {
                locationAdapter.startRefresh();
                if (wifiController.isWifiConnected()) {
                    DebugLog.info(logTag, "Wifi connected, register it");
                    wifiLocationChecker.registerLocation(locationAdapter.getLastLocation(), wifiController.getConnectionInfo());
                }
                Intent i = new Intent("org.telbelor.greenpower.intent.ACTION_UPDATE_LOCATION_WIFI_SCREEN");
                this.sendBroadcast(i);
            }
        }
    }

    /**
     * applyLocale reports whether the locale changed, and only then are activities told to
     * restart; preference screens are closed either way so they reopen with the current texts.
     */
    private void refreshActivity() {
        try {
            if (localeUpdater.applyLocale(this)) {
                try {
                    Intent intent = new Intent("org.telbelor.greenpower.intent.ACTION_RESTART_ACTIVITY");
                    this.sendBroadcast(intent);
                } catch (final Exception e) {
                    DebugLog.errorWithException(logTag, "Exception: ", e);
                }

            }
            Intent i = new Intent("org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS");
            this.sendBroadcast(i);
        } catch (Exception ex) {
            DebugLog.errorWithException(logTag, "Exception in refreshActivity: ", ex);
        }
    }

    /**
     * Applies the night airplane preference right away: with night mode enabled and toggling
     * allowed, airplane mode follows isNightAirplane when night all-off is set and is switched off
     * otherwise.
     */
    private void updateAirplaneMode() {
        if (settings.isEnableNight() && settings.isAirplaneToggleAllowed()) {
            if (settings.isNightAllOff()) {
                settingsAdapter.setAirplaneMode(settings.isNightAirplane());
            } else {
                settingsAdapter.setAirplaneMode(false);
            }
        }
    }

    /**
     * Two independent checks run on every non-battery intent of a non-debuggable build. The
     * signature check runs once, after licenseCheckDelay since creation, and unless signatureHash
     * is 3 it sets every public field of licenseChecker that holds UNDEFINED or ALLOW to
     * DONT_ALLOW through reflection. The license check asks the checker again while neither
     * isAllowed variant holds, then acts on the result through notice 107 and, when
     * isAllowed(false) holds, a one-time stop of event handling.
     */
    private void enforceLicenseAndSignature() {
        if (AppLicenseManager.isFeatureEnabled(Feature.SIGNATURE_CHECK) && lastCheckTime != 0) {
            final long elapsedTime = System.currentTimeMillis() - lastCheckTime;
            if (elapsedTime > licenseCheckDelay) {
                lastCheckTime = 0;
                if ((signatureHash * 2) != signatureThreshold) {
                    try {
                        final Class clazz = licenseChecker.getClass();
                        final Field fields[] = clazz.getFields();
                        for (final Field f : fields) {
                            // Revoke any license state held by the checker
                            LicenseVerifier.LicenseState curValue = null;
                            try {
                                // Fields of other types fail the cast, leave curValue null and are
                                // not changed.
                                curValue = (LicenseVerifier.LicenseState) f.get(licenseChecker);
                            } catch (Exception localException) {

                            }
                            if (curValue == LicenseVerifier.LicenseState.UNDEFINED || curValue == LicenseVerifier.LicenseState.ALLOW) {
                                f.set(licenseChecker, LicenseVerifier.LicenseState.DONT_ALLOW);
                            }
                        }
                    } catch (final Exception ex) {
                        DebugLog.warnWithException(logTag, "exception16" + ex, ex);
                    }
                }
            }
        }

        if (AppLicenseManager.isFeatureEnabled(Feature.GOOGLE_LICENSE_CHECK) && licenseChecker != null) {
            // Once lastCheckTime is 0, the elapsed time exceeds the delay on every later event, so
            // checkLicense is requested on each one until an isAllowed variant holds.
            if (!licenseStatus.isAllowed(true) && !licenseStatus.isAllowed(false)
                    && (System.currentTimeMillis() - lastCheckTime) > licenseCheckDelay) {

                try {
                    licenseChecker.checkLicense();
                } catch (final Exception e) {

                }
            }

            if (licenseStatus.isAllowed(false)) {
                notificationManager.addNotification(NotificationFactory.createNotification(this, 107));

                sendInfoScreenUpdate();

                // stop the service
                if (!serviceStopped) {
                    // serviceStopped makes this happen once: receivers, observers and alarms are
                    // dropped, while the service itself keeps running and still accepts start
                    // intents.
                    DebugLog.info(logTag, "stopService()");
                    serviceStopped = true;

                    // stop processing broadcasts
                    try {
                        receiverRegistry.unregisterAll();
                    } catch (final Exception e) {
                        DebugLog.verbose(logTag,
                                "unregisterReceiver exception: " + e.getMessage());
                    }
                    unregisterContentObserver();

                    // cancel alarms
                    alarmScheduler.cancelAllAlarms();
                }
            } else if (licenseStatus.isAllowed(true) && !licenseWarned) {
                // licenseWarned is static, so notice 107 is removed in this branch only once per
                // process.
                licenseWarned = true;
                notificationManager.removeNotification(107);

                sendInfoScreenUpdate();
            }
        }
    }

    /**
     * During the day a configured night mode is undone by restoring the stored day mode; at night
     * SILENT or VIBRATE is applied. With the night mode set to NONE nothing changes in either
     * period.
     */
    private void handleAudioMode() {
        if (settings.isDay() && settings.getNightAudioMode() != AppSettings.AudioMode.NONE) {
            audioController.restoreDayAudioMode();
        } else if (settings.getNightAudioMode() == AppSettings.AudioMode.SILENT) {
            audioController.setSilentMode();
        } else if (settings.getNightAudioMode() == AppSettings.AudioMode.VIBRATE) {
            audioController.setVibrateMode();
        }
    }

    /**
     * Chooses between values carried by a preference-change intent and stored values for the
     * current period. A null intent, or one without extras, uses stored values and always applies
     * them. Values from an intent apply only when its key belongs to the current period: a day key
     * received at night is ignored, and the next day/night change reads the new value from
     * settings.
     */
    private void handleChangeDisplayBrightness(Intent intent) {
        DebugLog.info(logTag, "handleChangeDisplayBrightness");

        String key = null;
        int brightnessLevel;
        DisplayBrightnessMode brightnessMode;

        // If intent available, read from intent
        if (intent != null && intent.getExtras() != null) {
            key = intent.getAction();
            brightnessLevel = intent.getExtras().getInt(
                    "EXTRA_DISPLAY_BRIGHTNESS_LEVEL");
            brightnessMode = (DisplayBrightnessMode) intent.getExtras().get("EXTRA_DISPLAY_BRIGHTNESS_MODE");
        } else { // Intent not available, read from preferences
            if (settings.isDay()) {
                brightnessLevel = settings.getDayDisplayBrightnessLevel();
                brightnessMode = settings.getDayDisplayBrightnessMode();
            } else {
                brightnessLevel = settings.getNightDisplayBrightnessLevel();
                brightnessMode = settings.getNightDisplayBrightnessMode();
            }
        }

        // Validate value
        if (brightnessLevel == 0) {
            brightnessLevel = 1;
        }
        DebugLog.verbose(logTag, "handleChangeDisplayBrightness level="
                + brightnessLevel + ", mode=" + brightnessMode + ", action=" + key);

        // Only apply a changed key if it belongs to the current day/night period
        boolean applySettings = key == null;
        if (!applySettings) {
            applySettings = settings.isDay()
                    && ("KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL"
                    .equals(key) || "KEY_DAY_DISPLAY_BRIGHTNESS_MODE"
                    .equals(key));
            if (!applySettings) {
                applySettings = !settings.isDay()
                        && ("KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL"
                        .equals(key) || "KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE"
                        .equals(key));
            }
        }

        // A mode that is neither AUTOMATIC nor MANUAL, including a missing mode extra that reads
        // as null, leaves brightness untouched, though the window update is still broadcast.
        if (applySettings) {
            if (brightnessMode == DisplayBrightnessMode.AUTOMATIC) {
                brightnessController.setAutomaticBrightness(true);
            } else if (brightnessMode == DisplayBrightnessMode.MANUAL) {
                brightnessController.setAutomaticBrightness(false);
                brightnessController.setBrightnessLevel(brightnessLevel);
            }
            final Intent i = new Intent(
                    "org.telbelor.greenpower.intent.ACTION_UPDATE_WINDOW_BRIGHTNESS");
            this.sendBroadcast(i);
        }
    }

    /**
     * Turns managed radios on after an off period or a trigger, then schedules the next turn-off.
     * fromAlarm true skips the forced sync, which otherwise runs when sync on schedule is set and
     * a usable network is connected. Wifi is left alone while manually toggled, already on,
     * blocked by airplane mode, or with the screen off outside the SCHEDULED policy; out of range
     * of a known place it is only deferred through wifiPendingLocation.
     */
    private void handleEventMustTurnOnWireless(boolean fromAlarm) {

        if (!fromAlarm && settings.isSyncForce() && settings.isSyncOnSchedule()) {
            if (wifiController.isWifiConnected() || !settings.isSyncWifiOnly() && mobileDataAdapter.isMobileDataConnected()) {
                DebugLog.debug(logTag, "handleEventMustTurnOnWireless()");
                scheduleSync(settings.isSyncOnScreenOnDelay());
            }
        }

        // Read once and used both for the Wifi enable below and for the turn-off schedule at the
        // end.
        Boolean screenOff = !powerAdapter.isScreenOn();
        // Turn on wireless if calls are ignored or no call is active
        if (settings.isKeepDataOnCall() || phoneStateMonitor.isIdle()) {
            // Turn on/off Wifi
            if (settings.isManageWifi()) {
                if (!wifiController.isManuallyToggled()) {
                    if (!wifiController.isWifiEnabled()) {
                        boolean airplaneAllowsWifi = (!settingsAdapter.isAirplaneMode() || settings.isWifiAllowAirplane());
                        boolean mayTurnOn = powerAdapter.isScreenOn() || WifiScreenOffPolicy.SCHEDULED == settings.getWifiScreenOffPolicy();

                        if (airplaneAllowsWifi && mayTurnOn) {
                            if (AppLicenseManager.isFeatureEnabled(Feature.LOCATION_BASED_WIFI) && settings.isLocationBasedWifi() && locationAdapter != null && !wifiLocationChecker.isWifiInRange(locationAdapter.getLastLocation())) {
                                wifiPendingLocation = true;
                            } else {
                                // With the screen off, true makes enableWifiAndSetTimeoutAlarm
                                // only set the 20-second delayed retry instead of enabling now.
                                enableWifiAndSetTimeoutAlarm(screenOff, wifiPolicy, appsModePolicy);
                            }
                        }
                    }
                }
            }

            // Turn on/off APN
            if (settings.isManageApn()) {
                if (!mobileDataAdapter.isManuallyDisabled() && !mobileDataAdapter.isMobileDataEnabled()) {
                    enableMobileDataAndSetTimeoutAlarm(appsModePolicy);
                }
            }

        }

        // Unless the power-source-state or charge-state condition keeps radios on, the turn-off
        // alarm is set after the on duration, 20 seconds later when the screen is off.
        if (!Conditions.isMet(powerSourceStatePolicy)
                && !Conditions.isMet(chargeStatePolicy)) {
            scheduleWirelessOff(screenOff);
        }
        DebugLog.verbose(logTag, describeState());
    }

    /**
     * Persists the pause flag first, then drops observers, pausable receivers, all alarms and the
     * location refresh. Permanent and screen-on receivers stay, so the second dispatch chain keeps
     * working. Does nothing when already paused or after the license stop, which already removed
     * these.
     */
    private void pauseService() {
        if (!pauseState.isServicePaused()) {

            if (!serviceStopped) {
                DebugLog.info(logTag, "pauseService()");
                pauseState.setServicePaused(true);
                unregisterContentObserver();
                receiverRegistry.unregisterPausable();
                alarmScheduler.cancelAllAlarms();

                if (locationAdapter != null) {
                    if (locationAdapter.isRefreshing()) {
                        locationAdapter.stopRefresh();
                    }
                }
            }
        }
    }

    /**
     * Pauses the service and optionally forces radio state. newDataState starts as NO_CHANGE,
     * becomes null when extras lack the key, and only DATA_OFF or DATA_ON in any letter case act.
     * Radios are switched after pauseService has cancelled alarms and pausable receivers, and
     * DATA_ON enables them directly without conditions. When night airplane is configured,
     * airplane mode is switched off on pause.
     */
    private void handleEventPause(Intent intent) {
        String newDataState = "NO_CHANGE";
        String clientApp = null;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            DiagnosticsReport.dumpIntentExtras(intent);
            if (extras != null) {
                clientApp = extras.getString("org.telbelor.greenpower.api.extra.EXTRA_CLIENT_APP");
                newDataState = extras.getString("org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE");
            }
        }
        DebugLog.verbose(logTag, "handleEventPause clientApp = " + clientApp + ", dataChange=" + newDataState + ", isPaused=" + pauseState.isServicePaused());
        if (!pauseState.isServicePaused()) {
            updateWidget(true);
            pauseService();
            notificationManager.update();
            sendInfoScreenUpdate();

            if ("DATA_OFF".equalsIgnoreCase(newDataState)) {
                if (settings.isManageWifi()) {
                    disableWifiAndCancelTimeoutCheckAlarm();
                }
                if (settings.isManageApn()) {
                    disableMobileDataAndCancelCheckConnectedAlarm();
                }
            } else if ("DATA_ON".equalsIgnoreCase(newDataState)) {
                if (settings.isManageWifi()) {
                    wifiController.enableWifi();
                }
                if (settings.isManageApn()) {
                    mobileDataAdapter.enableMobileData();
                }
            }

            if (settings.isEnableNight() && settings.isAirplaneToggleAllowed() && settings.isNightAllOff() && settings.isNightAirplane()) {
                settingsAdapter.setAirplaneMode(false);
            }
        }

    }

    /**
     * Registers observers for changes of the mobile data setting.
     */
    private void registerContentObservers() {
        DebugLog.info(logTag, "registerContentObservers");

        final ContentObserver pco;

        // One observer serves every mobile data URI. It is created without a handler, so onChange
        // runs on a binder thread; it only sends ACTION_MOBILE_DATA_SETTING_CHANGED through
        // startService, so the change is handled on the consumer thread in order with other
        // intents.
        pco = new ContentObserver(null) {

            @Override
            public final void onChange(boolean selfChange) {
                super.onChange(selfChange);
                final Intent intent = new Intent(GreenPowerService.this,
                        GreenPowerService.class).setAction("ACTION_MOBILE_DATA_SETTING_CHANGED");
                startService(intent);
            }
        };

        // add observers for mobile data setting changes
        try {
            // The first key is watched in Secure, and the mobile data key in Global from API 17 or
            // in Secure before that; each registration fails on its own and is only logged.
            getContentResolver().registerContentObserver(
                    Uri.withAppendedPath(Settings.Secure.CONTENT_URI,
                            "mobiledata_on"), false, pco);
        } catch (final Exception e) {
            DebugLog.errorWithException(logTag,
                    "Exception: " + e.getMessage(), e);
        }

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getContentResolver().registerContentObserver(
                        Uri.withAppendedPath(Settings.Global.CONTENT_URI,
                                "mobile_data"), false, pco);
            } else {
                getContentResolver().registerContentObserver(
                        Uri.withAppendedPath(Settings.Secure.CONTENT_URI,
                                "mobile_data"), false, pco);
            }
        } catch (final Exception e) {
            DebugLog.errorWithException(logTag,
                    "Exception: " + e.getMessage(), e);
        }

        // Kept so unregisterContentObserver can remove it; unregistering an observer removes it
        // from every URI it was registered for.
        contentObservers.add(pco);
    }

    /**
     * Called to unregister content observers
     */
    private void unregisterContentObserver() {
        DebugLog.info(logTag, "unregisterContentObserver");
        ContentResolver cr;
        // Null only before onCreate reaches its creation; observers remain in the collection after
        // they are unregistered.
        if (contentObservers != null) {
            for (Object oco : contentObservers) {
                ContentObserver co = (ContentObserver) oco;
                cr = getContentResolver();
                cr.unregisterContentObserver(co);
            }
        }
    }

    /**
     * Schedules the day or night change.
     */
    private void scheduleDayNightChange() {
        // Arms the next day/night change only when night mode is licensed and enabled;
        // handleAlarmDayNight re-arms it after each change.
        if (AppLicenseManager.isFeatureEnabled(Feature.NIGHT_MODE) && settings.isEnableNight()) {
            alarmScheduler.setAlarm(settings.getEarliestStartTime(),
                    AlarmScheduler.AlarmType.ALARM_DAY_NIGHT_CHANGE, "ACTION_ALARM_CHANGE_DAY_NIGHT");
        }
    }

    /**
     * Periodic decision while Bluetooth is on and managed. Unless the power-on option applies
     * while plugged in or a device is connected, PAIRED and ANY start a scan whose end decides,
     * and CONNECTED disables Bluetooth at once. The next check is armed one period later in all
     * these cases, so the loop continues while Bluetooth stays on and managed.
     */
    private void applyBluetoothPolicy() {
        if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH)) {
            if (settings.isManageBluetooth() && bluetoothController.isEnabled()) {
                DebugLog.debug(logTag, bluetoothController.toString());
                if ((!settings.isBtOnIfPowerOn() || !powerAdapter.isPluggedIn())
                        && !bluetoothController.hasConnectedDevices()) {

                    if (settings.getBtDevicesTogglePolicy().equals(BtDevicesTogglePolicy.PAIRED)
                            || settings.getBtDevicesTogglePolicy().equals(
                            BtDevicesTogglePolicy.ANY)) {
                        bluetoothController.startDeviceScan();
                    } else if (settings.getBtDevicesTogglePolicy().equals(
                            BtDevicesTogglePolicy.CONNECTED)) {
                        DebugLog.verbose(logTag, "Disabling bluetooth");
                        bluetoothController.disable();
                    }
                }

                alarmScheduler.setAlarm(System.currentTimeMillis()
                        + settings.getBtCheckPeriodMillis(),
                        AlarmScheduler.AlarmType.ALARM_BLUETOOTH_CHECK, "ACTION_ALARM_BT_CHECK");
            }
        }
    }

    /**
     * After a Bluetooth preference change the check period restarts from now and, with the
     * power-on option while plugged in, Bluetooth is turned on.
     */
    private void rescheduleBluetoothCheck() {
        if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH) && settings.isManageBluetooth()) {
            DebugLog.debug(logTag, bluetoothController.toString());
            alarmScheduler.setAlarm(System.currentTimeMillis() + settings.getBtCheckPeriodMillis(),
                    AlarmScheduler.AlarmType.ALARM_BLUETOOTH_CHECK, "ACTION_ALARM_BT_CHECK");
            if (settings.isBtOnIfPowerOn() && powerAdapter.isPluggedIn() && !bluetoothController.isEnabledOrEnabling()) {
                bluetoothController.enableByUser();
            }
        }
    }

    /**
     * Creates the controller on first use, arms the check if Bluetooth is already on or turning on
     * and, unless paused, turns off Bluetooth that no one requested. Called from onCreate, on
     * resume and when the feature is unlocked.
     */
    private void handleBluetoothFeatureAdded() {

        if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH)) {
            if (bluetoothController == null) {
                bluetoothController = new BluetoothController(this);
            }
            if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH) && settings.isManageBluetooth()) {
                if (bluetoothController.isEnabledOrEnabling()) {
                    alarmScheduler.setAlarm(System.currentTimeMillis() + settings.getBtCheckPeriodMillis(),
                            AlarmScheduler.AlarmType.ALARM_BLUETOOTH_CHECK, "ACTION_ALARM_BT_CHECK");
                }
            }
            if (!pauseState.isServicePaused()) {
                if (settings.isManageBluetooth()) {
                    if (bluetoothController.isEnabled()) {
                        bluetoothController.disableIfNotRequested();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the manage-Bluetooth setting: when on, it may switch off unrequested Bluetooth,
     * arms the check and auto-connects paired devices; when off, it cancels the check. Without the
     * feature the setting itself is cleared.
     */
    private void handleBluetoothCheck() {

        if (AppLicenseManager.isFeatureEnabled(Feature.BLUETOOTH)) {
            if (settings.isManageBluetooth()) {
                if (!pauseState.isServicePaused()) {
                    if (bluetoothController.isEnabled()) {
                        bluetoothController.disableIfNotRequested();
                    }
                }
                DebugLog.debug(logTag, bluetoothController.toString());
                alarmScheduler.setAlarm(System.currentTimeMillis()
                        + settings.getBtCheckPeriodMillis(),
                        AlarmScheduler.AlarmType.ALARM_BLUETOOTH_CHECK, "ACTION_ALARM_BT_CHECK");

                if (settings.isBtAutoConnectPaired()) {
                    bluetoothController.connectPairedDevices();
                }
            } else {
                alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_BLUETOOTH_CHECK);
            }
        } else {
            settings.disableManageBluetooth();
        }
    }

    /**
     * delay true postpones the sync 5 seconds through ACTION_ALARM_SYNC_START, which calls back
     * here with false.
     */
    private void scheduleSync(boolean delay) {
        if (delay) {
            alarmScheduler.setAlarm(System.currentTimeMillis() + 5000, AlarmScheduler.AlarmType.ALARM_SYNC_START, "ACTION_ALARM_SYNC_START");
        } else {
            syncManager.forceSync();
        }
    }

    /**
     * Monitoring runs when app lists are enabled and either list has entries, or when GPS
     * management has a GPS whitelist; otherwise it is scheduled to stop. Called after every list
     * or setting change and on each screen on.
     */
    private void updateAppsWhitelistState() {
        if ((settings.isEnableApps() && (
                (!settings.getWhiteListedAppsLabels().isEmpty())
                || !settings.getBlackListedAppsLabels().isEmpty()
        ))
                || (settings.isManageGps() && !settings.getGpsWhiteListedAppsLabels().isEmpty())) {
            appMonitor.startMonitoring();
        } else {
            appMonitor.scheduleStopMonitoring();
        }
    }

    /**
     * With traffic checking on and traffic seen, sets ACTION_ALARM_CHECK_TRAFFIC 2 seconds after
     * the monitor's next reading; otherwise it goes straight to turnOffWirelessIfIdle. That direct
     * call can come back here from the wait branches there, which bounds the recursion by
     * waitCount reaching 2.
     */
    private void scheduleTrafficCheck() {
        if (settings.isCheckTraffic() && trafficMonitor.hasTraffic()) {
            alarmScheduler.setAlarm(trafficMonitor.getNextReadMillis() + 2000, AlarmScheduler.AlarmType.ALARM_REGULAR, "ACTION_ALARM_CHECK_TRAFFIC");
        } else {
            turnOffWirelessIfIdle();
        }
    }

    /**
     * The next turn-on follows the off duration on the shared ALARM_REGULAR type; an off duration
     * of 900000 ms, for example, sets it 15 minutes ahead.
     */
    private void scheduleWirelessOn() {
        final long wifiOnDate = System.currentTimeMillis()
                + settings.getWirelessOffDurationMillis();
        alarmScheduler.setAlarm(wifiOnDate,
                AlarmScheduler.AlarmType.ALARM_REGULAR,
                "ACTION_ALARM_TO_TURN_ON_WIRELESS");
    }

    /**
     * Example: an on duration of 60000 ms gives now + 60 s, or now + 80 s when scrOff is true.
     */
    private void scheduleWirelessOff(Boolean scrOff) {
        final long offset = System.currentTimeMillis() + settings.getWirelessOnDurationMillis();
        final long wifiOffDate = scrOff ? (offset + 20000) : offset;

        alarmScheduler.setAlarm(wifiOffDate, AlarmScheduler.AlarmType.ALARM_REGULAR, "ACTION_ALARM_TO_TURN_OFF_WIRELESS");
    }

    /**
     * Tells the widget provider the pause state through a broadcast PendingIntent carrying only an
     * action, with request code 0 and FLAG_UPDATE_CURRENT; a cancelled PendingIntent is only
     * logged.
     */
    private void updateWidget(boolean pauseState) {
        DebugLog.verbose(logTag, "updateWidget()");

        final Intent i = new Intent();

        if (pauseState) {
            i.setAction(GPAppWidgetProvider.ACTION_PAUSE);
        } else {
            i.setAction(GPAppWidgetProvider.ACTION_RESUME);
        }

        final Context context = this.getApplicationContext();
        final PendingIntent sender = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            sender.send();
        } catch (final PendingIntent.CanceledException e) {
            DebugLog.errorWithException(logTag,
                    "Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Enables wifi if the given conditions are met. If wifi is still being
     * disabled, enabling is delayed. When requested, only an alarm is set that
     * retries 20 seconds later.
     */
    private void enableWifiAndSetTimeoutAlarm(boolean blnExecInitial, Condition... conditions) {
        DebugLog.debug(logTag, "enableWifiAndSetTimeoutAlarm() ");

        if (blnExecInitial) {
            alarmScheduler.setAlarm(System.currentTimeMillis() + 20000, AlarmScheduler.AlarmType.ALARM_WIFI_ENABLE_DELAYED, "ACTION_ALARM_WIFI_ENABLE_DELAYED_TIMEOUT");
        } else {
            // When the conditions hold, a pending delayed retry is cancelled first. While Wifi is
            // still disabling only enableDelayed is set, and the Wifi DISCONNECTED branch of
            // handleEvent retries later.
            if (Conditions.isMet(conditions)) {
                alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_WIFI_ENABLE_DELAYED);
                if (wifiController.isWifiDisabling()) {
                    wifiController.setEnableDelayed(true);
                } else {
                    wifiController.setEnableDelayed(false);
                    // The connection timeout alarm is set only when enableWifi reports true; if
                    // Wifi is still unconnected when it fires, the timeout branch in handleEvent
                    // turns Wifi off.
                    if (wifiController.enableWifi() && settings.isWifiConnectionCheckTimeout()) {
                        alarmScheduler.setAlarm(System.currentTimeMillis() + settings.getWifiConnectionTimeoutMillis(), AlarmScheduler.AlarmType.ALARM_WIFI_CONNECTION_TIMEOUT, "ACTION_ALARM_WIFI_CONNECTION_CHECK_TIMEOUT");
                    }
                }
            }
        }
    }

    /**
     * Enables mobile data if the given conditions are met. If mobile data is
     * still disconnecting, enabling is delayed; otherwise an alarm checks 5
     * seconds later whether it got connected.
     */
    private void enableMobileDataAndSetTimeoutAlarm(Condition... conditions) {
        DebugLog.debug(logTag, "enableMobileDataAndSetTimeoutAlarm()");

        if (Conditions.isMet(conditions)) {
            // A disconnect still in progress only records the request; the mobile DISCONNECTED
            // branch of handleEvent carries it out.
            if (mobileDataAdapter.isMobileDataDisconnecting()) {
                mobileDataAdapter.setEnableDelayed(true);
            } else {
                mobileDataAdapter.setEnableDelayed(false);
                mobileDataAdapter.enableMobileData();

                // Check if it was enabled 5 seconds later
                alarmScheduler.setAlarm(System.currentTimeMillis() + 5000,
                        AlarmScheduler.AlarmType.ALARM_CHECK_MOBILE_DATA_CONNECTED, "ACTION_ALARM_CHECK_MOBILE_DATA_CONNECTED");
            }
        }
    }

    /**
     * Decides whether radios can go off now. It waits without limit while traffic flows, and at
     * most twice, counted together in waitCount, while Wifi or mobile data is still coming up.
     * Past the waits it switches off only when charge state does not keep radios on and an off
     * reason holds: a call without keep-data, no call with the power-source condition not holding,
     * or an active blacklisted app. It then schedules the next turn-on unless airplane mode
     * forbids Wifi.
     */
    private void turnOffWirelessIfIdle() {

        if (trafficMonitor.hasTraffic() && settings.isCheckTraffic()) {
            DebugLog.verbose(logTag, "Wait: There is traffic. Cannot turn off wireless."
                    + describeState());
            scheduleTrafficCheck();
        } else if (wifiController.isWifiEnabling()
                && waitCount < 2) {

            DebugLog.verbose(logTag, "Wait: Wifi is still being enabled.."
                    + describeState());
            // Example with traffic checks off: the first call raises waitCount to 1,
            // scheduleTrafficCheck calls back at once, waitCount becomes 2, and the third call
            // reaches the switch-off branch and resets it to 0.
            waitCount++;
            scheduleTrafficCheck();
        } else if (mobileDataAdapter.isEnableDelayed()
                && waitCount < 2) {

            DebugLog.verbose(logTag, "Wait: APN is still being enabled.."
                    + describeState());
            waitCount++;
            scheduleTrafficCheck();
        } else {
            waitCount = 0;
            DebugLog.verbose(logTag, "No traffic or traffic check disabled. Can turn off wireless."
                    + describeState());

            // Check conditions to turn off wireless
            if (!Conditions.isMet(chargeStatePolicy)) {

                boolean offConditionMet = ((phoneStateMonitor.isOffHook() && !settings.isKeepDataOnCall())
                        || (!phoneStateMonitor.isOffHook() && !Conditions.isMet(powerSourceStatePolicy)))
                        || (AppLicenseManager.isFeatureEnabled(Feature.APPS) && settings.isEnableApps() && appMonitor.isBlacklistAppsActive());
                if (offConditionMet) {

                    // wifiPolicy must hold, and then a non-default on duration for the current
                    // period is also needed; with the default duration nothing is switched off. A
                    // running whitelisted app also blocks switching off while app lists are
                    // active.
                    boolean mayTurnOff = Conditions.isMet(this.wifiPolicy);
                    if (mayTurnOff) {
                        if (settings.isDay() ? !settings.isWirelessOnDurationDefault() : !settings.isWirelessOnDurationNightDefault()) {
                            mayTurnOff = !AppLicenseManager.isFeatureEnabled(Feature.APPS) || !settings.isEnableApps() || !appMonitor.isWhitelistAppsActive();
                        } else {
                            mayTurnOff = false;
                        }
                    }

                    if (mayTurnOff) {
                        DebugLog.verbose(logTag,
                                "Now try to disable wireless");
                        if (settings.isSyncForce()) {
                            syncManager.cancelSync();
                        }

                        // Switch-off order: Wifi first when it is on or coming up and not manually
                        // toggled, with mobile data only marked disable-delayed so the
                        // WIFI_STATE_DISABLED branch turns it off afterwards. Mobile data alone is
                        // turned off directly when Wifi is already off, unmanaged or manually
                        // toggled.
                        if (settings.isManageWifi()
                                && wifiController.isWifiEnabledOrEnabling()
                                && !wifiController.isManuallyToggled()) {

                            // A connected wifi may be kept on while the screen is off
                            boolean keepWifi = false;
                            // A connected Wifi is kept under screen-off policy ON when the
                            // keep-connected option for the current period is set, it is not a
                            // night with all-off, and no blacklisted app is active; keeping Wifi
                            // also leaves mobile data untouched.
                            if (settings
                                    .getWifiScreenOffPolicy() == WifiScreenOffPolicy.ON
                                    && wifiController.isWifiConnected()) {
                                keepWifi = (settings.isDay() ? settings.isDayKeepWifiConnected() : settings.isNightKeepWifiConnected())
                                        && (settings.isDay() || !settings.isNightAllOff())
                                        && (!AppLicenseManager.isFeatureEnabled(Feature.APPS) || !settings.isEnableApps() || !appMonitor.isBlacklistAppsActive());
                            }
                            if (!keepWifi) {
                                if (settings.isManageApn()) {

                                    if (!mobileDataAdapter
                                            .isManuallyEnabled()) {
                                        mobileDataAdapter
                                                .setDisableDelayed(true);
                                    }
                                }
                                disableWifiAndCancelTimeoutCheckAlarm();
                            }
                        } else if (settings.isManageWifi()
                                && !wifiController.isWifiEnabled()
                                && !wifiController.isManuallyToggled()) {
                            if (settings.isManageApn()
                                    && !mobileDataAdapter.isManuallyEnabled()
                                    && mobileDataAdapter.isMobileDataEnabled()) {
                                disableMobileDataAndCancelCheckConnectedAlarm();
                            }
                        } else if (settings.isManageApn()
                                && !mobileDataAdapter.isManuallyEnabled()
                                && mobileDataAdapter.isMobileDataEnabled()) {
                            disableMobileDataAndCancelCheckConnectedAlarm();
                        }
                    }
                }
            }

            if (!settingsAdapter.isAirplaneMode() || settings.isWifiAllowAirplane()) {
                scheduleWirelessOn();
            }
        }
    }

    /**
     * Turning Wifi off also drops a deferred location-based enable and both Wifi timing alarms, so
     * neither a connection timeout nor a delayed enable fires afterwards.
     */
    private void disableWifiAndCancelTimeoutCheckAlarm() {
        DebugLog.debug(logTag, "disableWifiAndCancelTimeoutCheckAlarm() ");

        wifiPendingLocation = false;
        wifiController.disableWifi();
        alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_WIFI_CONNECTION_TIMEOUT);
        alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_WIFI_ENABLE_DELAYED);
    }

    /**
     * Also cancels the 5-second connection check, which would otherwise request mobile data again.
     */
    private void disableMobileDataAndCancelCheckConnectedAlarm() {
        DebugLog.debug(logTag, "disableMobileDataAndCancekCheckConnectedAlarm() ");

        mobileDataAdapter.disableMobileData();
        alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_CHECK_MOBILE_DATA_CONNECTED);
    }

    /**
     * Conflict rule after the whitelist screen closes: an app on both lists stays on the blacklist
     * only. The cached lists are then cleared and reloaded so the monitor sees the edit.
     */
    private void handleEventWhitelistPreferenceActivityPaused() {
        DebugLog.verbose(logTag, "handleEventWhitelistPreferenceActivityPaused()");

        // Check for apps that are both WL and BL, and change each case to BL
        ArrayList<String> blackListApps = settings.getBlackListedAppsLabels();
        ArrayList<String> whiteListApps = settings.getWhiteListedAppsLabels();
        if (blackListApps != null && !blackListApps.isEmpty()) {
            for (String item : whiteListApps) {
                if (blackListApps.contains(item)) {
                    settings.removeWhiteListedApp(item);
                }
            }
        }
        // reload the saved Whitelist apps
        settings.clearAppLists();
        appMonitor.refreshWhitelistApps();
        appMonitor.refreshBlacklistApps();

        updateAppsWhitelistState();
    }

    /**
     * Mirror of the whitelist rule: an app on both lists stays on the whitelist only.
     */
    private void handleEventBlacklistPreferenceActivityPaused() {
        DebugLog.verbose(logTag, "handleEventBlacklistPreferenceActivityPaused()");

        // Check for apps that are both WL and BL, and change each case to WL
        ArrayList<String> blackListApps = settings.getBlackListedAppsLabels();
        ArrayList<String> whiteListApps = settings.getWhiteListedAppsLabels();

        if (whiteListApps != null && !whiteListApps.isEmpty()) {
            for (String item : blackListApps) {
                if (whiteListApps.contains(item)) {
                    settings.removeBlackListedApp(item);
                }
            }
        }
        // reload the saved Whitelist apps
        settings.clearAppLists();
        appMonitor.refreshWhitelistApps();
        appMonitor.refreshBlacklistApps();
        updateAppsWhitelistState();
    }

    /**
     * Clears the apps setting when the feature is not licensed, then refreshes the monitor's
     * preferences and its running state.
     */
    private void handleEventEnableAppsChanged() {
        DebugLog.verbose(logTag, "handleEventEnableAppsChanged()");

        if (!AppLicenseManager.isFeatureEnabled(Feature.APPS)) {
            settings.disableEnableApps();
        }

        appMonitor.refreshPrefsCache();
        updateAppsWhitelistState();
    }

    /**
     * Applies the current period. The isDay cache is cleared first so every call below sees the
     * new period. Radios that are not manually toggled are re-evaluated, then brightness, audio
     * and airplane mode follow, the next change is scheduled, and during the day radios are turned
     * on.
     */
    private void handleAlarmDayNight() {
        DebugLog.debug(logTag,
                "handleAlarmDayNight(). " + describeState());

        settings.clearIsDayCache();

        if (!wifiController.isManuallyToggled()) {
            handleChangeManageWifi();
        }
        if (!mobileDataAdapter.isManuallyToggled()) {
            handleChangeManageAPN();
        }

        // Set brightness and mode for day or night
        handleChangeDisplayBrightness(null);

        // Set audio mode for day or night
        handleAudioMode();

        // Toggle airplane mode for day or night
        if (settings.isNightAllOff() && settings.isNightAirplane()) {
            if (settings.isDay()) {
                settingsAdapter.setAirplaneMode(false);
            } else if (settings.isEnableNight()) {
                settingsAdapter.setAirplaneMode(true);
            }
        }

        // Set new alarm for the next change
        if (settings.isEnableNight()) {
            alarmScheduler.setAlarm(settings.getEarliestStartTime(),
                    AlarmScheduler.AlarmType.ALARM_DAY_NIGHT_CHANGE, "ACTION_ALARM_CHANGE_DAY_NIGHT");
        }

        // With night all-off and airplane toggling allowed, the pending ALARM_REGULAR action is
        // cancelled, stopping the on/off cycle until another path sets it again.
        if (settings.isEnableNight() && settings.isAirplaneToggleAllowed()
                && settings.isNightAllOff()) {
            alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_REGULAR);
        }

        if (settings.isDay()) {
            handleEventMustTurnOnWireless(true);
        }

        sendInfoScreenUpdate();
    }

    /**
     * Clears both manual marks first, so a preference or power change always ends a manual
     * override of mobile data. Managed and off: turns on when power-source-state or charge-state
     * holds and airplane mode is off. Managed and on without either: hands over to the traffic
     * check. Notice 101 shows only while unmanaged, with APN support and the option on.
     */
    private void handleChangeManageAPN() {
        DebugLog.debug(logTag,
                "handleChangeManageAPN() begin. " + describeState());

        mobileDataAdapter.setMobileDataManuallyEnabled(false);
        mobileDataAdapter.setMobileDataManuallyDisabled(false);

        if (settings.isManageApn() && mobileDataAdapter.isMobileDataDisabled()) {
            if (Conditions.isMet(powerSourceStatePolicy)
                    || Conditions.isMet(chargeStatePolicy)) {
                DebugLog.debug(logTag,
                        "APN managed but not enabled: Turn it on");

                if (!settingsAdapter.isAirplaneMode()) {
                    enableMobileDataAndSetTimeoutAlarm();
                }
            }
        } else if (settings.isManageApn() && mobileDataAdapter.isMobileDataEnabled()
                && !Conditions.isMet(powerSourceStatePolicy) && !Conditions.isMet(chargeStatePolicy)) {
            // APN is on but no longer needed: check traffic before turning it off
            scheduleTrafficCheck();
        }

        if (!settings.isManageApn() && mobileDataAdapter.isApnSupported()
                && settings.isNotifApnMgmt()) {
            notificationManager
                    .addNotification(NotificationFactory.createNotification(this, 101));
        } else {
            notificationManager
                    .removeNotification(101);
        }

        DebugLog.debug(logTag,
                "handleChangeManageAPN() end. " + describeState());
    }

    /**
     * Wifi counterpart of handleChangeManageAPN, but without clearing manual marks, with airplane
     * mode overridable by the Wifi-in-airplane option and with deferral by location. When Wifi is
     * unmanaged, notice 102 is shown if the device has Wifi and the option is on; otherwise 102
     * and the manual-change notices 100 and 113 are removed.
     */
    private void handleChangeManageWifi() {
        DebugLog.debug(logTag,
                "handleChangeManageWifi() " + describeState());

        if (settings.isManageWifi()) {
            if (!wifiController.isWifiEnabled()) {

                if (Conditions.isMet(powerSourceStatePolicy)
                        || Conditions.isMet(chargeStatePolicy)) {

                    DebugLog.debug(logTag,
                            "Wifi managed but not enabled: Turn it on");

                    if (!settingsAdapter.isAirplaneMode() || settings.isWifiAllowAirplane()) {
                        if (AppLicenseManager.isFeatureEnabled(Feature.LOCATION_BASED_WIFI) && settings.isLocationBasedWifi() && locationAdapter != null && !wifiLocationChecker.isWifiInRange(locationAdapter.getLastLocation())) {
                            wifiPendingLocation = true;
                        } else {
                            enableWifiAndSetTimeoutAlarm(false, wifiPolicy, appsModePolicy);
                        }
                    }
                }
            } else {
                if (wifiController.isWifiEnabled() && !Conditions.isMet(powerSourceStatePolicy) && !Conditions.isMet(chargeStatePolicy)) {
                    // Wifi is on but no longer needed: check traffic before turning it off
                    scheduleTrafficCheck();
                }
            }
        }

        if (!settings.isManageWifi()
                && getSystemService(Context.WIFI_SERVICE) != null
                && settings.isNotifWifiMgmt()) {
            notificationManager
                    .addNotification(NotificationFactory.createNotification(this, 102));
        } else {
            notificationManager
                    .removeNotification(102);
            notificationManager
                    .removeNotification(100);
            notificationManager
                    .removeNotification(113);
        }
    }

    /**
     * Refreshes the airplane notice and radio states, and turns radios on once airplane mode is
     * off.
     */
    private void handleEventAirplaneModeChanged() {
        DebugLog.debug(logTag, "handleEventAirplaneModeChanged() "
                + describeState());
        updateAirplaneState();

        if (!settingsAdapter.isAirplaneMode()) {
            handleEventMustTurnOnWireless(true);
        }
    }

    /**
     * In airplane mode notice 105 is shown unless night all-off airplane or the Wifi-in-airplane
     * option covers it, and both radios are told their state is unknown; outside airplane mode the
     * notice is removed.
     */
    private void updateAirplaneState() {
        if (settingsAdapter.isAirplaneMode()) {
            boolean exempt = settings.isEnableNight()
                    && settings.isNightAllOff()
                    && settings.isNightAirplane();
            boolean wifiAllowAirplane = settings.isWifiAllowAirplane();
            boolean alertNotNeeded = exempt
                    || wifiAllowAirplane;
            if (!alertNotNeeded) {
                notificationManager.addNotification(NotificationFactory.createNotification(this, 105));
            }

            wifiController.onWifiStateChanged(WifiManager.WIFI_STATE_UNKNOWN);
            mobileDataAdapter.onNetworkStateChanged(NetworkInfo.State.UNKNOWN);

        } else {
            notificationManager.removeNotification(105);
        }
    }

    /**
     * Used on screen on, unlock and call end: syncs when allowed, turns managed radios on like
     * handleEventMustTurnOnWireless but without the Wifi manual-toggle and screen-off checks, and
     * cancels the regular alarm so no pending turn-off fires.
     */
    private void handleEventForceSync() {
        // Check if sync manager is enabled
        if (settings.isSyncForce()) {
            if (settings.isSyncOnScreenOn()) {
                if (wifiController.isWifiConnected() || !settings.isSyncWifiOnly() && mobileDataAdapter.isMobileDataConnected()) {
                    scheduleSync(settings.isSyncOnScreenOnDelay());
                }
            }
        }

        // Turn on wireless
        if (settings.isKeepDataOnCall() || phoneStateMonitor.isIdle()) {

            // Turn on/off Wifi
            if (settings.isManageWifi()) {
                if (!wifiController.isWifiEnabled()) {
                    if (!settingsAdapter.isAirplaneMode() || settings.isWifiAllowAirplane()) {
                        if (AppLicenseManager.isFeatureEnabled(Feature.LOCATION_BASED_WIFI) && settings.isLocationBasedWifi() && locationAdapter != null && !wifiLocationChecker.isWifiInRange(locationAdapter.getLastLocation())) {
                            wifiPendingLocation = true;
                        } else {
                            enableWifiAndSetTimeoutAlarm(false, wifiPolicy, appsModePolicy);
                        }
                    }
                }
            }

            // Turn on/off APN
            if (settings.isManageApn()) {
                if (!mobileDataAdapter.isMobileDataEnabled() && !mobileDataAdapter.isManuallyDisabled()) {
                    enableMobileDataAndSetTimeoutAlarm(appsModePolicy);
                }
            }

            alarmScheduler.cancelAlarm(AlarmScheduler.AlarmType.ALARM_REGULAR);
        }
    }

    /**
     * Reverses pauseService. The isDay cache is cleared; if paused, the widget is updated and,
     * unless the license stop happened, the pause flag is cleared, Wifi state reset to unknown and
     * receivers and observers re-registered. Then night airplane, the day/night alarm, Bluetooth
     * and both radios are re-applied. Does nothing beyond the cache reset when not paused.
     */
    private void handleEventResume() {
        DebugLog.verbose(logTag, "handleEventResume");

        settings.clearIsDayCache();

        if (pauseState.isServicePaused()) {
            updateWidget(false);

            if (!serviceStopped) {
                pauseState.setServicePaused(false);
                wifiController.onWifiStateChanged(WifiManager.WIFI_STATE_UNKNOWN);
                registerContentObservers();
                receiverRegistry.registerPausable();
            }

            if (settings.isEnableNight() && settings.isAirplaneToggleAllowed() && settings.isNightAllOff()
                    && settings.isNightAirplane()) {
                settingsAdapter.setAirplaneMode(true);
            }
            scheduleDayNightChange();
            handleBluetoothFeatureAdded();
            handleChangeManageWifi();
            handleChangeManageAPN();
            rescheduleBluetoothCheck();

            notificationManager.update();

            sendInfoScreenUpdate();
        }
    }

}
