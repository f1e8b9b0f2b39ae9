package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;
import org.telbelor.greenpower.billing.BillingManager;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.configuration.AppLicenseManager.Feature;
import org.telbelor.greenpower.configuration.FeatureRegistry;
import org.telbelor.greenpower.license.AppMonitor;
import org.telbelor.greenpower.licensing.LicenseManager;
import org.telbelor.greenpower.licensing.LicenseVerifier;
import org.telbelor.greenpower.storage.ServiceStore;
import org.telbelor.greenpower.widget.GPAppWidgetProvider;

import store.LicensingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {

    private ServiceDriver d;
    private WifiManager wifi;

    @Before
    public void setUp() {
        d = ServiceDriver.wifiOnly();
        wifi = (WifiManager) d.app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Registers a package whose nonLocalizedLabel is the given label. The app preference keys used
     * below name apps by that label, as KEY_APP_PREFIX_Maps shows.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.processName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(d.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void runningWhitelistedAppKeepsWifiOn() throws Exception {
        FeatureRegistry.enable(Feature.APPS);
        install("com.example.maps", "Maps");
        d.set("KEY_ENABLE_APPS", true).set("KEY_APP_PREFIX_Maps", true).set("KEY_APPS_CHECK_PERIOD", "1");
        // The whitelisted package is reported as a running foreground process.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.example.maps", 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) d.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        wifi.setWifiEnabled(true);
        d.start();
        // Waits up to about 10 seconds (1000 × 10 ms) for the monitor to see the whitelisted app,
        // and stops as soon as it does.
        for (int i = 0; i < 1000 && !AppMonitor.getInstance(d.app).isWhitelistAppsActive(); i++) {
            Thread.sleep(10);
        }
        d.pump();
        d.screenOffDelayExpires();
        assertTrue(wifi.isWifiEnabled());

        // Maps is added to the blacklist, the cached lists are cleared, and the
        // whitelist-screen-paused action is sent so the lists are read again. The whitelist entry
        // for the same app is expected to be removed.
        d.set("KEY_BLACK_APP_PREFIXMaps", true);
        AppSettings.getInstance(d.app).clearAppLists();
        d.send("ACTION_WHITELIST_PREFERENCE_ACTIVITY_PAUSED");
        // Pumps on each pass so that posted work runs, and stops as soon as wifi is off.
        for (int i = 0; i < 1000 && wifi.isWifiEnabled(); i++) {
            Thread.sleep(10);
            d.pump();
        }
        assertFalse(d.prefs.contains("KEY_APP_PREFIX_Maps"));
        assertFalse(AppMonitor.getInstance(d.app).isWhitelistAppsActive());
        assertTrue(AppMonitor.getInstance(d.app).isBlacklistAppsActive());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void locationBasedWifiRegistersNetworksAndWaitsUntilNear() throws Exception {
        FeatureRegistry.enable(Feature.LOCATION_BASED_WIFI);
        // The services package is installed so that location-based wifi finds it on the device.
        install("com.google.android.gms", "Play services");
        d.set("KEY_WIFI_LOCATION_BASED", true);
        LocationManager locations = (LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known GPS fix is the home point, with 10 m accuracy, timed now.
        Location home = new Location(LocationManager.GPS_PROVIDER);
        home.setLatitude(48.85);
        home.setLongitude(2.35);
        home.setAccuracy(10);
        home.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, home);
        // The connection info says wifi is connected to SSID home with this BSSID, so a
        // connectivity broadcast can register it at the home point.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        d.start();
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The network type name is set to WIFI directly by reflection on the NetworkInfo.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        Locale locale = Locale.getDefault();
        // Turkish is used because its dotted and dotless i change case conversion of strings such
        // as WIFI. The finally restores the default locale so that later code is unaffected.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // only the Play-services fix is there; the type name is read whatever the device's language
            d.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        } finally {
            Locale.setDefault(locale);
        }
        // The connected network is stored under its BSSID.
        assertTrue(AppSettings.getInstance(d.app).getKnownWifiLocations().containsKey("00:11:22:33:44:55"));
        // With GPS off, the location settings screen must still list the network by BSSID, with
        // its SSID as the title.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GreenPowerPreferenceActivity screen = org.robolectric.Robolectric.buildActivity(GreenPowerPreferenceActivity.class,
            new Intent(d.app, GreenPowerPreferenceActivity.class).putExtra("KEY_WIFI_LOCATION_BASED_SETTINGS", true)).setup().get();
        assertEquals("home", screen.findPreference("00:11:22:33:44:55").getTitle().toString());

        Location away = new Location(home);
        // 0.1 degree north of home is about 11 km away, so the turn-on alarm with this network fix
        // must leave wifi off.
        away.setLatitude(48.95);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, away);
        wifi.setWifiEnabled(false);
        d.send("ACTION_ALARM_TO_TURN_ON_WIRELESS");
        assertFalse(wifi.isWifiEnabled());
        // After the location update expires, a fix at home ten minutes (600000 ms) later arrives
        // through the old-API action and turns wifi on.
        d.fire("ACTION_ALARM_LOCATION_UPDATE_EXPIRED");
        Location later = new Location(home);
        later.setTime(home.getTime() + 10 * 60 * 1000);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, later);
        d.send("ACTION_LOCATION_UPDATED_OLD_API");
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void widgetShowsPauseStateAndTogglesIt() {
        FeatureRegistry.enable(Feature.WIDGET);
        d.start();
        // A widget instance is created and pump runs before toggling, so the provider is in place.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(d.app));
        int id = widgets.createWidget(GPAppWidgetProvider.class, R.layout.widget);
        d.pump();
        // Each toggle flips the stored pause flag. The last widget-namespace broadcast must be
        // PAUSE and then RESUME.
        d.send(GPAppWidgetProvider.ACTION_TOGGLE_PAUSE);
        assertTrue(new ServiceStore(d.app).isServicePaused());
        assertEquals(GPAppWidgetProvider.ACTION_PAUSE, lastWidgetBroadcast());
        d.send(GPAppWidgetProvider.ACTION_TOGGLE_PAUSE);
        assertFalse(new ServiceStore(d.app).isServicePaused());
        assertEquals(GPAppWidgetProvider.ACTION_RESUME, lastWidgetBroadcast());
    }

    /**
     * Scans every broadcast the app sent and keeps the last one in the widget action namespace. It
     * returns null when none was sent.
     */
    private String lastWidgetBroadcast() {
        String last = null;
        for (Intent i : shadowOf(d.app).getBroadcastIntents()) {
            if (i.getAction() != null && i.getAction().startsWith("org.telbelor.greenpower.widget.action.")) {
                last = i.getAction();
            }
        }
        return last;
    }

    @Test
    public void billingStandInLeavesFeaturesUnpaid() throws Exception {
        BillingServiceStandIn store = new BillingServiceStandIn();
        store.addPurchase("org.telbelor.greenpower.feature.nightmode", "{\"productId\":\"org.telbelor.greenpower.feature.nightmode\"}", "c2lnbmF0dXJl");
        shadowOf(d.app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            new ComponentName("com.android.vending", "BillingService"), store);
        AppLicenseManager.getInstance(d.app);
        BillingManager billing = BillingManager.getInstance(d.app);
        billing.restore();
        // Idling the main looper lets bind callbacks run. The loop then waits up to about 10
        // seconds for the restore to finish.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (int i = 0; i < 1000 && !billing.isRestored(); i++) {
            Thread.sleep(10);
        }
        assertTrue(billing.isRestored());
        assertFalse(AppLicenseManager.isFeatureEnabled(Feature.NIGHT_MODE));
        assertFalse(AppSettings.getInstance(d.app).isAppOfTheDay());
    }

    @Test
    public void licenceStandInRefuses() {
        FeatureRegistry.enable(Feature.GOOGLE_LICENSE_CHECK);
        LicensingServiceStandIn licensing = new LicensingServiceStandIn(AppLicenseManager.primaryDecodedName, AppLicenseManager.secondaryDecodedName);
        shadowOf(d.app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(AppLicenseManager.primaryDecodedName).setPackage("com.android.vending"),
            new ComponentName("com.android.vending", "LicensingService"), licensing);
        LicenseManager.getInstance(d.app).checkLicense();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, licensing.getCheckCount());
        // After the refused check, isAllowed gives true when passed false and false when passed
        // true.
        assertTrue(new LicenseVerifier(d.app).isAllowed(false));
        assertFalse(new LicenseVerifier(d.app).isAllowed(true));
    }
}
