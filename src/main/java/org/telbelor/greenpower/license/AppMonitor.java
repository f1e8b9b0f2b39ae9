/*
 * Keeps one shared monitor that watches which apps are running in the foreground and tells
 * GreenPowerService when a whitelisted or blacklisted app appears or disappears. Installed
 * packages are loaded once into a label-sorted list. The whitelist, blacklist and GPS whitelist
 * are picked from that list by matching labels stored in AppSettings, while running processes are
 * matched against them by process name. refreshPrefsCache copies the relevant settings into fields
 * that the background thread reads on every pass. startMonitoring and scheduleStopMonitoring drive
 * one polling thread, and the three is*Active getters expose the flags that thread last computed.
 */
package org.telbelor.greenpower.license;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;

public final class AppMonitor {

    /**
     * Created lazily by getInstance.
     */
    private static AppMonitor instance;

    private String logTag = this.getClass().getSimpleName();
    private PackageManager packageManager;
    private ActivityManager activityManager;

    /**
     * Null means not loaded yet; getInstalledApps and each refresh method load it on demand.
     */
    private List<AppInfo> installedApps;
    // Each list is built in full before it is published, as the monitor thread iterates them.
    private volatile List<AppInfo> whitelistApps;
    private volatile List<AppInfo> blacklistApps;
    private volatile List<AppInfo> gpsWhitelistApps;

    /**
     * Gates both the whitelist search and the blacklist search in the monitor thread.
     */
    private boolean whitelistEnabled;
    private boolean gpsWhitelistEnabled;
    /**
     * True when settings give the whitelist priority. It decides which list's hit ends a scan
     * early and whether a whitelist hit suppresses the blacklist search.
     */
    private boolean whitelistMode;

    private volatile boolean whitelistActive;
    private volatile boolean blacklistActive;
    private volatile boolean gpsWhitelistActive;

    /**
     * Milliseconds to wait between passes of the monitor thread.
     */
    private long pollInterval;
    private volatile boolean monitoring;
    private volatile boolean stopScheduled = false;
    private volatile Thread monitorThread;

    private AppSettings settings;
    private Context context;

    public static AppMonitor getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the singleton holds no
            // reference to a shorter-lived context.
            instance = new AppMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private AppMonitor(Context _context) {
        packageManager = _context.getPackageManager();
        activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        settings = AppSettings.getInstance(_context);
        context = _context;
        // Settings are cached before the lists are built. The first refresh loads the installed
        // apps, and the next two reuse that list.
        refreshPrefsCache();
        refreshWhitelistApps();
        refreshBlacklistApps();
        refreshGpsWhitelistApps();
    }

    private void loadInstalledApps() {
        installedApps = new ArrayList<AppInfo>();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packageInfoList.size(); i++) {
            PackageInfo pi = packageInfoList.get(i);
            boolean system = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
            // The app's own packages are left out, so it never appears in its own lists.
            if (!pi.packageName.startsWith("org.telbelor.greenpower")) {
                AppInfo appInfo = new AppInfo();
                appInfo.setLabel(pi.applicationInfo.loadLabel(packageManager).toString());
                appInfo.setProcessName(pi.applicationInfo.processName);
                appInfo.setSystem(system);
                installedApps.add(appInfo);
            }
        }
        // Sorted by label through AppInfo.compareTo.
        Collections.sort(installedApps);
        DebugLog.debug(logTag, "refreshInstalledApps: " + installedApps);
    }

    public final void invalidateApps() {
        // Only drops the cached list. The three app lists keep their entries until the matching
        // refresh method runs again and reloads.
        installedApps = null;
    }

    public final void refreshPrefsCache() {
        DebugLog.debug(logTag, "refreshPrefsCache()");
        pollInterval = settings.getAppsCheckPeriodMillis();
        whitelistEnabled = settings.isEnableApps();
        gpsWhitelistEnabled = settings.isManageGps();
        whitelistMode = (settings.getAppsWhiteBlackPriority() == AppSettings.ListPriority.WHITELIST);
    }

    public final List<AppInfo> getInstalledApps() {
        if (installedApps == null) {
            loadInstalledApps();
        }
        return installedApps;
    }

    /**
     * Selects every installed app whose label appears in the stored blacklist labels, so two
     * installed apps that share a label are both picked. The list is built locally and published
     * in one assignment.
     */
    public final void refreshBlacklistApps() {
        if (installedApps == null) {
            loadInstalledApps();
        }
        List<AppInfo> apps = new ArrayList<AppInfo>();
        ArrayList<String> appLabels = settings.getBlackListedAppsLabels();
        for (AppInfo anInstalledApp : installedApps) {
            if (appLabels.contains(anInstalledApp.getLabel())) {
                apps.add(anInstalledApp);
            }
        }
        blacklistApps = apps;
        DebugLog.debug(logTag, "refreshInstalledBlacklistApps: " + blacklistApps);
    }

    /**
     * Same selection as refreshBlacklistApps, against the whitelist labels.
     */
    public final void refreshWhitelistApps() {
        if (installedApps == null) {
            loadInstalledApps();
        }
        List<AppInfo> apps = new ArrayList<AppInfo>();
        ArrayList<String> appLabels = settings.getWhiteListedAppsLabels();
        for (AppInfo anInstalledApp : installedApps) {
            if (appLabels.contains(anInstalledApp.getLabel())) {
                apps.add(anInstalledApp);
            }
        }
        whitelistApps = apps;
        DebugLog.debug(logTag, "refreshInstalledWhitelistApps: " + whitelistApps);
    }

    /**
     * Same selection, against the GPS whitelist labels.
     */
    public final void refreshGpsWhitelistApps() {
        if (installedApps == null) {
            loadInstalledApps();
        }
        List<AppInfo> apps = new ArrayList<AppInfo>();
        ArrayList<String> appLabels = settings.getGpsWhiteListedAppsLabels();
        for (AppInfo anInstalledApp : installedApps) {
            if (appLabels.contains(anInstalledApp.getLabel())) {
                apps.add(anInstalledApp);
            }
        }
        gpsWhitelistApps = apps;
        DebugLog.debug(logTag, "refreshInstalledGPSWhitelistApps: " + gpsWhitelistApps);
    }

    /**
     * Returns the flag as the monitor thread last wrote it; it is false until a pass finds a
     * match.
     */
    public final boolean isWhitelistAppsActive() {
        DebugLog.verbose(logTag, "isWhitelistAppsActive: " + whitelistActive);
        return whitelistActive;
    }

    public final boolean isBlacklistAppsActive() {
        DebugLog.verbose(logTag, "isBlacklistAppsActive: " + blacklistActive);
        return blacklistActive;
    }

    public final boolean isGpsWhitelistAppsActive() {
        DebugLog.verbose(logTag, "isGPSWhitelistAppsActive: " + gpsWhitelistActive);
        return gpsWhitelistActive;
    }

    /**
     * monitoring is set before the thread starts, so the loop always runs at least one pass. A
     * thread that has already taken a scheduled stop is replaced, not counted as running.
     */
    public final synchronized void startMonitoring() {
        DebugLog.info(logTag, "startMonitoringApps()");
        try {
            stopScheduled = false;
            if (monitoring && monitorThread != null && monitorThread.isAlive()) {
                DebugLog.info(logTag, "Thread already alive");
            } else {
                DebugLog.debug(logTag, "Starting new thread");
                monitoring = true;
                monitorThread = new Thread(new AppCheckerThread());
                monitorThread.start();
            }
        } catch (Exception e) {
            DebugLog.warn(logTag, "startMonitoringApps exception: " + e.getMessage());
        }
    }

    /**
     * Only raises a flag. The thread finishes its current pass, skips the wait and exits, so the
     * stop takes effect at the end of that pass.
     */
    public final void scheduleStopMonitoring() {
        DebugLog.info(logTag, "scheduleStopMonitoringApps()");
        stopScheduled = true;
    }

    private final class AppCheckerThread implements Runnable {

        private AppCheckerThread() {}

        @Override
        public final void run() {
            // Each pass recomputes all three flags from scratch. An intent is sent only when the
            // whitelist or blacklist flag changes; GPS flag changes send nothing.
            // A thread that was replaced by a newer one exits.
            while (monitoring && monitorThread == Thread.currentThread()) {
                try {
                    // Ends the process scan early once further processes cannot change the
                    // outcome.
                    Boolean done = false;
                    long startTicks = System.currentTimeMillis();
                    DebugLog.debug(logTag, "checkRunningApps() start");
                    // The previous values are saved so that only a change sends an intent. The
                    // comparisons below unbox the Boolean, so they compare values.
                    Boolean whitelistWasActive = whitelistActive;
                    Boolean blacklistWasActive = blacklistActive;
                    whitelistActive = false;
                    blacklistActive = false;
                    gpsWhitelistActive = false;
                    List<RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
                    for (Iterator<RunningAppProcessInfo> iterator = runningApps.iterator(); !done && iterator.hasNext(); ) {
                        RunningAppProcessInfo procInfo = iterator.next();
                        boolean activeState;
                        // Only foreground, perceptible and visible processes count; other
                        // importance levels are ignored.
                        switch (procInfo.importance) {
                            case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                            case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                            case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                                activeState = true;
                                break;
                            default:
                                activeState = false;
                        }
                        if (activeState) {
                            String processName = procInfo.processName;
                            Iterator whiteListAppsIterator = whitelistApps.iterator();
                            // Stops at the first match, because one active whitelisted app is
                            // enough.
                            while (whitelistEnabled && !whitelistActive && whiteListAppsIterator.hasNext()) {
                                AppInfo whiteListedApp = (AppInfo) whiteListAppsIterator.next();
                                if (processName.equals(whiteListedApp.getProcessName())) {
                                    if (DebugLog.isEnabled()) {
                                        DebugLog.debug(logTag, "Active whitelist app: " + whiteListedApp.getLabel());
                                    }
                                    whitelistActive = true;
                                }
                            }
                            Iterator blackListAppsIterator = blacklistApps.iterator();
                            // The blacklist search is also gated by whitelistEnabled. In whitelist
                            // mode, a whitelist hit from this process or an earlier one skips the
                            // search, so blacklistActive stays false.
                            while (whitelistEnabled && !blacklistActive && (!whitelistMode || !whitelistActive) && blackListAppsIterator.hasNext()) {
                                AppInfo blackListedApp = (AppInfo) blackListAppsIterator.next();
                                if (processName.equals(blackListedApp.getProcessName())) {
                                    if (DebugLog.isEnabled()) {
                                        DebugLog.debug(logTag, "Active blacklist app: " + blackListedApp.getLabel());
                                    }
                                    blacklistActive = true;
                                }
                            }
                            Iterator gpsWhiteListedAppsIterator = gpsWhitelistApps.iterator();
                            while (gpsWhitelistEnabled && !gpsWhitelistActive && gpsWhiteListedAppsIterator.hasNext()) {
                                AppInfo gpsWhiteListedApp = (AppInfo) gpsWhiteListedAppsIterator.next();
                                if (processName.equals(gpsWhiteListedApp.getProcessName())) {
                                    if (DebugLog.isEnabled()) {
                                        DebugLog.debug(logTag, "Active GPS whitelist app: " + gpsWhiteListedApp.getLabel());
                                    }
                                    gpsWhitelistActive = true;
                                }
                            }
                            // Worked case: with whitelistEnabled and whitelistMode true and GPS
                            // disabled, the first active whitelisted process sets done, and no
                            // later process is checked. With whitelistMode false, a blacklist hit
                            // is needed instead, and the whitelist is still searched along the
                            // way.
                            done = ((!whitelistEnabled || (whitelistActive && whitelistMode) || (blacklistActive && !whitelistMode))
                                    && (!gpsWhitelistEnabled || gpsWhitelistActive));
                        }
                    }
                    if (whitelistWasActive != whitelistActive) {
                        if (whitelistActive) {
                            DebugLog.debug(logTag, "Whitelist app launched");
                            // Each change is sent as a service start carrying its own action
                            // string.
                            context.startService(new Intent(context, GreenPowerService.class).setAction("org.telbelor.greenpower.intent.ACTION_WHITELIST_APP_LAUNCHED"));
                        } else {
                            DebugLog.debug(logTag, "Whitelist app stopped");
                            context.startService(new Intent(context, GreenPowerService.class).setAction("org.telbelor.greenpower.intent.ACTION_WHITELIST_APP_STOPPED"));
                        }
                    }
                    if (blacklistWasActive != blacklistActive) {
                        if (blacklistActive) {
                            DebugLog.debug(logTag, "Blacklist app launched");
                            context.startService(new Intent(context, GreenPowerService.class).setAction("org.telbelor.greenpower.intent.ACTION_BLACKLIST_APP_LAUNCHED"));
                        } else {
                            DebugLog.debug(logTag, "Blacklist app stopped");
                            context.startService(new Intent(context, GreenPowerService.class).setAction("org.telbelor.greenpower.intent.ACTION_BLACKLIST_APP_STOPPED"));
                        }
                    }
                    DebugLog.debug(logTag, "checkRunningApps() end (" + (System.currentTimeMillis() - startTicks) + "ms)");
                    // Taken under the lock startMonitoring holds, so a start is never lost to a stop.
                    synchronized (AppMonitor.this) {
                        if (stopScheduled) {
                            monitoring = false;
                            stopScheduled = false;
                        }
                    }
                    // After a stop has been taken, monitoring is false, so the thread skips the
                    // wait and the outer loop exits.
                    if (monitoring) {
                        startTicks = System.currentTimeMillis();
                        // Sleeps the full interval at once and loops only if woken early; with
                        // pollInterval 0 it does not sleep at all. An interrupt abandons the wait,
                        // and the next pass starts at once if monitoring is still true.
                        while (System.currentTimeMillis() - startTicks < pollInterval) {
                            Thread.sleep(Math.max(0, pollInterval));
                        }
                    }
                } catch (InterruptedException ignored) {}
            }
            DebugLog.info(logTag, "AppsCheckerThread exiting");
        }
    }
}
