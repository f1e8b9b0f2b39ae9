/*
 * Checks rules that sit below the service loop: how manual wifi changes are treated under each
 * policy, known-wifi-location storage and range checks, purchase signature verification, and what
 * a refused root request turns off. The tests call WifiController, WifiLocation,
 * WifiLocationTracker, SignatureVerifier and RootAdapter directly. They use the ServiceDriver for
 * the app context, preferences and broadcasts.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telbelor.greenpower.billing.SignatureVerifier;
import org.telbelor.greenpower.location.WifiLocation;
import org.telbelor.greenpower.location.WifiLocationTracker;
import org.telbelor.greenpower.root.RootAdapter;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private ServiceDriver d;

    @Before
    public void setUp() {
        d = ServiceDriver.wifiOnly();
    }

    @Test
    public void manualWifiPoliciesEnforceOrKeepManaging() {
        WifiManager wifi = (WifiManager) d.app.getSystemService(Context.WIFI_SERVICE);
        // Under ENFORCE, a disabling broadcast turns wifi back on, and KEY_MANAGE_WIFI stays true.
        d.set("KEY_WIFI_MANUAL_POLICY", "ENFORCE");
        d.start();
        wifi.setWifiEnabled(false);
        d.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(d.prefs.getBoolean("KEY_MANAGE_WIFI", true));

        // Under KEEP_MANAGE, wifi stays off and the controller marks it manually disabled until an
        // ENABLED broadcast clears the mark.
        d.set("KEY_WIFI_MANUAL_POLICY", "KEEP_MANAGE");
        wifi.setWifiEnabled(false);
        d.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
        assertFalse(wifi.isWifiEnabled());
        assertTrue(new WifiController(d.app).isManuallyDisabled());
        d.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertFalse(new WifiController(d.app).isManuallyDisabled());

        // Enabling may finish later, so either pending or enabled is accepted. A second
        // disableWifi while one is pending returns false.
        WifiController controller = new WifiController(d.app);
        assertTrue(controller.enableWifi());
        assertTrue(controller.isEnablePending() || controller.isWifiEnabled());
        assertTrue(controller.disableWifi());
        assertTrue(controller.isDisablePending());
        assertFalse(controller.disableWifi());
    }

    @Test
    public void knownWifiLocationsRoundTripAndRange() {
        // Each record is six semicolon-separated fields in parentheses; the assertions read the
        // first as SSID, the second as BSSID and the fifth as accuracy. The result is keyed by
        // BSSID, and the two-field record is skipped, leaving 2.
        Map known = WifiLocation.deserialize("(home;aa:bb;48.85;2.35;25.0;1000)(bad;record)(work;cc:dd;48.9;2.4;10.0;0)");
        assertEquals(2, known.size());
        WifiLocation home = (WifiLocation) known.get("aa:bb");
        assertEquals("home", home.ssid);
        assertEquals(25.0f, home.accuracy, 0f);
        AppSettings.getInstance(d.app).setKnownWifiLocations(known);
        assertEquals(2, AppSettings.getInstance(d.app).getKnownWifiLocations().size());

        WifiLocationTracker tracker = new WifiLocationTracker(d.app);
        // 0.0004 degrees of longitude east at this latitude is about 29 m, which is in range.
        // Moving 0.02 degrees north, about 2.2 km, puts it out of range.
        Location here = new Location("network");
        here.setLatitude(48.85);
        here.setLongitude(2.3504);
        here.setAccuracy(5);
        assertTrue(tracker.isWifiInRange(here));
        here.setLatitude(48.87);
        assertFalse(tracker.isWifiInRange(here));
        // Unregistering removes the BSSID from the stored locations as well.
        tracker.unregisterLocation("aa:bb", false);
        assertFalse(AppSettings.getInstance(d.app).getKnownWifiLocations().containsKey("aa:bb"));
    }

    @Test
    public void purchaseSignaturesAreChecked() {
        // None of these signatures is valid for this key. An empty or non-base64 signature gives
        // false rather than an exception.
        String key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1B1yq6IX8mLwwDCqnjPETDwBqoF235zxz5bovM2M6pq+760O4du5qOe57bb1n56LWK9g/gA9IfX8B4RAWZ740jXQLptD0aKmkqPaxJrGop4OM5jhV13t+WekJyCB7T94ZhjdSlPbcFL+GUmv7Gp7BTVHtBViH0RzzojhLhsy9sRtR9Sa7WZqFnzHHKaocv9IzHnIQ55tVlNoeAJJ8/vnm2Qv10kaw1TX4iUYgGFRLJWQF2rRAc2JX9AvAg6ivQWG2DS8R2Ti/H1/h56vpO804+3enuvW0HPeFRPf/v9hRLAOM1G3X3INQxtHIassxg1qVVRxxTyfSLBVpD5XlHtW4QIDAQAB";
        assertFalse(SignatureVerifier.verify(key, "{\"productId\":\"x\"}", "c2lnbmF0dXJl"));
        assertFalse(SignatureVerifier.verify(key, "{\"productId\":\"x\"}", ""));
        assertFalse(SignatureVerifier.verify(key, "{\"productId\":\"x\"}", "not base64 !"));
        try {
            // A key that cannot be parsed is the one case expected to throw
            // IllegalArgumentException instead of returning false.
            SignatureVerifier.verify("YOUR_BASE64_PUBLIC_KEY", "data", "c2lnbmF0dXJl");
            throw new AssertionError("a bad key must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void refusedRootTurnsRootFeaturesOff() throws Exception {
        GreenPowerPreferenceActivity gps = Robolectric.buildActivity(GreenPowerPreferenceActivity.class,
            new Intent(d.app, GreenPowerPreferenceActivity.class).putExtra("KEY_GPS_SETTINGS", true)).setup().get();
        // While root answers, the invite returns true.
        assertTrue(new RootAdapter(gps).inviteSystemize(false, false));
        // With the .refuse file beside SU_STATE present, runAsRoot returns null.
        File refuse = new File(System.getenv("SU_STATE") + ".refuse");
        refuse.createNewFile();
        try {
            assertEquals(null, RootAdapter.runAsRoot("id"));
            // With GPS management on, a refused invite returns false and sends
            // ACTION_DISABLE_ROOT_FEATURES as the last broadcast. Once the looper runs,
            // KEY_MANAGE_GPS is off.
            d.set("KEY_MANAGE_GPS", true);
            assertFalse(new RootAdapter(gps).inviteSystemize(false, false));
            assertEquals(RootAdapter.ACTION_DISABLE_ROOT_FEATURES, shadowOf(d.app).getBroadcastIntents().get(shadowOf(d.app).getBroadcastIntents().size() - 1).getAction());
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertFalse(d.prefs.getBoolean("KEY_MANAGE_GPS", true));
            // With both flags true, the invite returns true even while root is refused.
            assertTrue(new RootAdapter(gps).inviteSystemize(true, true));
        } finally {
            refuse.delete();
        }
    }
}
