/*
 * Calls the TimeParse library directly and checks its date parsing, its clock loop with the zone
 * lookup, its update-check and restart broadcasts, its part-of-day alarms and its day/night answer
 * from location. localTimeIs() moves the default time zone so that the wall clock shows a chosen
 * minute. The default zone is read when the test object is built and put back after each test.
 * Several tests set static TimeParse fields such as context and reset timeMillisecondOffSet
 * afterwards.
 */
package com.seldelio.dapirpi;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.raltalin.timeParse.SingleShotLocationProvider.GPSCoordinates;
import com.raltalin.timeParse.TimeParse;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The com.raltalin.timeParse library, called as a library: no screen of the app calls these. */
public class TimeParseTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read as the test object is built, before any test changes the zone, so restoreZone can put
     * it back.
     */
    final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the phone in a time zone where it is now minuteOfDay o'clock; answers the zone's offset in minutes. */
    static int localTimeIs(int minuteOfDay) {
        // Minutes since UTC midnight are taken from the clock, and the offset is folded into
        // -720..719. With UTC at 10:00 (600) and 23:00 wanted (1380): 1380-600+720 = 1500,
        // floorMod 1440 gives 60, minus 720 gives -660.
        int offset = Math.floorMod(minuteOfDay - (int) (System.currentTimeMillis() / 60000 % 1440) + 720, 1440) - 720;
        // -660 becomes "GMT-11:00", so 10:00 UTC reads as 23:00 the day before.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        return offset;
    }

    static String at(long millis, String format) {
        // Formats in the default zone, which localTimeIs may have moved; English month and day
        // names match the date view.
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date(millis));
    }

    @Test
    public void dateHelpersReadTheFormatsTheAppWrites() {
        assertEquals("2024-03-05", at(TimeParse.getDateInMillisecond("05/03/2024"), "yyyy-MM-dd"));
        // A time on its own is read as that time today.
        assertEquals(at(System.currentTimeMillis(), "yyyy-MM-dd") + " 09:05", at(TimeParse.getDateInMillisecond("09:05"), "yyyy-MM-dd HH:mm"));
        assertEquals("2024-03-05 09:05", at(TimeParse.getDateInMillisecond("05/03/2024 09:05"), "yyyy-MM-dd HH:mm"));
        long dayStart = TimeParse.getMilliseconds("2024-03-05 00:00");
        assertEquals("2024-03-05 00:00:00.000", at(dayStart, "yyyy-MM-dd HH:mm:ss.SSS"));
        assertEquals("2024-03-05", TimeParse.getDateEn(dayStart));
        // getDayOfWeek runs from Monday 1 to Sunday 7, so %7+1 maps Monday to 2 and Sunday to 1.
        assertEquals(LocalDate.now().getDayOfWeek().getValue() % 7 + 1, TimeParse.getTodayIndex()); // Sunday is 1
        // Formatting with getDate and parsing back with the _hebrew reader gives the same day.
        assertEquals("2024-03-05", at(TimeParse.getDateInMillisecond_hebrew(TimeParse.getDate(dayStart)), "yyyy-MM-dd"));
        for (int hour : new int[]{23, 3, 12}) { // 22:00 to 06:00 holds the night, not midday
            localTimeIs(hour * 60);
            // 23:00 and 03:00 fall in the range that wraps past midnight; 12:00 does not.
            assertEquals(hour != 12, TimeCalauator.IsBetween("22:00", "06:00"));
        }
    }

    /** The clock shows the time (this minute or the one before), the date reads as "Friday 18 December 2026". */
    static void assertShowsNow(TextView clock, TextView date) {
        long now = System.currentTimeMillis();
        // The minute may roll over between the clock being filled and this check, so the previous
        // minute is accepted too.
        assertTrue(clock.getText().toString(), List.of(at(now, "HH:mm"), at(now - 60000, "HH:mm")).contains(clock.getText().toString()));
        assertEquals(at(now, "EEEE dd MMMM yyyy"), date.getText().toString());
    }

    @Test
    public void timeLoopFillsClockAndDateAndTakesTheZoneFromIpApi() {
        TextView clock = new TextView(app), date = new TextView(app);
        List<String> zones = new ArrayList<>();
        TimeParse.setTimeLoop(app, clock, date, (offset, zone) -> zones.add(offset + " " + zone), 0, false, System.currentTimeMillis());
        assertShowsNow(clock, date);
        waitUntil(() -> !zones.isEmpty());
        // The zone lookup answers with the test's own default zone, so the first answer has offset
        // 0 and names that zone in quotes.
        assertTrue(zones.get(0), zones.get(0).startsWith("0 ") && zones.get(0).contains("\"" + zone.getID() + "\""));
        assertEquals(zone.getID(), TimeParse.getTimeZoneReal().getID());
        assertEquals(32.0853f, TimeParse.getLocation().latitude, 0.0001); // ip-api's position, stored

        // Blanks both views so that only the tick and date-change broadcasts can refill them.
        clock.setText("");
        date.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle();
        assertShowsNow(clock, date);

        List<Intent> restarts = new ArrayList<>(); // a forced restart reads the kernel's memory figures first
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                restarts.add(intent);
            }
        }, new IntentFilter(TimeParse.ACTION_RESTART_DEVICE_NOW));
        // With a restart requested, the next tick at 12:00 broadcasts the restart action once.
        TimeParse.setRestartNow();
        localTimeIs(12 * 60); // not 03:00, the minute of the update check
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertEquals(1, restarts.size());
        TimeParse.onPause();
        TimeParse.onDestroy();
    }

    @Test
    public void theZoneOffsetCountsSummerTime() throws Exception {
        // Exactly one of the two zones is in summer time on any date, and that one is chosen.
        boolean south = TimeZone.getTimeZone("Australia/Sydney").inDaylightTime(new Date()); // one of the two is in summer time
        TimeZone.setDefault(TimeZone.getTimeZone(south ? "Australia/Sydney" : "Europe/London")); // ip-api answers this zone
        TimeParse.context = app;
        List<Long> offsets = new ArrayList<>();
        idle();
        TimeParse.getTimeFromServer(app, (offset, zone) -> offsets.add(offset));
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10); // the answer waits for the main thread
        // The phone's zone has the same standard offset but no summer time, so the difference is
        // one hour: 3600000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone(south ? "Australia/Brisbane" : "Africa/Abidjan")); // the phone: same standard time, no summer time
        idle();
        // Resets the static offset the answer set, so later tests start from zero.
        TimeParse.timeMillisecondOffSet = 0L;
        assertEquals(List.of(3600000L), offsets);
    }

    @Test
    public void updateCheckAnnouncesAPanelVersionOtherThanTheInstalledOne() throws Exception {
        TimeParse.context = app;
        List<Intent> announced = new ArrayList<>();
        IntentFilter filter = new IntentFilter(TimeParse.ACTION_APK_INSTALL_CHECK_NOW);
        filter.addAction(TimeParse.ACTION_APK_INSTALL_NOW_ANYWAY);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, filter);
        PackageInfo panel = new PackageInfo();
        panel.packageName = TimeParse.APPLICTION_PANEL_PACKAGE_NAME;
        // At version 7, the one offered, nothing is announced; at 6 one broadcast follows.
        for (int installed : new int[]{7, 6}) { // the panel-update stand-in offers 7
            panel.versionCode = installed;
            shadowOf(app.getPackageManager()).installPackage(panel);
            // get() waits for the background check to finish, and idle() delivers the broadcast it
            // sent.
            new TimeParse.UpdateApp().execute().get();
            idle();
            assertEquals(installed == 7 ? 0 : 1, announced.size());
        }
        TimeParse.setUpdateAppTime(TimeParse.ACTION_APK_INSTALL_CHECK_TIME); // forces the install, whatever the version
        new TimeParse.UpdateApp().execute().get();
        idle();
        // The third run's broadcast is the second one received, and it carries the forced-install
        // action.
        assertEquals(TimeParse.ACTION_APK_INSTALL_NOW_ANYWAY, announced.get(1).getAction());
    }

    @Test
    public void partOfDayLoopSetsItsAlarmForTheNextPart() {
        // At 14:30 the next part starts at 15:00 today, and the alarm's intent names the midday
        // part.
        localTimeIs(14 * 60 + 30);
        List<Integer> parts = new ArrayList<>();
        TimeParse.setPartOfDayLoop(app, parts::add);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at(System.currentTimeMillis(), "yyyy-MM-dd") + " 15:00:00", at(alarm.triggerAtTime, "yyyy-MM-dd HH:mm:ss"));
        assertEquals(TimeParse.BROADCAST_MESSAGE_PART_OF_DAY_2_MID_DAY, shadowOf(alarm.operation).getSavedIntent().getAction());

        // Firing removes the alarm; idle() runs the receiver, which reports the part once and sets
        // one new alarm.
        alarms.fireAlarm(alarm);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        idle();
        assertEquals(List.of(TimeParse.PART_OF_DAY_2_MID_DAY), parts);
        assertEquals(1, alarms.getScheduledAlarms().size()); // armed again

        alarms.getNextScheduledAlarm(); // out of the way
        // At 18:30 the next alarm is tomorrow at 14:00 with the morning action, and setting the
        // loop reports no part by itself.
        localTimeIs(18 * 60 + 30); // after the day's last part the next one is tomorrow's first
        parts.clear();
        TimeParse.setPartOfDayLoop(app, parts::add);
        idle();
        alarm = alarms.getNextScheduledAlarm();
        assertEquals(at(System.currentTimeMillis() + 24 * 3600000, "yyyy-MM-dd") + " 14:00:00", at(alarm.triggerAtTime, "yyyy-MM-dd HH:mm:ss"));
        assertEquals(TimeParse.BROADCAST_MESSAGE_PART_OF_DAY_1_MORNING, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(parts.isEmpty());
    }

    @Test
    public void dayOrNightFollowsSunriseAndSunsetWhereThePhoneIs() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<Boolean> night = new ArrayList<>();
        int offset = localTimeIs(12 * 60); // noon where the sun is highest now: longitude offset / 4
        TimeParse.isImageProccesingNeededSetup((isNight, bitmap) -> night.add(isNight), app);
        assertTrue(night.isEmpty()); // no location stored: the first GPS fix answers
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1);
        // The sun moves one degree every four minutes, so an offset of -660 puts the fix at
        // longitude -165, where it is noon.
        fix.setLongitude(offset / 4.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        idle();
        // At solar noon the answer is day (false), and it arrives only after the first GPS fix.
        assertEquals(List.of(false), night);

        offset = localTimeIs(0);
        // With a saved location no fix is needed: at local midnight at that longitude the answer
        // is night (true).
        TimeParse.saveLocation(new GPSCoordinates(1.0, offset / 4.0));
        TimeParse.isImageProccesingNeeded((isNight, bitmap) -> night.add(isNight));
        assertEquals(List.of(false, true), night);
    }
}
