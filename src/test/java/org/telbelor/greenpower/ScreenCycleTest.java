/*
 * Follows wifi through one screen-off cycle. Screen-off schedules a delay alarm, its expiry turns
 * wifi off and schedules a turn-on, and the turn-on schedules a turn-off while a delayed-enable
 * timeout brings wifi back. Alarms are looked up with ServiceDriver.alarm and fired with fire, so
 * each step depends on the alarm set by the one before.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.telbelor.greenpower.alarms.AlarmScheduler;

@RunWith(RobolectricTestRunner.class)
public class ScreenCycleTest {

    @Test
    public void screenOffTurnsWifiOffAndSchedulesItBackOn() throws Exception {
        ServiceDriver d = ServiceDriver.wifiOnly();
        WifiManager wifi = (WifiManager) d.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        d.start();
        d.screen(false);
        d.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNotNull(d.alarm("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED"));
        assertTrue(wifi.isWifiEnabled());
        // An intent with the same alarm action, sent from another installed package, must leave
        // wifi on. Only the app's own alarm counts.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(d.app.getPackageManager()).installPackage(other);
        d.app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED")
            .putExtra(AlarmScheduler.EXTRA_ALARM_TYPE, "ALARM_REGULAR"));
        d.pump();
        assertTrue(wifi.isWifiEnabled());

        d.fire("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED");
        assertFalse(wifi.isWifiEnabled());
        assertNotNull(d.alarm("ACTION_ALARM_TO_TURN_ON_WIRELESS"));

        // Firing the turn-on alarm replaces it with the turn-off alarm. Wifi actually comes back
        // when the delayed-enable timeout fires.
        d.fire("ACTION_ALARM_TO_TURN_ON_WIRELESS");
        assertNotNull(d.alarm("ACTION_ALARM_TO_TURN_OFF_WIRELESS"));
        assertNull(d.alarm("ACTION_ALARM_TO_TURN_ON_WIRELESS"));
        d.fire("ACTION_ALARM_WIFI_ENABLE_DELAYED_TIMEOUT");
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void connectedWifiStaysOnWhileScreenOffOnlyWhenKeptForThePeriod() throws Exception {
        // With screen-off policy ON and keep-connected set, a wifi link whose supplicant state is
        // COMPLETED survives the delay. Clearing keep-connected makes the next screen-off cycle
        // turn it off.
        ServiceDriver d = ServiceDriver.wifiOnly().set("KEY_WIFI_SCREEN_OFF_POLICY", "ON").set("KEY_DAY_KEEP_WIFI_CONNECTED", true);
        WifiManager wifi = (WifiManager) d.app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        d.start();
        d.screenOffDelayExpires();
        assertTrue(wifi.isWifiEnabled());

        d.set("KEY_DAY_KEEP_WIFI_CONNECTED", false);
        d.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        d.fire("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED");
        assertFalse(wifi.isWifiEnabled());
    }
}
