/*
 * Exercises the night-mode schedule under Robolectric. Schedules are written as "day start,night
 * start" strings measured from the current clock, the service is started through a ServiceDriver,
 * and the tests check AppSettings.isDay, the day/night alarm, and the ringer, brightness and
 * airplane settings applied on each switch. Root-side writes are read back with
 * ServiceDriver.suState, which setUp clears before every test. The NIGHT_MODE feature is enabled
 * inside each test, so where that call sits relative to the isDay calls matters.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telbelor.greenpower.configuration.AppLicenseManager.Feature;
import org.telbelor.greenpower.configuration.FeatureRegistry;

@RunWith(RobolectricTestRunner.class)
public class NightModeTest {

    private ServiceDriver d;

    @Before
    public void setUp() {
        // Every test starts with the traffic and hotspot checks set off and night mode on. The su
        // record is cleared because later assertions only search it with contains, so lines left
        // by an earlier test would satisfy them.
        d = new ServiceDriver().set("KEY_CHECK_TRAFFIC", false).set("KEY_WIFI_HOTSPOT_CHECK", false).set("KEY_ENABLE_NIGHT", true);
        ServiceDriver.clearSuState();
    }

    /** "day start,night start" with both times this many minutes away from now. */
    private static String schedule(int dayStartFromNow, int nightStartFromNow) {
        return at(dayStartFromNow) + "," + at(nightStartFromNow);
    }

    /**
     * Adds the offset through Calendar and keeps only hour and minute as zero-padded 24-hour
     * HH:mm. For example, at(-60) at 00:30 gives "23:30", the previous day, which is how schedules
     * that span midnight come about.
     */
    private static String at(int minutesFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesFromNow);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * The cached answer is cleared first because the tests change preferences between calls, and a
     * cached value would hide the change.
     */
    private boolean isDay() {
        AppSettings settings = AppSettings.getInstance(d.app);
        settings.clearIsDayCache();
        return settings.isDay();
    }

    @Test
    public void dayNightAlarmAppliesNightSettingsAndBack() throws Exception {
        FeatureRegistry.enable(Feature.NIGHT_MODE);
        // Brightness starts as automatic, so the later level of 20 can only reflect the night
        // settings applied on the switch.
        Settings.System.putInt(d.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // schedule(-60, 120) means day began an hour ago and night starts in two hours, so the
        // service starts in day mode. IS_UNIQUE true makes the common schedule apply instead of a
        // per-day entry, as the second test shows.
        d.set("KEY_NIGHT_SCHEDULE_IS_UNIQUE", true).set("KEY_NIGHT_SCHEDULE_COMMON", schedule(-60, 120))
            .set("KEY_NIGHT_AUDIO_MODE", "SILENT").set("KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE", "MANUAL")
            .set("KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL", 20).set("KEY_NIGHT_ALL_OFF", true).set("KEY_NIGHT_AIRPLANE", true);
        AudioManager audio = (AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        d.start();
        d.send("org.telbelor.greenpower.api.action.ACTION_API_PAUSE");
        d.send("org.telbelor.greenpower.api.action.ACTION_API_RESUME");
        // Pausing and resuming in day mode must not write an airplane-on line to the su record.
        assertFalse(ServiceDriver.suState().contains("global.airplane_mode_on=1\n"));
        assertNotNull(d.alarm("ACTION_ALARM_CHANGE_DAY_NIGHT"));

        // Swapping the offsets means night started an hour ago and day starts in two hours, so
        // firing the alarm is expected to switch to night.
        d.set("KEY_NIGHT_SCHEDULE_COMMON", schedule(120, -60));
        d.fire("ACTION_ALARM_CHANGE_DAY_NIGHT");
        assertFalse(AppSettings.getInstance(d.app).isDay());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(20, Settings.System.getInt(d.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertTrue(ServiceDriver.suState().contains("global.airplane_mode_on=1\n"));
        assertNotNull(d.alarm("ACTION_ALARM_CHANGE_DAY_NIGHT"));
        // Airplane toggling is expected to be allowed while root answers. Creating the .refuse
        // file beside the SU_STATE path makes root requests fail, and the finally deletes it so
        // the rest of the test has root again.
        assertTrue(AppSettings.getInstance(d.app).isAirplaneToggleAllowed());
        java.io.File refuse = new java.io.File(System.getenv("SU_STATE") + ".refuse");
        refuse.createNewFile();
        try {
            assertFalse(AppSettings.getInstance(d.app).isAirplaneToggleAllowed());
        } finally {
            refuse.delete();
        }

        // Airplane mode is reported on before switching back to day, so the return to day must
        // write airplane_mode_on=0 through root.
        Settings.Global.putInt(d.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        d.set("KEY_NIGHT_SCHEDULE_COMMON", schedule(-60, 120));
        d.fire("ACTION_ALARM_CHANGE_DAY_NIGHT");
        assertTrue(AppSettings.getInstance(d.app).isDay());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(ServiceDriver.suState().contains("global.airplane_mode_on=0\n"));
    }

    @Test
    public void isDayFollowsPerDayAndMidnightSpanningSchedules() {
        FeatureRegistry.enable(Feature.NIGHT_MODE);
        // Index 0 is empty because Calendar.DAY_OF_WEEK runs from 1 (SUNDAY) to 7 (SATURDAY), so
        // the value maps straight to the name used in the per-day key.
        String today = new String[] { "", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" }
            [Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
        d.set("KEY_NIGHT_SCHEDULE_COMMON", schedule(-60, 120));
        // DEFAULT in both slots falls back to the common schedule, which is in day here.
        d.set("KEY_NIGHT_SCHEDULE_" + today, "DEFAULT,DEFAULT");
        assertTrue(isDay());
        // A per-day entry overrides the common schedule, turning today into night.
        d.set("KEY_NIGHT_SCHEDULE_" + today, schedule(120, -60));
        assertFalse(isDay());
        // The day start stays at the common value, 60 minutes ago, while night started 30 minutes
        // ago, after it, so it is night.
        d.set("KEY_NIGHT_SCHEDULE_" + today, "DEFAULT," + at(-30));
        assertFalse(isDay());
        // With IS_UNIQUE on, the per-day entry is ignored and the common day schedule wins.
        d.set("KEY_NIGHT_SCHEDULE_IS_UNIQUE", true);
        assertTrue(isDay());
        // With night mode disabled, isDay reports day whatever the schedule says.
        d.set("KEY_ENABLE_NIGHT", false).set("KEY_NIGHT_SCHEDULE_IS_UNIQUE", false);
        assertTrue(isDay());
    }

    @Test
    public void nightNeedsTheFeatureAndRejectsBadSchedules() throws Exception {
        // This schedule is in night, yet isDay reports day until NIGHT_MODE is enabled, so the
        // feature check takes precedence over the schedule.
        d.set("KEY_NIGHT_SCHEDULE_IS_UNIQUE", true).set("KEY_NIGHT_SCHEDULE_COMMON", schedule(120, -60));
        assertTrue(isDay());
        FeatureRegistry.enable(Feature.NIGHT_MODE);
        assertFalse(isDay());
        // 25:00 is not a valid hour. Reading the pair is expected to reset both halves to
        // 08:00,22:00 and write that back to preferences.
        d.set("KEY_NIGHT_SCHEDULE_COMMON", "25:00,22:00");
        isDay();
        assertEquals("08:00,22:00", d.prefs.getString("KEY_NIGHT_SCHEDULE_COMMON", null));
        // Each input must throw InvalidTimeException: hour 24, minute 60, a negative hour, no
        // colon, letters, and null.
        for (String bad : new String[] { "24:00", "12:60", "-1:00", "7", "ab:00", null }) {
            try {
                new TimeOfDay(bad);
                throw new AssertionError(bad);
            } catch (InvalidTimeException expected) {
            }
        }
        BoundPair pair = new BoundPair("DEFAULT,23:15");
        // The first call shows the default-filled day start in parentheses before the night start.
        // The second shows the span from night start to day start without parentheses.
        assertEquals("(08:00) - 23:15", BoundPair.formatRange(pair, new BoundPair("08:00,22:00"), false, true));
        assertEquals("23:15 - 08:00", BoundPair.formatRange(pair, new BoundPair("08:00,22:00"), true, false));
        assertTrue(new TimeOfDay("07:05").isBefore(new TimeOfDay("07:06")));
        // isBefore is strict, so equal times give false.
        assertFalse(new TimeOfDay("07:05").isBefore(new TimeOfDay("07:05")));
    }
}
