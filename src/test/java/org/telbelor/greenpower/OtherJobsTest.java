/*
 * Covers service jobs outside the wifi screen cycle: forced sync on screen-on, mobile-data
 * switching through root or the APN table, starting after boot or after the package is replaced,
 * pausing from the automation plugin and the notification buttons, and file logging with a mailed
 * report. Each test builds a wifi-only ServiceDriver, sets preferences and starts the service. It
 * then drives the service with broadcasts, sent actions or fired alarms, and checks the resulting
 * system state through Robolectric shadows. The paused flag is read back through ServiceStore, and
 * pump is called after direct receiver calls so that the service has acted before the asserts.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.configuration.AppLicenseManager.Feature;
import org.telbelor.greenpower.configuration.FeatureRegistry;
import org.telbelor.greenpower.localeplugin.receiver.FireReceiver;
import org.telbelor.greenpower.mobiledata.LollipopMobileDataAdapter;
import org.telbelor.greenpower.mobiledata.MobileDataAdapter;
import org.telbelor.greenpower.mobiledata.MobileDataAdapterFactory;
import org.telbelor.greenpower.receiver.BootAutoStarter;
import org.telbelor.greenpower.receiver.UpdateAutoStarter;
import org.telbelor.greenpower.storage.ServiceStore;

@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

    private ServiceDriver d;

    @Before
    public void setUp() {
        d = ServiceDriver.wifiOnly();
    }

    @Test
    public void syncIsForcedWhenTheScreenTurnsOnAndAutoSyncIsAvoided() throws Exception {
        // Forced sync with no wifi-only limit and no delay means the screen-on broadcast alone
        // should request a sync.
        d.set("KEY_SYNC_FORCE", true).set("KEY_SYNC_WIFI_ONLY", false).set("KEY_SYNC_ON_SCREEN_ON_DELAY", false);
        // One account with one auto-syncing adapter gives exactly one sync target, which is why
        // the request count below must be exactly 1.
        ContentResolver.setMasterSyncAutomatically(true);
        Account account = new Account("me@example.org", "com.example");
        shadowOf(AccountManager.get(d.app)).addAccount(account);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.example.mail", "com.example", true, true) });
        ContentResolver.setSyncAutomatically(account, "com.example.mail", true);
        d.start();
        d.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Master auto sync goes off while one explicit request is made. The second half sets
        // KEY_SYNC_AVOID_AUTOSYNC false and expects master sync back on, which ties this change to
        // that flag.
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertEquals(1, ShadowContentResolver.getStatus(account, "com.example.mail").syncRequests);

        // With the delay on, screen-on only schedules ACTION_ALARM_SYNC_START, and the sync
        // settings change when that alarm fires.
        d.set("KEY_SYNC_ON_SCREEN_ON_DELAY", true).set("KEY_SYNC_AVOID_AUTOSYNC", false);
        d.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNotNull(d.alarm("ACTION_ALARM_SYNC_START"));
        d.fire("ACTION_ALARM_SYNC_START");
        assertTrue(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void mobileDataSwitchesThroughRootShellOrApnTable() throws Exception {
        MobileDataAdapter adapter = MobileDataAdapterFactory.create(d.app);
        // On this SDK the factory is expected to pick the Lollipop adapter, which switches
        // mobile_data through root; the su record shows each write.
        assertTrue(adapter instanceof LollipopMobileDataAdapter);
        adapter.enableMobileData();
        assertTrue(ServiceDriver.suState().contains("mobile_data=1\n"));
        assertTrue(adapter.isMobileDataEnabled());
        adapter.disableMobileData();
        assertTrue(ServiceDriver.suState().contains("mobile_data=0\n"));
        assertTrue(adapter.isMobileDataDisabled());

        // Switching the method to APN and registering a carriers provider under the telephony
        // authority is expected to make the factory return the APN adapter, which is checked by
        // its simple name.
        d.set("KEY_MOBILE_DATA_TOGGLE_METHOD", "APN");
        Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        Uri carriers = Uri.parse("content://telephony/carriers");
        ContentValues row = new ContentValues();
        row.put("_id", 21);
        row.put("numeric", "26201");
        row.put("apn", "internet.telekom");
        d.app.getContentResolver().insert(carriers, row);
        adapter = MobileDataAdapterFactory.create(d.app);
        assertEquals("ApnMobileDataAdapter", adapter.getClass().getSimpleName());
        // Disabling appends .GREENPOWER to the apn of row 21, and enabling restores the name it
        // had before.
        adapter.disableMobileData();
        assertTrue(adapter.isMobileDataDisabled());
        assertEquals("internet.telekom.GREENPOWER", apnColumn(carriers));
        adapter.enableMobileData();
        assertTrue(adapter.isMobileDataEnabled());
        assertEquals("internet.telekom", apnColumn(carriers));
    }

    /**
     * Reads the apn column of row 21. The row is assumed to exist, so the result of moveToFirst is
     * not checked.
     */
    private String apnColumn(Uri carriers) {
        android.database.Cursor c = d.app.getContentResolver().query(carriers, new String[] { "apn" }, "_id=?", new String[] { "21" }, null);
        c.moveToFirst();
        String apn = c.getString(0);
        c.close();
        return apn;
    }

    @Test
    public void bootAndUpgradeStartTheService() {
        // The service is stored as paused first, so the boot receiver is seen to clear the flag.
        new ServiceStore(d.app).setServicePaused(true);
        ((WifiManager) d.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        d.start();
        new BootAutoStarter().onReceive(d.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        d.pump();
        assertFalse(new ServiceStore(d.app).isServicePaused());
        // With the screen reported off, the screen-off broadcast must schedule the delay alarm.
        // This shows the service started at boot is handling events.
        d.screen(false);
        d.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNotNull(d.alarm("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED"));
        // With KEY_BOOT_STARTUP false, the boot receiver must start no service.
        d.set("KEY_BOOT_STARTUP", false);
        new BootAutoStarter().onReceive(d.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(d.app).getNextStartedService());

        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.telbelor.greenpower"));
        // A last-intent time of zero is expected to stop the upgrade receiver from starting the
        // service, even for this package.
        new ServiceStore(d.app).setLastIntentTime(0);
        new UpdateAutoStarter().onReceive(d.app, replaced);
        assertNull(shadowOf(d.app).getNextStartedService());
        new ServiceStore(d.app).setLastIntentTime(System.currentTimeMillis());
        // With a recent last-intent time, a replaced package under another name still starts
        // nothing.
        new UpdateAutoStarter().onReceive(d.app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.telbelor.greenpower2")));
        assertNull(shadowOf(d.app).getNextStartedService());
        // Only this package name with a recent last-intent time starts the service, with
        // ACTION_STARTED_AT_UPGRADE.
        new UpdateAutoStarter().onReceive(d.app, replaced);
        assertEquals("ACTION_STARTED_AT_UPGRADE", shadowOf(d.app).getNextStartedService().getAction());
    }

    /** Fires the plug-in setting with that message, as the automation app does. */
    private void firePlugin(String message) {
        // The message travels in a nested Bundle under the plugin's BUNDLE extra. pump then
        // follows, so the service has acted before the caller asserts.
        Bundle bundle = new Bundle();
        bundle.putString("org.telbelor.greenpower.localeplugin.extra.STRING_MESSAGE", message);
        new FireReceiver().onReceive(d.app, new Intent("com.soldevo.locale.intent.action.FIRE_SETTING")
            .putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle));
        d.pump();
    }

    @Test
    public void automationPluginPausesAndResumes() {
        WifiManager wifi = (WifiManager) d.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        d.start();
        // PAUSE_DATA_OFF pauses the service and turns wifi off.
        firePlugin("ACTION_LOCALE_PAUSE_DATA_OFF");
        assertTrue(new ServiceStore(d.app).isServicePaused());
        assertFalse(wifi.isWifiEnabled());

        // A fire intent with no bundle is delivered first. It must leave the paused state as it
        // was, so that the following resume is what clears it.
        new FireReceiver().onReceive(d.app, new Intent("com.soldevo.locale.intent.action.FIRE_SETTING"));
        firePlugin("ACTION_LOCALE_RESUME");
        assertFalse(new ServiceStore(d.app).isServicePaused());

        wifi.setWifiEnabled(false);
        // PAUSE_DATA_ON pauses the service but turns wifi on from off.
        firePlugin("ACTION_LOCALE_PAUSE_DATA_ON");
        assertTrue(new ServiceStore(d.app).isServicePaused());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void customNotificationButtonsPauseWithDataOn() {
        // With the custom notification feature enabled, the notification must carry a contentView,
        // and its title is checked only by its ending.
        FeatureRegistry.enable(Feature.CUSTOM_NOTIF);
        WifiManager wifi = (WifiManager) d.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        d.start();
        d.send("ACTION_NOTIFICATION_PAUSE_ON");
        assertTrue(new ServiceStore(d.app).isServicePaused());
        assertTrue(wifi.isWifiEnabled());
        Notification n = d.notification();
        assertTrue(n.contentView != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).endsWith("% - GreenPower"));
        // Inflating the RemoteViews into a real view tree lets the test read the text and check
        // every ancestor up to the root for visibility, since a hidden parent would hide the
        // paused text.
        android.view.View custom = n.contentView.apply(d.app, new android.widget.FrameLayout(d.app));
        android.widget.TextView text = (android.widget.TextView) custom.findViewById(R.id.notif_text);
        assertEquals(d.app.getString(R.string.notif_paused), text.getText().toString());
        for (android.view.View v = text; v != custom; v = (android.view.View) v.getParent()) {
            assertEquals(android.view.View.VISIBLE, v.getVisibility());
        }
        d.send("ACTION_NOTIFICATION_RESUME");
        assertFalse(new ServiceStore(d.app).isServicePaused());
    }

    @Test
    public void diagnosticsLogToAFileAndMailTheReport() throws Exception {
        // External logging writes greenpowerlog.txt under AppLicenseManager.logsDirectory. The
        // onCreate() line shows logging was active from the service's start.
        d.set("KEY_EXTERNAL_LOGGING", true);
        d.start();
        File log = new File(AppLicenseManager.logsDirectory, "greenpowerlog.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("onCreate()"));
        // Turning the preference off and sending its key as an action is expected to stop logging.
        d.set("KEY_EXTERNAL_LOGGING", false);
        d.send("KEY_EXTERNAL_LOGGING");
        assertFalse(DebugLog.isEnabled());

        // Dialog 3 of the main activity is the report dialog. Pressing its positive button and
        // idling the looper starts a chooser, whose wrapped EXTRA_INTENT is an ACTION_SEND with
        // the report text.
        GreenPowerActivity main = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
        main.showDialog(3);
        AlertDialog report = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(d.app.getString(R.string.apn_report_text)));
    }
}
