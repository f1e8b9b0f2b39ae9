/*
 * Tests the service's reactions end to end through ServiceDriver. Each test sets preferences,
 * changes the shadowed device state or sends intents, broadcasts or alarms, then checks the Wi-Fi,
 * Bluetooth, settings and notification that result. setUp builds a driver that manages Wi-Fi only,
 * with the APN notification off, so other features stay out of the way unless a test turns them
 * on. The local helpers simulate the device: the battery and plug state, the mobile data setting
 * following the state file, and the tethering service reporting its interfaces.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.TetherStatesParcel;
import android.net.TetheringCallbackStartedParcel;
import android.net.TetheringInterface;
import android.net.TetheringManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.telbelor.greenpower.storage.ServiceStore;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    private ServiceDriver d;
    private WifiManager wifi;

    @Before
    public void setUp() {
        // Turning off the APN management notification keeps the status text to the messages these
        // tests assert.
        d = ServiceDriver.wifiOnly().set("KEY_NOTIF_APN_MGMT", false);
        wifi = (WifiManager) d.app.getSystemService(Context.WIFI_SERVICE);
    }

    private String notificationText() {
        Notification n = d.notification();
        // Returns the notification's main text, or null when nothing is posted.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void plug(int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // The battery state is sent sticky so that later reads of the current battery state see
        // it. The power broadcast is then what prompts the service to react. A plugged value of 0
        // means disconnected.
        d.app.sendStickyBroadcast(battery);
        d.broadcast(new Intent(plugged == 0 ? Intent.ACTION_POWER_DISCONNECTED : Intent.ACTION_POWER_CONNECTED));
    }

    @Test
    public void startRegistersReceiversObserverAndPostsNotification() {
        d.start();
        // Starting the service must register receivers for screen-off and for the turn-on alarm
        // action, and an observer on the global mobile_data setting.
        assertFalse(shadowOf(d.app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        assertFalse(shadowOf(d.app).getReceiversForIntent(new Intent("ACTION_ALARM_TO_TURN_ON_WIRELESS")).isEmpty());
        assertFalse(shadowOf(d.app.getContentResolver()).getContentObservers(
            Uri.withAppendedPath(Settings.Global.CONTENT_URI, "mobile_data")).isEmpty());
        d.send("org.telbelor.greenpower.intent.ACTION_NOTIFICATION_UPDATE");
        // With nothing else going on, an update request shows the day text.
        assertEquals(d.app.getString(R.string.notif_day_text), notificationText());
    }

    @Test
    public void screenTogglePolicyTurnsWifiOnAtScreenOnOrUnlock() {
        d.set("KEY_SCREEN_TOGGLE_POLICY_DAY", "UNLOCK");
        wifi.setWifiEnabled(false);
        d.start();
        // Under the UNLOCK policy, the screen turning on is not enough. Wi-Fi comes on only when
        // the user unlocks.
        d.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(wifi.isWifiEnabled());
        d.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(wifi.isWifiEnabled());

        wifi.setWifiEnabled(false);
        // Under the ON policy, the screen turning on is enough.
        d.set("KEY_SCREEN_TOGGLE_POLICY_DAY", "ON");
        d.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void manualChangesStopManagingByPolicy() {
        d.set("KEY_WIFI_MANUAL_POLICY", "DISABLE_MANAGE").set("KEY_MANAGE_APN", true)
            .set("KEY_MOBILE_DATA_MANUAL_POLICY", "DISABLE_MANAGE");
        d.start();
        wifi.setWifiEnabled(false);
        // A disabling broadcast that the service did not cause counts as a manual change. Under
        // DISABLE_MANAGE it turns Wi-Fi management off and shows alert 100.
        d.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
        assertFalse(d.prefs.getBoolean("KEY_MANAGE_WIFI", true));
        assertTrue(notificationText().contains(d.app.getString(R.string.notif_alert_100)));

        Settings.Global.putInt(d.app.getContentResolver(), "mobile_data", 0);
        // The same applies to mobile data through the settings observer, which gives alert 110.
        // Pumping runs the observer callback on the main looper.
        d.app.getContentResolver().notifyChange(Uri.withAppendedPath(Settings.Global.CONTENT_URI, "mobile_data"), null);
        d.pump();
        assertFalse(d.prefs.getBoolean("KEY_MANAGE_APN", true));
        assertTrue(notificationText().contains(d.app.getString(R.string.notif_alert_110)));
    }

    /** Test host: the device's mobile_data setting follows the su stand-in's switch (writing it notifies its observers). */
    private void mobileDataFollowsSu() throws Exception {
        // The switch counts as on only when the state file has the line mobile_data=1.
        int on = ServiceDriver.suState().contains("mobile_data=1\n") ? 1 : 0;
        // Writes only when the value differs, so the observer sees no change that did not happen.
        if (Settings.Global.getInt(d.app.getContentResolver(), "mobile_data", -1) != on) {
            Settings.Global.putInt(d.app.getContentResolver(), "mobile_data", on);
            d.pump();
        }
    }

    @Test
    public void ownMobileDataSwitchesAreNotTakenForTheUsers() throws Exception {
        d.set("KEY_MANAGE_WIFI", false).set("KEY_MANAGE_APN", true);
        // Mobile data starts on in both the state file and the device setting.
        java.nio.file.Files.write(java.nio.file.Paths.get(System.getenv("SU_STATE")), "mobile_data=1\n".getBytes("UTF-8"));
        mobileDataFollowsSu();
        d.start();
        // The service's own switching at screen-off and screen-on must not count as manual under
        // either policy, so APN management stays on after each cycle.
        for (String policy : new String[] { "KEEP_MANAGE", "DISABLE_MANAGE" }) {
            d.set("KEY_MOBILE_DATA_MANUAL_POLICY", policy);
            d.screenOffDelayExpires();
            mobileDataFollowsSu();
            assertEquals(policy, 0, Settings.Global.getInt(d.app.getContentResolver(), "mobile_data", -1));
            d.screen(true);
            d.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
            mobileDataFollowsSu();
            assertEquals(policy, 1, Settings.Global.getInt(d.app.getContentResolver(), "mobile_data", -1));
            assertTrue(policy, d.prefs.getBoolean("KEY_MANAGE_APN", false));
        }
        // A change made straight to the setting, without going through the state file, is taken as
        // manual. Under DISABLE_MANAGE, the last policy set, it ends APN management.
        Settings.Global.putInt(d.app.getContentResolver(), "mobile_data", 0);
        d.pump();
        assertFalse(d.prefs.getBoolean("KEY_MANAGE_APN", true));
        assertTrue(notificationText().contains(d.app.getString(R.string.notif_alert_110)));
    }

    @Test
    public void powerKeepsWifiOnWhilePlugged() {
        wifi.setWifiEnabled(false);
        d.start();
        // Plugging into AC power turns Wi-Fi on.
        plug(BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(wifi.isWifiEnabled());
        // With the screen off, unplugging turns Wi-Fi off again.
        d.screen(false);
        plug(0);
        assertFalse(wifi.isWifiEnabled());
    }

    /** Test host: the device's tethering service reports the tethered interfaces. */
    private void tethered(String... interfaces) {
        // Gets the TetheringManager through the service's ConnectivityManager. It then feeds the
        // private callback a started parcel listing each interface as USB tethered, as the
        // platform's tethering service would. No arguments means no tethering.
        ConnectivityManager cm = (ConnectivityManager) d.service.getSystemService(Context.CONNECTIVITY_SERVICE);
        Object tethering = ReflectionHelpers.callInstanceMethod(cm, "getTetheringManager");
        TetheringCallbackStartedParcel started = new TetheringCallbackStartedParcel();
        started.states = new TetherStatesParcel();
        started.states.tetheredList = new TetheringInterface[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            started.states.tetheredList[i] = new TetheringInterface(TetheringManager.TETHERING_USB, interfaces[i]);
        }
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(tethering, "mCallback"), "onCallbackStarted",
            ReflectionHelpers.ClassParameter.from(TetheringCallbackStartedParcel.class, started));
    }

    @Test
    public void usbTetheringKeepsWifiOn() throws Exception {
        d.set("KEY_WIFI_HOTSPOT_CHECK", true);
        wifi.setWifiEnabled(true);
        d.start();
        // While rndis0 is tethered, the saving cycle leaves Wi-Fi on.
        tethered("rndis0");
        d.screenOffDelayExpires();
        assertTrue(wifi.isWifiEnabled());
        tethered();
        // Once tethering has ended, the next traffic check turns Wi-Fi off.
        d.send("ACTION_ALARM_CHECK_TRAFFIC");
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void trafficKeepsWirelessOnAndRechecks() throws Exception {
        d.set("KEY_CHECK_TRAFFIC", true);
        wifi.setWifiEnabled(true);
        d.start();
        // With traffic checking on, the saving cycle keeps Wi-Fi on and schedules a later check
        // instead.
        d.screenOffDelayExpires();
        assertTrue(wifi.isWifiEnabled());
        assertNotNull(d.alarm("ACTION_ALARM_CHECK_TRAFFIC"));
    }

    @Test
    public void pauseTurnsDataOffAndResumeRestarts() {
        wifi.setWifiEnabled(true);
        d.start();
        // Pausing with DATA_OFF marks the service paused in its store, turns Wi-Fi off and shows
        // the paused text.
        d.send(new Intent("org.telbelor.greenpower.api.action.ACTION_API_PAUSE")
            .putExtra("org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE", "DATA_OFF"));
        assertTrue(new ServiceStore(d.app).isServicePaused());
        assertFalse(wifi.isWifiEnabled());
        assertEquals(d.app.getString(R.string.notif_paused), notificationText());
        d.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // While paused, screen-off schedules no delay alarm.
        assertNull(d.alarm("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED"));

        // The menu pause action resumes the service. That clears the paused flag, restores Wi-Fi
        // and brings back the day text.
        d.send("ACTION_MENU_PAUSE_PRESSED");
        assertFalse(new ServiceStore(d.app).isServicePaused());
        assertTrue(wifi.isWifiEnabled());
        assertEquals(d.app.getString(R.string.notif_day_text), notificationText());
    }

    @Test
    public void brightnessFollowsTheDaySetting() {
        // Brightness starts in automatic mode, so the manual request has to switch the mode.
        Settings.System.putInt(d.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        d.start();
        // A live main activity lets the test check the window brightness as well as the system
        // setting.
        GreenPowerActivity main = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
        d.send(new Intent("KEY_DAY_DISPLAY_BRIGHTNESS_MODE").putExtra("EXTRA_DISPLAY_BRIGHTNESS_LEVEL", 77)
            .putExtra("EXTRA_DISPLAY_BRIGHTNESS_MODE", AppSettings.DisplayBrightnessMode.MANUAL));
        assertEquals(77, Settings.System.getInt(d.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        // The window takes the level scaled to 0 to 1: 77 / 255 is about 0.302.
        assertEquals(77 / 255f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(d.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        // In automatic mode the request's level of 10 is not written. The stored level stays 77
        // and the window override is cleared.
        d.send(new Intent("KEY_DAY_DISPLAY_BRIGHTNESS_MODE").putExtra("EXTRA_DISPLAY_BRIGHTNESS_LEVEL", 10)
            .putExtra("EXTRA_DISPLAY_BRIGHTNESS_MODE", AppSettings.DisplayBrightnessMode.AUTOMATIC));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(d.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(77, Settings.System.getInt(d.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, main.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void bluetoothGoesOffWithoutDevicesAndOnWithPower() {
        d.set("KEY_MANAGE_BLUETOOTH", true);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on before start. The service turns it off because nothing is connected, and
        // USB power turns it back on.
        bt.enable();
        d.start();
        assertFalse(bt.isEnabled());
        plug(BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(bt.isEnabled());
    }

    @Test
    public void screenOffTurnsGpsOffThroughRootShell() throws Exception {
        d.set("KEY_MANAGE_GPS", true);
        // Both providers are allowed at first. Screen-off removes GPS through the root shell,
        // which the state file records as network only.
        Settings.Secure.putString(d.app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        d.start();
        d.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(ServiceDriver.suState().contains("secure.location_providers_allowed=network\n"));
    }

    @Test
    public void airplaneModeAlertsUntilItEnds() {
        d.start();
        // Airplane mode on shows alert 105.
        Settings.Global.putInt(d.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        d.broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertTrue(notificationText().contains(d.app.getString(R.string.notif_alert_105)));
        wifi.setWifiEnabled(false);
        // When airplane mode ends, the notification returns to the day text and Wi-Fi, switched
        // off meanwhile, is turned back on.
        Settings.Global.putInt(d.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        d.broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertEquals(d.app.getString(R.string.notif_day_text), notificationText());
        assertTrue(wifi.isWifiEnabled());
    }
}
