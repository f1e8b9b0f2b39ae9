/*
 * Checks the app's settings and main screens in Robolectric and confirms that what the user does
 * there reaches preferences or the service. The `open` helper launches the preference activity
 * with a boolean extra named after one screen key. The `show` helper opens a dialog by id and
 * returns the latest one the shadow recorded. A fresh ServiceDriver per test resets the app's
 * static singletons and gives access to the application and its default preferences, so each test
 * starts from a clean process state.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.google.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.dialog.DialogFactory;
import org.telbelor.greenpower.preference.TimePickerPreference;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String[] SCREENS = { "KEY_BT_SETTINGS", "KEY_NIGHT_SETTINGS", "KEY_WIFI_SETTINGS",
        "KEY_MOBILE_DATA_SETTINGS", "KEY_WIFI_ADVANCED_SETTINGS", "KEY_SYNC_SETTINGS", "KEY_TRAFFIC_SETTINGS",
        "KEY_DAY_SETTINGS", "KEY_NOTIF_SETTINGS", "KEY_ADVANCED_SETTINGS", "KEY_APPS_SETTINGS",
        "KEY_APPS_WHITELIST_SETTINGS", "KEY_APPS_BLACKLIST_SETTINGS", "KEY_WIFI_LOCATION_BASED_SETTINGS",
        "KEY_NIGHT_SCHEDULE_SETTINGS", "KEY_GPS_SETTINGS", "KEY_GPS_WHITELIST_SETTINGS", "KEY_OTHER_SETTINGS" };

    /**
     * Supplies the application, its default preferences and the started-service queue the
     * assertions read.
     */
    private ServiceDriver d;

    @Before
    public void setUp() {
        // Creating the driver clears the static singletons left by earlier tests before any
        // activity is built.
        d = new ServiceDriver();
    }

    /**
     * Launches the preference activity on one screen by passing that screen's key as a true extra,
     * then runs it through create, start and resume.
     */
    private GreenPowerPreferenceActivity open(String screen) {
        Intent intent = new Intent(d.app, GreenPowerPreferenceActivity.class).putExtra(screen, true);
        // Calling setup() brings the activity to resumed, so its preference tree exists before the
        // test queries it.
        return Robolectric.buildActivity(GreenPowerPreferenceActivity.class, intent).setup().get();
    }

    /**
     * Opens the dialog through the activity's managed-dialog path and returns whichever dialog the
     * shadow saw last, which is the one just shown.
     */
    private Dialog show(Activity activity, int id) {
        activity.showDialog(id);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void everySettingsScreenOpensAndChangesReachTheService() {
        // Every screen key must open a root preference screen whose own key matches the requested
        // one.
        for (String screen : SCREENS) {
            GreenPowerPreferenceActivity activity = open(screen);
            assertEquals(screen, ((PreferenceScreen) activity.getPreferenceScreen()).getKey());
        }
        GreenPowerPreferenceActivity night = open("KEY_NIGHT_SETTINGS");
        // On a fresh install the night switch starts disabled.
        assertFalse(night.findPreference("KEY_ENABLE_NIGHT").isEnabled());

        GreenPowerPreferenceActivity wifi = open("KEY_WIFI_SETTINGS");
        // Empties the started-service queue so the next entry can only come from the preference
        // change below.
        while (shadowOf(d.app).getNextStartedService() != null) {
        }
        // Committing the change synchronously makes the app start the service with an action equal
        // to the changed key, and it also disables the dependent advanced Wi-Fi screen.
        d.prefs.edit().putBoolean("KEY_MANAGE_WIFI", false).commit();
        assertEquals("KEY_MANAGE_WIFI", shadowOf(d.app).getNextStartedService().getAction());
        assertFalse(wifi.findPreference("KEY_WIFI_ADVANCED_SETTINGS").isEnabled());

        // Builds a time preference with key KEY_TIME and adds it to the open screen, so its dialog
        // has a real host.
        TimePickerPreference time = new TimePickerPreference(wifi, Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "KEY_TIME").build());
        wifi.getPreferenceScreen().addPreference(time);
        // Opens the picker dialog through the private click handler, then reads the private picker
        // to learn which time it shows.
        ReflectionHelpers.callInstanceMethod(time, "onClick");
        TimePicker picker = ReflectionHelpers.getField(time, "picker");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks queued by the button click before the stored value is read.
        ShadowLooper.idleMainLooper();
        // The value is stored as zero-padded hours and minutes, so 7:05 is saved as "07:05".
        assertEquals(String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute()), d.prefs.getString("KEY_TIME", null));
    }

    @Test
    public void backupRestoreAndResetSettings() throws Exception {
        // These values hold an ampersand, quotes, a newline and a key with spaces, so the export
        // and restore must escape them in XML and read them back unchanged.
        d.prefs.edit().putString("KEY_WIRELESS_OFF_DURATION", "30").putBoolean("KEY_SYNC_FORCE", true)
            .putBoolean("KEY_APP_PREFIX_Tom & Jerry", true).putString("KEY_NOTE", "<a> & \"b\"\nc").commit();
        GreenPowerPreferenceActivity activity = open("KEY_OTHER_SETTINGS");
        // The dialog for id 14 holds the settings_file field and the export button.
        Dialog backup = show(activity, 14);
        ((EditText) backup.findViewById(R.id.settings_file)).setText("");
        backup.findViewById(R.id.export_ok_button).performClick();
        assertEquals(d.app.getString(R.string.InvalidFileNameErrMsg),
            shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A directory with the target name makes the write fail, which has to produce the export
        // error while the dialog stays open.
        new File(AppLicenseManager.settingsDirectory, "taken.xml").mkdirs();
        ((EditText) backup.findViewById(R.id.settings_file)).setText("taken.xml");
        backup.findViewById(R.id.export_ok_button).performClick();
        assertEquals(d.app.getString(R.string.ExportSettingsErrMsg),
            shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(backup.isShowing());
        ((EditText) backup.findViewById(R.id.settings_file)).setText("mine.xml");
        backup.findViewById(R.id.export_ok_button).performClick();
        File file = new File(AppLicenseManager.settingsDirectory, "mine.xml");
        // A valid name writes the preferences as XML into the settings directory, with each string
        // value as a named string element.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<string name=\"KEY_WIRELESS_OFF_DURATION\">30</string>"));

        // The reset dialog's confirm button clears the preferences, so the exported key is gone.
        show(activity, 13).findViewById(R.id.reset_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.prefs.contains("KEY_WIRELESS_OFF_DURATION"));

        // Uses a fresh activity so the restore dialog is built after the reset.
        activity = open("KEY_OTHER_SETTINGS");
        Dialog restore = show(activity, 15);
        android.widget.Spinner files = (android.widget.Spinner) restore.findViewById(R.id.restore_file_spinner);
        // Calls the selection listener directly for the entry named "mine.xml", which sets the
        // file the restore reads.
        for (int i = 0; i < files.getCount(); i++) {
            if ("mine.xml".equals(files.getItemAtPosition(i))) {
                files.getOnItemSelectedListener().onItemSelected(files, null, i, i);
            }
        }
        restore.findViewById(R.id.restore_ok).performClick();
        ShadowLooper.idleMainLooper();
        // All four values have to return with their original types and characters.
        assertEquals("30", d.prefs.getString("KEY_WIRELESS_OFF_DURATION", null));
        assertTrue(d.prefs.getBoolean("KEY_SYNC_FORCE", false));
        assertTrue(d.prefs.getBoolean("KEY_APP_PREFIX_Tom & Jerry", false));
        assertEquals("<a> & \"b\"\nc", d.prefs.getString("KEY_NOTE", null));
    }

    @Test
    public void dialogsMenusAndLanguage() {
        // The main activity shows a dialog as soon as it starts.
        GreenPowerActivity main = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
        assertNotNull(ShadowDialog.getLatestDialog());
        DialogFactory factory = new DialogFactory(main);
        // Every listed id has to produce a dialog that can be shown, while id 4 produces none.
        for (int id : new int[] { 1, 2, 3, 5, 6, 7, 10, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 1100, 1105, 1113 }) {
            Dialog dialog = factory.createDialog(id);
            assertNotNull("dialog " + id, dialog);
            dialog.show();
        }
        assertNull(factory.createDialog(4));

        Dialog pause = show(main, 20);
        ((android.widget.RadioButton) pause.findViewById(R.id.data_pause_off)).setChecked(true);
        // With the data-off choice checked, confirming starts the service with the pause action
        // and a DATA_OFF extra.
        pause.findViewById(R.id.data_pause_ok).performClick();
        Intent paused = shadowOf(d.app).getNextStartedService();
        // Skips the other service starts queued before the pause intent.
        while (!"org.telbelor.greenpower.api.action.ACTION_API_PAUSE".equals(paused.getAction())) {
            paused = shadowOf(d.app).getNextStartedService();
        }
        assertEquals("DATA_OFF", paused.getStringExtra("org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE"));
        Dialog exit = show(main, 2);
        ((android.widget.RadioButton) exit.findViewById(R.id.service_mode_exit_on)).setChecked(true);
        exit.findViewById(R.id.service_mode_ok).performClick();
        // The exit choice is saved in the AppSettings singleton.
        assertEquals(AppSettings.ExitAction.ON, AppSettings.getInstance(d.app).getExitAction());

        shadowOf(main).clickMenuItem(R.id.menuResume);
        Intent resume = shadowOf(d.app).getNextStartedService();
        // Stops when the queue runs dry, so the assertion after the loop fails rather than
        // looping.
        while (resume != null && !"org.telbelor.greenpower.api.action.ACTION_API_RESUME".equals(resume.getAction())) {
            resume = shadowOf(d.app).getNextStartedService();
        }
        assertNotNull(resume);
        // Builds the options menu by hand on an ActionBarSherlock MenuBuilder. Of the three dialog
        // entries, only menuDialog14 is present.
        com.actionbarsherlock.internal.view.menu.MenuBuilder menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menuDialog14));
        assertNull(menu.findItem(R.id.menuDialog13));
        assertNull(menu.findItem(R.id.menuDialog15));
        // Sharing goes through a system chooser intent.
        shadowOf(main).clickMenuItem(R.id.menuShare);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

        assertEquals(java.util.Arrays.asList("xx", "en"), java.util.Arrays.asList(main.getResources().getStringArray(R.array.language_values)));
        d.prefs.edit().putString("KEY_LANGUAGE", "en").commit();
        // applyLocale returns true when it switches the default locale and false when the stored
        // language is already in effect.
        assertTrue(new LocaleUpdater(main).applyLocale(main));
        assertEquals("en", Locale.getDefault().getLanguage());
        assertFalse(new LocaleUpdater(main).applyLocale(main));
        // Puts the language preference back to the first listed value and applies it.
        d.prefs.edit().putString("KEY_LANGUAGE", "xx").commit();
        new LocaleUpdater(main).applyLocale(main);
    }

    @Test
    public void adBannerIsPlacedOnTheMainScreen() {
        GreenPowerActivity main = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
        RelativeLayout ads = (RelativeLayout) main.findViewById(R.id.info_ad_layout);
        // Looks for an AdView among the ad layout's children. The last match wins, and the banner
        // must have made exactly one request.
        AdView ad = null;
        for (int i = 0; i < ads.getChildCount(); i++) {
            if (ads.getChildAt(i) instanceof AdView) {
                ad = (AdView) ads.getChildAt(i);
            }
        }
        assertNotNull(ad);
        assertEquals(1, ad.getRequestCount());
    }
}
