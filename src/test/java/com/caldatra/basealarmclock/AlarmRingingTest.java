/*
 * Drives an alarm under Robolectric from its scheduled PendingIntent through AlarmService into
 * AlarmScreen. It checks volume, notifications, tone playback, the screen's dawn, snooze, dismiss,
 * the widget and how one-shot days are cleared. setUp clears the static player, handler and snooze
 * state in SingletonHelper and drops the AlarmDBHelper singleton, so no test inherits another's
 * player or pending tasks. Each test stores alarms through alarm(), and ring() schedules every
 * alarm, fires the one with that id, runs the service it started and returns the activity intent
 * that screen() turns into a live AlarmScreen. Time moves only through advance(), which is what
 * lets the volume, brightness and snooze handlers do their work.
 */
package com.caldatra.basealarmclock;

import static android.media.AudioManager.STREAM_ALARM;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest {
    /**
     * Day indexes 0 to 6 for setRepeatingDay, so an alarm given all of them always has a next
     * occurrence to schedule.
     */
    private static final int[] ALL_DAYS = {0, 1, 2, 3, 4, 5, 6};
    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;
    private AlarmManager alarms;
    private AlarmService service;
    private String tone;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test; without nulling them, a player or a posted handler
        // from an earlier test would still run here.
        for (String f : new String[]{"mPlayerAlarmScreen", "alarmScreen", "alarmScreeniVolume", "alarmScreenDeltaVolume",
                "alarmScreenBrightness", "handlerVolume", "handlerBrightness", "handlerSnooze", "handlerWakeLock",
                "handlerVibrate", "handlerToast"}) {
            setStatic(SingletonHelper.class, f, null);
        }
        // A snooze time later than any alarm, so no earlier snooze is treated as the next event.
        setStatic(SingletonHelper.class, "snoozeTimeMillis", Long.MAX_VALUE);
        setStatic(SingletonHelper.class, "toastTimeDone", 0L);
        SingletonHelper.getInstance().setVibrator(null);
        setStatic(AlarmDBHelper.class, "sInstance", null);
        // Every data source reports a 600000 ms length and no preparation delay, so the shadow
        // player can prepare and play the empty tone file below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        app = RuntimeEnvironment.getApplication();
        // The preference file the app reads; tests write keys such as SnoozeLengthKey and
        // Format24HrKey here and read back OldVolumeKey, VibrateKey and KeepAwakeKey.
        prefs = app.getSharedPreferences("MyPrefs", 0);
        audio = app.getSystemService(AudioManager.class);
        alarms = app.getSystemService(AlarmManager.class);
        File file = new File(app.getFilesDir(), "tone.ogg");
        assertTrue(file.createNewFile());
        tone = Uri.fromFile(file).toString();
    }

    /**
     * Sets a private static field by reflection; a misspelled name makes getDeclaredField throw,
     * which fails setUp rather than skipping silently.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** An enabled alarm at hour:05. */
    private AlarmModel alarm(String name, int hour, String alarmTone, boolean weekly, int... days) {
        AlarmModel a = new AlarmModel();
        a.timeMinute = 5;
        a.name = name;
        a.timeHour = hour;
        a.alarmTone = Uri.parse(alarmTone);
        a.alarmBackground = "sunrise.jpg";
        a.repeatWeekly = weekly;
        a.isEnabled = true;
        for (int d : days) a.setRepeatingDay(d, true);
        // ring() and scheduled(a) match on a.id, so the stored alarm's id must end up in a by the
        // time this returns.
        AlarmDBHelper.getInstance(app).createAlarm(a);
        return a;
    }

    /**
     * Returns the first scheduled alarm whose saved intent passes match, or null when none does;
     * tests use the null to prove an alarm was cancelled.
     */
    private ScheduledAlarm scheduled(Predicate<Intent> match) {
        for (ScheduledAlarm s : shadowOf(alarms).getScheduledAlarms()) {
            if (match.test(shadowOf(s.operation).getSavedIntent())) return s;
        }
        return null;
    }

    private ScheduledAlarm scheduled(AlarmModel a) {
        // The -2 default means an intent without an id extra cannot match an alarm stored with a
        // real id.
        return scheduled(i -> i.getLongExtra("id", -2) == a.id);
    }

    /** Fires the alarm's own PendingIntent into AlarmService; returns the Intent it started. */
    private Intent ring(AlarmModel a) {
        // Scheduling first gives the alarm its PendingIntent on the shadow AlarmManager; firing it
        // queues a started service, which is then run through create and a single startCommand.
        AlarmManagerHelper.setAlarms(app);
        shadowOf(alarms).fireAlarm(scheduled(a));
        Intent fired = shadowOf(app).getNextStartedService();
        // The service is kept in the field so the snooze test can later check that it stopped
        // itself.
        service = Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1).get();
        // The activity intent the service started, carrying the extras AlarmScreen reads, such as
        // id and alarmTone.
        return shadowOf(app).getNextStartedActivity();
    }

    private static View screen(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are filled and
        // its tone and handlers are started before the decor view comes back.
        return Robolectric.buildActivity(AlarmScreen.class, intent).setup().get().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Notification notification(String title) {
        // Each call also asserts the title, so it checks which kind of notice holds the foreground
        // id, for example "Wake" or "Snooze".
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AlarmService.foregroundID);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return n;
    }

    private static void advance(int seconds) {
        // Moves the main looper's clock forward and runs every task due within that span;
        // advance(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Dismiss asks for confirmation first; the positive button of the newest dialog confirms, and
     * advance(0) lets the looper finish the dismiss work before the caller asserts.
     */
    private static void confirmDismiss(View screen) {
        screen.findViewById(R.id.alarm_screen_button_dismiss).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dismiss the alarm?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
    }

    @Test
    public void serviceOpensScreenRaisesVolumeShowsWakeAndQueuesNext() {
        // Volume 4 before ringing; the service should save it under OldVolumeKey and raise the
        // alarm stream to its maximum.
        audio.setStreamVolume(STREAM_ALARM, 4, 0);
        AlarmModel a = alarm("Morning", 7, tone, true, ALL_DAYS);
        Intent started = ring(a);
        assertEquals(AlarmScreen.class.getName(), started.getComponent().getClassName());
        assertEquals(a.id, started.getLongExtra("id", -1));
        assertEquals(tone, started.getStringExtra("alarmTone"));
        assertEquals(4, prefs.getInt("OldVolumeKey", -1));
        assertEquals(audio.getStreamMaxVolume(STREAM_ALARM), audio.getStreamVolume(STREAM_ALARM));
        // The text is the alarm time in 12-hour form followed by the name, e.g. hour 7, minute 5
        // and "Morning" give "7:05 AM Morning".
        assertEquals("7:05 AM Morning", notification("Wake").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An everyday weekly alarm is still scheduled after it rings, now for its next day.
        assertNotNull(scheduled(a));
    }

    @Test
    public void screenShowsAlarmPlaysToneDawnsAndStoresToggles() throws Exception {
        View s = screen(ring(alarm("Morning", 7, tone, true, ALL_DAYS)));
        assertEquals("Morning", text(s, R.id.alarm_screen_name));
        // Hour and minute are shown with a spaced separator and the minute padded to two digits.
        assertEquals("7 : 05", text(s, R.id.alarm_screen_time));
        assertEquals("AM", text(s, R.id.textView_alarm_screen_ampm));
        MediaPlayer player = SingletonHelper.getInstance().getMediaPlayerAlarmScreen();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(app, Uri.parse(tone)), shadowOf(player).getDataSource());
        // Left volume 0 at the start shows the tone fades in rather than starting loud.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        // Brightness read before any handler has run, as the baseline for the dawn.
        double dark = SingletonHelper.getInstance().getBrightness();
        advance(3);
        assertTrue(shadowOf(player).getLeftVolume() > 0f);
        assertTrue(SingletonHelper.getInstance().getBrightness() > dark);
        advance(40);
        // After 43 seconds in all the volume level has reached its cap of 100.
        assertEquals(100.0, SingletonHelper.getInstance().getiVolume(), 0);
        assertNotNull(((ImageView) s.findViewById(R.id.alarm_screen_image)).getDrawable());
        // Each toggle writes its state at once: pausing vibration stores VibrateKey false and
        // keep-on stores KeepAwakeKey true.
        s.findViewById(R.id.alarm_pause_vibrate).performClick();
        s.findViewById(R.id.toggleButtonKeepOn).performClick();
        assertFalse(prefs.getBoolean("VibrateKey", true));
        assertTrue(prefs.getBoolean("KeepAwakeKey", false));

        // 24-hour display; "Random Daily Song" plays a song from Music/<local_folder_name>.
        prefs.edit().putBoolean("Format24HrKey", true).commit();
        // The folder holds only a.mp3, so the random pick has one choice and the data source check
        // below is certain.
        File song = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "BaseAlarmClock/a.mp3");
        assertTrue(song.getParentFile().mkdirs() && song.createNewFile());
        // At 19 hours the 24-hour format shows "19" and leaves the AM/PM view empty.
        View late = screen(ring(alarm("Late", 19, "Random Daily Song", true, ALL_DAYS)));
        assertEquals("19 : 05", text(late, R.id.alarm_screen_time));
        assertEquals("", text(late, R.id.textView_alarm_screen_ampm));
        // The player fetched for the first screen is asserted again, so the second screen must
        // reuse that same SingletonHelper player.
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(song)), shadowOf(player).getDataSource());
    }

    @Test
    public void alarmWithNoToneOrAToneThatFailsToPrepareRingsABundledTone() throws Exception {
        // The tone is cleared after creation and written back with updateAlarm, so the stored
        // alarm has no tone at all.
        AlarmModel blank = alarm("Blank", 7, tone, true, ALL_DAYS);
        blank.alarmTone = null;
        AlarmDBHelper.getInstance(app).updateAlarm(blank);
        screen(ring(blank));
        // Ten seconds lets the screen fall back to the bundled tone and show the not-found toast.
        advance(10);
        assertTrue(SingletonHelper.getInstance().getMediaPlayerAlarmScreen().isPlaying());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.Alarm_file_not_found__Playing_Default)));

        // The first prepare fails, as it does for a file that is not audio; a device's player
        // then refuses a new source until it is reset.
        MediaPlayer player = new MediaPlayer() {
            // True after the first prepare call; from then on prepare goes to the shadow as usual.
            boolean failed;

            @Override
            public void prepare() throws IOException {
                if (!failed) {
                    failed = true;
                    throw new IOException("Prepare failed.");
                }
                super.prepare();
            }
        };
        // EMULATE makes the shadow react to calls made in the wrong state as a device player
        // would, instead of letting them pass, so skipping the reset would keep it from playing.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Planting the player in the singleton means the alarm screen works with this failing
        // instance.
        setStatic(SingletonHelper.class, "mPlayerAlarmScreen", player);
        screen(ring(alarm("Odd", 8, tone, true, ALL_DAYS)));
        // Thirty seconds gives the screen time to recover from the failed prepare and start
        // playback.
        advance(30);
        assertTrue(player.isPlaying());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.Incorrect_file_type_please_select_an_audio_file)));
    }

    @Test
    public void snoozeSetsAlarmAheadThenDismissRestoresAndReturns() {
        // A 7 minute snooze, so the snooze should trigger 7 × 60000 = 420000 ms after the click.
        prefs.edit().putInt("SnoozeLengthKey", 7).commit();
        audio.setStreamVolume(STREAM_ALARM, 4, 0);
        // Twelve hours away, so the alarm never comes before the snooze.
        AlarmModel a = alarm("Morning", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24, tone, true, ALL_DAYS);
        Intent started = ring(a);
        View s = screen(started);
        MediaPlayer player = SingletonHelper.getInstance().getMediaPlayerAlarmScreen();
        advance(3);
        // Volume after 3 seconds of fade-in, the level the snooze must bring down.
        float loud = shadowOf(player).getLeftVolume();
        long now = System.currentTimeMillis();
        s.findViewById(R.id.alarm_screen_button_snooze).performClick();
        Predicate<Intent> isSnooze = i -> i.getBooleanExtra("isSnooze", false);
        ScheduledAlarm snooze = scheduled(isSnooze);
        // The 5000 ms slack covers the time between reading now and the click scheduling the
        // snooze.
        assertEquals(now + 7 * 60000, snooze.triggerAtTime, 5000);
        assertEquals(DateFormat.format("EEEE MMM dd, yyyy h:mm a", new Date(snooze.triggerAtTime)).toString(),
                notification("Snooze").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        advance(2);
        // Two seconds after snoozing the tone is quieter than before, so snooze lowers the sound
        // rather than leaving it at full level.
        assertTrue(shadowOf(player).getLeftVolume() < loud);

        // Dismissing stops playback, puts the stream back to the saved 4, stops the service,
        // cancels the snooze and keeps the alarm's own next time scheduled.
        confirmDismiss(s);
        assertFalse(player.isPlaying());
        assertEquals(4, audio.getStreamVolume(STREAM_ALARM));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(scheduled(isSnooze));
        assertNotNull(scheduled(a));
        assertEquals(AlarmListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Dismissing a preview goes back to the details screen of that alarm.
        confirmDismiss(screen(new Intent(started).putExtra("isPreviewExtra", true).putExtra("previewIdExtra", a.id)));
        // A copy of the ringing intent with preview extras; dismissing it opens
        // AlarmDetailsActivity with the previewed alarm's id instead of the list.
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(a.id, details.getLongExtra("id", -1));
    }

    @Test
    public void snoozedAlarmWithNoSoundKeepsItsDawnWhenItRingsAgain() {
        // Tone "None" and an hour twelve hours from now, so only the snooze fires during the test.
        AlarmModel a = alarm("Quiet", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24, "None", true, ALL_DAYS);
        View s = screen(ring(a));
        // Thirty seconds of dawn before snoozing raises brightness above 0.2.
        advance(30);
        s.findViewById(R.id.alarm_screen_button_snooze).performClick();
        double dawn = SingletonHelper.getInstance().getBrightness();
        assertTrue(dawn > 0.2);
        // The snooze's own PendingIntent is fired and a new service instance handles it as start
        // 2.
        shadowOf(alarms).fireAlarm(scheduled(i -> i.getBooleanExtra("isSnooze", false)));
        Intent fired = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 2);
        screen(shadowOf(app).getNextStartedActivity());
        // Within 0.01 of the value before, so the second ring continues the dawn instead of
        // starting dark again.
        assertEquals(dawn, SingletonHelper.getInstance().getBrightness(), 0.01);
    }

    @Test
    public void hideButtonHidesNextAlarmNotificationForGood() throws Exception {
        alarm("Morning", 7, tone, true, ALL_DAYS);
        AlarmManagerHelper.setAlarms(app);
        // Sends the first action of the "Next Alarm" notification, then advance(0) lets it run on
        // the looper.
        notification("Next Alarm").actions[0].actionIntent.send();
        advance(0);
        assertTrue(prefs.getBoolean("DisableNextAlarmNotiKey", false));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AlarmService.foregroundID));
        // With DisableNextAlarmNotiKey stored, scheduling again posts no notification at all.
        AlarmManagerHelper.setAlarms(app);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void widgetShowsNextAlarmOrNotSetAndOpensList() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        AlarmManagerHelper.setAlarms(app);
        advance(0);
        // Before any alarm exists the widget shows "Not set".
        assertEquals("Not set", text(widgets.getViewFor(id), R.id.textViewWidget));
        alarm("Morning", 7, tone, true, ALL_DAYS);
        AlarmManagerHelper.setAlarms(app);
        advance(0);
        // The expected text comes from the AlarmManager's next alarm clock, formatted "EE h:mm a",
        // e.g. a Monday alarm at 7:05 gives "Mon 7:05 AM".
        Date next = new Date(alarms.getNextAlarmClock().getTriggerTime());
        View view = widgets.getViewFor(id);
        assertEquals(DateFormat.format("EE h:mm a", next).toString(), text(view, R.id.textViewWidget));
        // Tapping the widget layout opens the alarm list.
        view.findViewById(R.id.linearLayoutWidgetLayout).performClick();
        assertEquals(AlarmListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneShotAlarmClearsTodayAndSwitchesOffWhenNoDayLeft() {
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so minus one gives the 0 to 6 day index; with today 5
        // the other day is (5 + 3) % 7 = 1.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        int other = (today + 3) % 7;
        AlarmModel once = alarm("Once", 7, tone, false, today);
        AlarmModel twice = alarm("Twice", 8, tone, false, today, other);
        // Once has only today, so ringing clears that day and switches it off; Twice clears today
        // but keeps the other day and stays on.
        screen(ring(once));
        screen(ring(twice));
        // Read back from the database, as ringing changes the stored rows and not these in-memory
        // objects.
        once = AlarmDBHelper.getInstance(app).getAlarm(once.id);
        twice = AlarmDBHelper.getInstance(app).getAlarm(twice.id);
        assertFalse(once.getRepeatingDay(today) || once.isEnabled);
        assertFalse(twice.getRepeatingDay(today));
        assertTrue(twice.getRepeatingDay(other) && twice.isEnabled);
    }
}
