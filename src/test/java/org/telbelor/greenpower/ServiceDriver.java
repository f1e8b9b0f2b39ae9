/*
 * Drives the app's service in Robolectric the way the platform would, so tests can work
 * synchronously. Building a driver clears the app's static singletons and stops a monitor thread
 * left by a previous test. The driver then exposes the default preferences, `set` for writing
 * settings, and `start` for creating the service. After that, `send`, `broadcast` and `fire` push
 * intents in, and `pump` and `drain` keep delivering the follow-up service starts until the
 * service's worker queue goes idle. Helpers for alarms, the notification and the state file named
 * by SU_STATE let tests observe the effects.
 */
package org.telbelor.greenpower;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: runs GreenPowerService as the platform does, handing it every intent started for it. */
final class ServiceDriver {

    final Application app = RuntimeEnvironment.getApplication();

    {
        // Runs after `app` is set and before `prefs` is read, because instance initializers run in
        // textual order. The singletons are therefore cleared before this driver touches anything.
        reset();
    }

    /** Drops the app's process-wide singletons, as a new process would start without them. */
    static void reset() {
        // Each pair gives a class name relative to the app package and the static field to null.
        // The next access then builds a new instance.
        String[][] singletons = { { "AppSettings", "instance" }, { "PowerAdapter", "instance" },
            { "configuration.AppLicenseManager", "instance" }, { "notification.NotificationController", "instance" },
            { "location.GoogleLocationProvider", "instance" }, { "alarms.AlarmScheduler", "instance" },
            { "billing.BillingManager", "instance" }, { "sync.SyncManager", "instance" },
            { "license.AppMonitor", "instance" }, { "licensing.LicenseManager", "instance" },
            { "ads.AdHelperAdmobImpl", "mInstance" }, { "ads.AdHelperAdmobImpl", "mAdview" } };
        try {
            // This must run before the loop, because the loop nulls AppMonitor's instance field,
            // which is the only handle this code has on the running thread.
            stopAppMonitor();
            for (String[] s : singletons) {
                Field f = Class.forName("org.telbelor.greenpower." + s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
            // Clears the shared feature set in place rather than replacing it.
            Field features = org.telbelor.greenpower.configuration.FeatureRegistry.class.getDeclaredField("enabledFeatures");
            features.setAccessible(true);
            ((java.util.Collection) features.get(null)).clear();
        } catch (Exception e) {
            // Any missing class or field makes the test fail at setup instead of running on
            // leftover state.
            throw new AssertionError(e);
        }
    }
    /** Ends the apps monitor thread of an earlier test, which would otherwise send its intents into this one. */
    private static void stopAppMonitor() throws Exception {
        Class<?> monitorClass = Class.forName("org.telbelor.greenpower.license.AppMonitor");
        Field instance = monitorClass.getDeclaredField("instance");
        Field monitoring = monitorClass.getDeclaredField("monitoring");
        Field thread = monitorClass.getDeclaredField("monitorThread");
        for (Field f : new Field[] { instance, monitoring, thread }) {
            f.setAccessible(true);
        }
        Object monitor = instance.get(null);
        // Reads the thread only when a monitor instance exists.
        Thread running = monitor == null ? null : (Thread) thread.get(monitor);
        if (running != null) {
            // Clears the loop flag before interrupting, then waits up to ten seconds for the
            // thread to end.
            monitoring.set(monitor, false);
            running.interrupt();
            running.join(10000);
        }
    }

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    GreenPowerService service;

    /** A driver whose service manages Wi-Fi alone: no traffic check, mobile data or hotspot check. */
    static ServiceDriver wifiOnly() {
        // Deletes the state file first, so results from an earlier test cannot appear in this one.
        ServiceDriver.clearSuState();
        return new ServiceDriver().set("KEY_CHECK_TRAFFIC", false).set("KEY_MANAGE_APN", false)
            .set("KEY_WIFI_HOTSPOT_CHECK", false).set("KEY_WIFI_SCREEN_OFF_POLICY", "SCHEDULED");
    }

    /**
     * Writes one preference and returns this, so calls can be chained. Booleans and Integers keep
     * their types and anything else is stored as its toString text, so the value must not be null.
     * commit() makes the write visible before the next line runs.
     */
    ServiceDriver set(String key, Object value) {
        SharedPreferences.Editor e = prefs.edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else {
            e.putString(key, value.toString());
        }
        e.commit();
        return this;
    }

    /** The su stand-in's state, one key=value a line. */
    static String suState() throws java.io.IOException {
        // Reads the file at the path in the SU_STATE environment variable. A file that does not
        // exist reads as an empty string.
        java.io.File f = new java.io.File(System.getenv("SU_STATE"));
        return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    static void clearSuState() {
        new java.io.File(System.getenv("SU_STATE")).delete();
    }

    ServiceDriver start() {
        // Registers DeviceSettingsProvider under the "settings" authority before the service is
        // created, so the service's settings reads reach it.
        Robolectric.setupContentProvider(DeviceSettingsProvider.class, "settings");
        // Only onCreate runs here. Intents the service starts for itself while creating are
        // delivered by the pump that follows.
        service = Robolectric.buildService(GreenPowerService.class).create().get();
        pump();
        return this;
    }

    void screen(boolean on) {
        // Changes only what PowerManager reports. No screen broadcast is sent.
        shadowOf((PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /** The screen goes off and its delay runs out: the service's saving cycle starts. */
    void screenOffDelayExpires() throws Exception {
        // The interactive state is set before the broadcast, so the service sees the screen as off
        // when it handles it. The delay alarm has to have been scheduled by that broadcast, or
        // fire throws.
        screen(false);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        fire("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED");
    }

    /** Hands the intent to the service and waits until its queue is done. */
    void send(Intent intent) {
        // Delivers the intent directly with flags 0 and start id 1, then waits for the worker. It
        // then delivers any service starts that the work queued.
        service.onStartCommand(intent, 0, 1);
        drain();
        pump();
    }

    void send(String action) {
        send(new Intent(action));
    }

    void broadcast(Intent intent) {
        // Robolectric delivers the broadcast when the main looper runs, which pump does first.
        app.sendBroadcast(intent);
        pump();
    }

    /** Delivers what the app started for the service, until nothing is left. */
    void pump() {
        // Allows at most 50 rounds, which bounds chains in which each delivery starts the service
        // again.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // Only intents aimed at GreenPowerService by component are delivered. Any other entry,
            // including one with an action alone, is removed from the queue and dropped.
            if (next.getComponent() != null && GreenPowerService.class.getName().equals(next.getComponent().getClassName())) {
                service.onStartCommand(next, 0, 1);
                drain();
            }
        }
    }

    /**
     * Waits until the service's queue is empty and its consumer thread is blocked taking the next
     * item. The consumer is found through its private fields.
     */
    void drain() {
        try {
            Field q = GreenPowerService.class.getDeclaredField("queue");
            Field t = GreenPowerService.class.getDeclaredField("consumerThread");
            q.setAccessible(true);
            t.setAccessible(true);
            // After ten seconds without going idle, the test fails with the consumer's own stack,
            // which shows where it is stuck.
            long end = System.currentTimeMillis() + 10000;
            Thread consumer = (Thread) t.get(service);
            while (!(((BlockingQueue) q.get(service)).isEmpty() && isTaking(consumer))) {
                if (System.currentTimeMillis() > end) {
                    AssertionError busy = new AssertionError("service still busy");
                    busy.setStackTrace(consumer.getStackTrace());
                    throw busy;
                }
                Thread.sleep(5);
                // Reads the field again on every pass, because the service may replace its
                // consumer thread while working.
                consumer = (Thread) t.get(service);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs the main-looper tasks the consumer posted while it worked.
        ShadowLooper.idleMainLooper();
    }

    /** Whether the consumer waits for the next intent, not for work of its own. */
    private static boolean isTaking(Thread consumer) {
        // Both checks are needed. WAITING alone also covers waits inside the service's own work,
        // and a take frame alone could belong to a thread that is already returning.
        if (consumer.getState() != Thread.State.WAITING) {
            return false;
        }
        for (StackTraceElement e : consumer.getStackTrace()) {
            if ("take".equals(e.getMethodName()) && e.getClassName().endsWith("BlockingQueue")) {
                return true;
            }
        }
        return false;
    }

    /** The status notification the service posted, or null. */
    android.app.Notification notification() {
        // Reads the notification posted under id 10000.
        return shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(10000);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
    }

    /** The scheduled alarm with that action, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Alarms that have no PendingIntent are skipped. The first alarm whose saved intent
            // has the action is returned.
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** Fires the scheduled alarm with that action, as the alarm manager does when it is due. */
    void fire(String action) throws Exception {
        ShadowAlarmManager.ScheduledAlarm a = alarm(action);
        if (a == null) {
            throw new AssertionError("no alarm " + action);
        }
        // Sends the stored PendingIntent as the alarm manager would, then pumps so the broadcast
        // or service start it causes is handled. The alarm is not removed from the scheduled list.
        a.operation.send();
        pump();
    }
}
