/*
 * Checks storing and scheduling alarms: AlarmDBHelper round trips, AlarmManagerHelper.setAlarms
 * choosing each alarm's next day, the next-alarm notification and widget text, rescheduling on
 * boot and package replacement, the stored user id, and hits sent to MainLogger's tracker. setUp
 * drops the DB and tracker singletons, clears the snooze and pins the default zone so local time
 * is about noon, and tearDown restores the zone. Expected times come from at(), which uses the
 * same pinned zone, and scheduled times are cut to the whole minute before they are compared.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulingTest {
    private Context context;
    private TimeZone savedZone;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        setStatic(AlarmDBHelper.class, "sInstance", null);
        // Dropping the tracker singleton keeps hits from earlier tests out of the single-hit count
        // below.
        setStatic(MainLogger.class, "sTracker", null);
        SingletonHelper.snoozeTimeMillis = Long.MAX_VALUE;
        // A zone whose local time is now about 12:00 (the real clock keeps running), so alarms at
        // 9:00 and 15:00 are hours behind and ahead of now on today's date, whenever this runs.
        savedZone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes to add to UTC to reach 12:00, e.g. UTC 08:30 gives 720 − 510 = 210 (UTC+3:30)
        // and UTC 20:00 gives 720 − 1200 = −480 (UTC−8).
        int offsetMinutes = 12 * 60 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        // SimpleTimeZone takes a raw offset in milliseconds and has no daylight saving here, so
        // the offset holds all day.
        TimeZone.setDefault(new SimpleTimeZone(offsetMinutes * 60000, "Noon"));
    }

    @After
    public void tearDown() {
        // The default zone is JVM-wide, so it must be put back or later tests would run in the
        // pinned zone.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void alarmKeepsEveryFieldThroughStoreAndRestart() throws Exception {
        AlarmModel alarm = newAlarm("Work", 6, true, 1, 3, 6);
        alarm.timeMinute = 45;
        alarm.repeatWeekly = true;
        alarm.alarmTone = Uri.parse("content://media/internal/audio/media/12");
        alarm.alarmTitle = "Chimes";
        alarm.alarmBackground = "sunrise.jpg";
        // createAlarm returns the new row's id, which must be positive.
        long id = AlarmDBHelper.getInstance(context).createAlarm(alarm);
        assertTrue(id > 0);

        // Closing and dropping the singleton makes getInstance open a new helper, so the values
        // are read back through a fresh instance.
        AlarmDBHelper.getInstance(context).close();
        setStatic(AlarmDBHelper.class, "sInstance", null);
        AlarmDBHelper db = AlarmDBHelper.getInstance(context);
        assertSameAlarm(alarm, db.getAlarm(id));

        AlarmModel changed = newAlarm("Weekend", 23, false, 0, 2, 4, 5);
        // Reusing the id makes updateAlarm replace the stored row, so the list holds exactly one
        // alarm afterwards.
        changed.id = id;
        changed.timeMinute = 5;
        // Special tone and background strings must come back exactly as stored.
        changed.alarmTone = Uri.parse("None");
        changed.alarmBackground = "Random Daily Background";
        db.updateAlarm(changed);
        List<AlarmModel> alarms = db.getAlarms();
        assertEquals(1, alarms.size());
        assertSameAlarm(changed, alarms.get(0));

        db.deleteAlarm(id);
        assertNull(db.getAlarm(id));
        assertTrue(db.getAlarms().isEmpty());
    }

    @Test
    public void setAlarmsSchedulesEachEnabledAlarmOnItsNextDay() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // With local time near 12:00: 15:00 today is still ahead, so it is scheduled today; 9:00
        // today has passed, so that alarm moves to its next listed day, today + 2.
        AlarmModel noTone = newAlarm("ahead today", 15, true, today, (today + 2) % 7);
        // A null tone must not keep the alarm from being scheduled.
        noTone.alarmTone = null;
        long ahead = store(noTone);
        long passed = store(newAlarm("passed today", 9, true, today, (today + 2) % 7));
        // Its days are today + 6 and today; today's 9:00 has passed, so the next day is six days
        // ahead.
        long earlier = store(newAlarm("only passed days", 9, true, (today + 6) % 7, today));
        store(newAlarm("off", 10, false, 0, 1, 2, 3, 4, 5, 6));

        AlarmManagerHelper.setAlarms(context);

        Map<Long, Long> scheduled = scheduledById();
        // Three, because the disabled alarm is never scheduled.
        assertEquals(3, scheduled.size());
        assertSameMinute(at(0, 15), scheduled.get(ahead));
        assertSameMinute(at(2, 9), scheduled.get(passed));
        assertSameMinute(at(6, 9), scheduled.get(earlier));
        // The earliest of the three, today at 15:00.
        assertSameMinute(at(0, 15), HelperFunctions.getNextAlarmTimeMillis(context));

        // The second scheduler class must schedule the same set of alarm ids; only the ids are
        // compared.
        AlarmManagerHelper_Backup_1_12_2019.setAlarms(context);
        assertEquals(scheduled.keySet(), scheduledById().keySet());
    }

    @Test
    public void notificationAndWidgetShowTheEarliestTimeOrNotSet() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // With only a disabled alarm the notification reads "Alarm not set" and the widget "Not
        // set".
        store(newAlarm("off", 10, false, today));
        AlarmManagerHelper.setAlarms(context);
        assertNotification("Next Alarm", "Alarm not set");
        assertEquals("Not set", lastWidgetClockString());

        // Tomorrow's 10:00 loses to today's 15:00, so both outputs show today at 15:00.
        store(newAlarm("tomorrow", 10, true, (today + 1) % 7));
        store(newAlarm("today", 15, true, today));
        AlarmManagerHelper.setAlarms(context);
        assertNotification("Next Alarm", DateFormat.format("EEEE MMM dd, yyyy h:mm a", new Date(at(0, 15))).toString());
        String widgetTime = DateFormat.format("EE h:mm a", new Date(at(0, 15))).toString();
        assertEquals(widgetTime, lastWidgetClockString());

        // A snooze at 13:00, before the 15:00 alarm, switches the notification to "Snooze" with
        // its time while the widget keeps the alarm time.
        SingletonHelper.snoozeTimeMillis = at(0, 13);
        AlarmManagerHelper.setAlarms(context);
        assertNotification("Snooze", DateFormat.format("EEEE MMM dd, yyyy h:mm a", new Date(at(0, 13))).toString());
        assertEquals(widgetTime, lastWidgetClockString());
    }

    @Test
    public void bootAndReinstallScheduleTheAlarmsAgain() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        long id = store(newAlarm("daily", 15, true, today));

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is handled on the main looper, so it must be idled before checking the
        // schedule.
        shadowOf(Looper.getMainLooper()).idle();
        assertSameMinute(at(0, 15), scheduledById().get(id));

        // Emptying the schedule first proves that the package-replaced broadcast schedules the
        // alarm again.
        AlarmManagerHelper.cancelAlarms(context);
        assertTrue(scheduledById().isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertSameMinute(at(0, 15), scheduledById().get(id));
    }

    @Test
    public void userIdIsMadeOnceAndKept() {
        // Two non-negative ints made on the first call; a second helper gets the same pair from
        // the stored keys.
        int[] first = new HelperFunctions(context).getUserID();
        assertTrue(first[0] >= 0 && first[1] >= 0);
        assertArrayEquals(first, new HelperFunctions(context).getUserID());
        android.content.SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertEquals(first[0], prefs.getInt("User_ID1_Key", -1));
        assertEquals(first[1], prefs.getInt("User_ID2_Key", -1));
    }

    @Test
    public void sendHitReachesTheTracker() {
        // The arguments map to fields of one hit, checked below by their keys.
        new HelperFunctions(context).sendHit("AlarmService", "Phantom Alarm Observed.", "table", "AS.onCreate",
                "Uri 1", "Uri 2", "d", "d2", 0.5f, 2f);

        // The hit keeps the screen name "AlarmService" passed to sendHit even though the tracker
        // is fetched here with "Other"; the float 2f is stored as the string "2.0".
        List<Map<String, String>> hits = MainLogger.getDefaultTrackerAndSetScreenName("Other", context).getHits();
        assertEquals(1, hits.size());
        Map<String, String> hit = hits.get(0);
        assertEquals("AlarmService", hit.get("&cd"));
        assertEquals("Phantom Alarm Observed.", hit.get("&ec"));
        assertEquals("table", hit.get("&ea"));
        assertEquals("AS.onCreate", hit.get("&el"));
        assertEquals("Uri 1", hit.get("&cd1"));
        assertEquals("d2", hit.get("&cd4"));
        assertEquals("2.0", hit.get("&cm2"));
    }

    private static AlarmModel newAlarm(String name, int hour, boolean enabled, int... days) {
        AlarmModel alarm = new AlarmModel();
        alarm.name = name;
        alarm.timeHour = hour;
        alarm.isEnabled = enabled;
        // Every alarm here gets the "Random Daily Song" tone unless a test changes it; timeMinute
        // is left as is, and the expected times from at() fall on the hour.
        alarm.alarmTone = Uri.parse("Random Daily Song");
        for (int day : days) {
            alarm.setRepeatingDay(day, true);
        }
        return alarm;
    }

    private long store(AlarmModel alarm) {
        return AlarmDBHelper.getInstance(context).createAlarm(alarm);
    }

    /** Today (in the pinned zone) plus some days, at the hour on the dot. */
    private static long at(int daysAhead, int hour) {
        Calendar c = Calendar.getInstance();
        // Adding to the day of month rolls into the next month or year when needed.
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void assertSameMinute(long expected, Long actual) {
        // Integer division drops seconds and milliseconds, e.g. 54000123 / 60000 × 60000 =
        // 54000000; a null actual fails on unboxing, which is how a missing alarm shows.
        assertEquals(new Date(expected).toString(), new Date(actual / 60000 * 60000).toString());
    }

    private Map<Long, Long> scheduledById() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Map<Long, Long> byId = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Keyed by the alarm id extra, -1 when missing; two entries with the same id would
            // leave only the last.
            byId.put(shadowOf(alarm.operation).getSavedIntent().getLongExtra(AlarmManagerHelper.ID, -1),
                    alarm.getTriggerAtMs());
        }
        return byId;
    }

    private void assertNotification(String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The next-alarm notification lives under NextAlarmID, whether its title is "Next Alarm"
        // or "Snooze".
        Notification notification = shadowOf(manager).getNotification(AlarmManagerHelper.NextAlarmID);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private String lastWidgetClockString() {
        String clock = null;
        // Scans every broadcast sent so far, so the last matching widget update wins; null means
        // none was sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                    && MyWidgetProvider.class.getName().equals(intent.getComponent().getClassName())) {
                clock = intent.getStringExtra("WidgetClockString");
            }
        }
        return clock;
    }

    private static void assertSameAlarm(AlarmModel expected, AlarmModel actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.timeHour, actual.timeHour);
        assertEquals(expected.timeMinute, actual.timeMinute);
        assertEquals(expected.repeatWeekly, actual.repeatWeekly);
        assertEquals(expected.alarmTone, actual.alarmTone);
        assertEquals(expected.alarmTitle, actual.alarmTitle);
        assertEquals(expected.alarmBackground, actual.alarmBackground);
        assertEquals(expected.isEnabled, actual.isEnabled);
        // All seven day flags are compared, including days that were never set.
        for (int day = 0; day < 7; day++) {
            assertEquals("day " + day, expected.getRepeatingDay(day), actual.getRepeatingDay(day));
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // A wrong field name throws here and fails setUp.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
