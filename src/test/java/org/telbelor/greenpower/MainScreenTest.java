/*
 * Runs the main activity under Robolectric with wireless on and off durations set through
 * ServiceDriver. It checks the managed Wi-Fi label, and the day panel text both before and after
 * the off duration changes to 1440 minutes and the info-screen broadcast is sent. It also checks
 * the premium night panel, the agreement dialog, the stored version code and the started service.
 * Finally it clicks each panel and expects the next started activity to carry that panel's
 * settings flag.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telbelor.greenpower.dialog.EulaDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsPanelsOpensSettingsAndStartsService() {
        ServiceDriver d = new ServiceDriver().set("KEY_WIRELESS_ON_DURATION", "5").set("KEY_WIRELESS_OFF_DURATION", "30");
        GreenPowerActivity activity = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
        TextView wifi = (TextView) activity.findViewById(R.id.info_wifi);
        assertEquals(activity.getString(R.string.wifi_value_managed), wifi.getText().toString());
        String day = ((TextView) activity.findViewById(R.id.panel_day_info)).getText().toString();
        assertTrue(day, day.contains("On 5min") && day.contains("Off 30min"));
        // 1440 minutes is a whole day, which the day panel is expected to show as always off.
        d.set("KEY_WIRELESS_OFF_DURATION", "1440");
        activity.sendBroadcast(new Intent("org.telbelor.greenpower.intent.ACTION_UPDATE_INFOSCREEN"));
        // The broadcast is handled on the main looper, which has to be idled before the panel is
        // read again.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        day = ((TextView) activity.findViewById(R.id.panel_day_info)).getText().toString();
        assertTrue(day, day.contains("Wireless always off"));
        assertEquals(activity.getString(R.string.premium), ((TextView) activity.findViewById(R.id.panel_night_info)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof EulaDialog);
        assertEquals(131, AppSettings.getInstance(activity).getStoredVersionCode());

        // getNextStartedService removes the intent it returns, so this checks the first service
        // the activity started.
        Intent started = shadowOf(activity).getNextStartedService();
        assertNotNull(started);
        assertEquals(GreenPowerService.class.getName(), started.getComponent().getClassName());

        int[] panels = { R.id.info_wifi, R.id.info_mobiledata, R.id.info_bluetooth, R.id.info_gps, R.id.info_apps,
            R.id.info_sync, R.id.info_traffic, R.id.panel_day_info, R.id.panel_night_info, R.id.info_settings };
        String[] screens = { "KEY_WIFI_SETTINGS", "KEY_MOBILE_DATA_SETTINGS", "KEY_BT_SETTINGS", "KEY_GPS_SETTINGS",
            "KEY_APPS_SETTINGS", "KEY_SYNC_SETTINGS", "KEY_TRAFFIC_SETTINGS", "KEY_DAY_SETTINGS", "KEY_NIGHT_SETTINGS", "KEY_OTHER_SETTINGS" };
        // panels and screens are parallel arrays: index i pairs a view with the extra its click
        // must set to true. Each getNextStartedActivity call consumes one intent, so each click
        // has to start exactly one activity.
        for (int i = 0; i < panels.length; i++) {
            activity.findViewById(panels[i]).performClick();
            assertTrue(screens[i], shadowOf(activity).getNextStartedActivity().getBooleanExtra(screens[i], false));
        }
    }
}
