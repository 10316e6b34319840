/*
 * Drives AlarmDetailsActivity under Robolectric through saving, previewing, and choosing sounds
 * and backgrounds, then checks the database, the scheduled alarms, the started intents and the
 * media players. Each test starts with cleared SingletonHelper statics and a new AlarmDBHelper
 * instance, because the screen and its dialogs keep models, intents and players in statics that
 * would otherwise carry over from one test to the next. Dialogs are driven through the latest
 * AlertDialog, and the main looper is idled after each click so that posted work has run before
 * anything is asserted.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlarmDetailsActivityTest {
    /**
     * Application context used for the database, SharedPreferences and system-service lookups.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private AlarmDBHelper db;

    @Before
    public void resetSingletons() throws Exception {
        // Nulls every static, non-final, non-primitive, non-String field of SingletonHelper, so
        // cached activities, dialogs, models and players are built again for each test; a
        // primitive field cannot take null, and final fields cannot be set.
        for (Field f : SingletonHelper.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive() && f.getType() != String.class) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        // Clearing sInstance makes getInstance open a new helper on this test's own database
        // instead of reusing the one from an earlier test.
        Field f = AlarmDBHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        db = AlarmDBHelper.getInstance(ctx);
    }

    /**
     * An id of -1 opens a blank new alarm. With fromPreview the intent carries previewIdExtra, as
     * the alarm screen's dismiss sends back; otherwise it is the intent SingletonHelper builds for
     * the details screen. Both paths also get the "id" extra, and setup() runs create, start and
     * resume.
     */
    private AlarmDetailsActivity start(long id, boolean fromPreview) {
        Intent i = fromPreview ? new Intent(ctx, AlarmDetailsActivity.class).putExtra("previewIdExtra", id)
                : SingletonHelper.getInstance().getDetailsActivity(ctx);
        return Robolectric.buildActivity(AlarmDetailsActivity.class, i.putExtra("id", id)).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlarmDetailsActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Taps a row of the latest list dialog (none when item < 0), then the given button. */
    private static AlertDialog answer(int item, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking a row first selects it and the button then confirms it; a negative item skips
        // the row so that the button acts on whatever the dialog already holds.
        if (item >= 0) shadowOf(d).clickOnItem(item);
        d.getButton(button).performClick();
        idle();
        return d;
    }

    private static File file(String dirType, String name) throws Exception {
        // The folder is made first because new FileOutputStream fails when the parent directory is
        // missing. An empty file is enough, since the tests check only listings and Uris; players
        // get their media info from ShadowMediaPlayer instead.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(dirType), "BaseAlarmClock");
        dir.mkdirs();
        File f = new File(dir, name);
        new FileOutputStream(f).close();
        return f;
    }

    @Test
    public void newOneShotAlarmIsSavedEnabledScheduledAndListReturns() {
        AlarmDetailsActivity a = start(-1, false);
        TimePicker tp = a.findViewById(R.id.alarm_details_time_picker);
        tp.setCurrentHour(6);
        tp.setCurrentMinute(45);
        ((EditText) a.findViewById(R.id.alarm_details_name)).setText("Work");
        // Day ids in Sunday to Saturday order; only Monday is left checked.
        int[] days = {R.id.alarm_details_repeat_sunday, R.id.alarm_details_repeat_monday, R.id.alarm_details_repeat_tuesday,
                R.id.alarm_details_repeat_wednesday, R.id.alarm_details_repeat_thursday, R.id.alarm_details_repeat_friday,
                R.id.alarm_details_repeat_saturday};
        for (int d : days) ((CompoundButton) a.findViewById(d)).setChecked(d == R.id.alarm_details_repeat_monday);
        ((CompoundButton) a.findViewById(R.id.alarm_details_repeat_weekly)).setChecked(false);
        click(a, R.id.alarm_details_save);

        List<AlarmModel> alarms = db.getAlarms();
        assertEquals(1, alarms.size());
        AlarmModel m = alarms.get(0);
        assertEquals("Work", m.name);
        assertEquals(6, m.timeHour);
        assertEquals(45, m.timeMinute);
        assertTrue(m.getRepeatingDay(AlarmModel.MONDAY) && !m.getRepeatingDay(AlarmModel.SUNDAY));
        assertFalse(m.repeatWeekly);
        assertTrue(m.isEnabled);
        ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // With weekly repeat off, the first scheduled trigger must fall on a Monday at 06:45 in
        // local time, so it is computed from the checked day and the picker's time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(am.getScheduledAlarms().get(0).getTriggerAtMs());
        assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(6, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, c.get(Calendar.MINUTE));
        // Saving closes the details screen and goes back to AlarmListActivity.
        assertTrue(a.isFinishing());
        assertEquals(AlarmListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedAlarmIsPreviewedUnchangedThenChanged() {
        AlarmModel m = new AlarmModel();
        m.name = "Old";
        m.timeHour = 7;
        m.timeMinute = 15;
        m.setRepeatingDay(AlarmModel.FRIDAY, true);
        // Tone, title and background are all "None", so the preview needs no files.
        m.alarmTone = Uri.parse("None");
        m.alarmTitle = "None";
        m.alarmBackground = "None";
        long id = db.createAlarm(m);

        AlarmDetailsActivity a = start(id, false);
        EditText name = a.findViewById(R.id.alarm_details_name);
        assertEquals("Old", name.getText().toString());
        // The name is edited but not saved before the preview.
        name.setText("New");
        click(a, R.id.alarm_details_preview);

        // The preview intent carries the unsaved edit and the preview flags, but no
        // AlarmScreen.ID, while the database row still has "Old".
        Intent p = shadowOf(a).getNextStartedActivity();
        assertEquals(AlarmScreen.class.getName(), p.getComponent().getClassName());
        assertEquals("New", p.getStringExtra(AlarmScreen.NAME));
        assertEquals(7, p.getIntExtra(AlarmScreen.TIME_HOUR, -1));
        assertEquals(15, p.getIntExtra(AlarmScreen.TIME_MINUTE, -1));
        assertEquals("None", p.getStringExtra(AlarmScreen.TONE));
        assertEquals("None", p.getStringExtra(AlarmScreen.BACKGROUND));
        assertTrue(p.getBooleanExtra("isPreviewExtra", false));
        assertEquals(id, p.getLongExtra("previewIdExtra", -1));
        assertFalse(p.hasExtra(AlarmScreen.ID));
        assertEquals("Old", db.getAlarm(id).name);

        // The alarm screen's dismiss comes back with the preview id: the edit is still there.
        AlarmDetailsActivity b = start(id, true);
        // The edited model has outlived the first activity; saving then updates the same row
        // rather than adding a second one, and leaves it enabled.
        assertEquals("New", ((EditText) b.findViewById(R.id.alarm_details_name)).getText().toString());
        click(b, R.id.alarm_details_save);
        assertEquals(1, db.getAlarms().size());
        assertEquals("New", db.getAlarm(id).name);
        assertTrue(db.getAlarm(id).isEnabled);
    }

    @Test
    public void soundChoicesAndCancelledDialogs() throws Exception {
        // A song file with a "Zebra" folder beside it; the theme list is expected to show the
        // folder at row 2.
        File song = file(Environment.DIRECTORY_MUSIC, "Robin_song.ogg");
        assertTrue(new File(song.getParentFile(), "Zebra").mkdir());
        // Without media info registered for this data source, the shadow player cannot take the
        // file; an empty MediaInfo is enough here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo());
        AlarmDetailsActivity a = start(-1, false);
        AlarmModel m = SingletonHelper.getAlarmModel(a);
        Button tone = a.findViewById(R.id.alarm_details_tone);

        // Theme song: previewed when picked, chosen with Yes.
        click(a, R.id.alarm_details_tone);
        // Row 0 of the sound dialog opens the theme songs.
        answer(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Zebra", ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(2).toString());
        // Picking a song row starts the details-screen player as a preview before anything is
        // confirmed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(SingletonHelper.getInstance().getMediaPlayerDetailsScreen().isPlaying());
        // Yes stores the file Uri as the tone, and the button then shows the model's title.
        answer(-1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.fromFile(song), m.alarmTone);
        assertEquals(m.alarmTitle, tone.getText().toString());

        // Back on the song list keeps the song.
        click(a, R.id.alarm_details_tone);
        answer(0, DialogInterface.BUTTON_POSITIVE);
        AlertDialog songs = ShadowAlertDialog.getLatestAlertDialog();
        // Picking another row and then cancelling the list leaves the chosen song in place.
        shadowOf(songs).clickOnItem(0);
        songs.cancel();
        idle();
        assertEquals(Uri.fromFile(song), m.alarmTone);

        // Streamed song: a check box disables a song, its radio button selects one.
        RecyclerView rv = streams(a);
        // In the stream list, row 0 is the random choice and rows 1 to 3 are the birdsong, chimes
        // and bells streams. Unticking row 2 adds the chimes stream to the SongsSetKey set right
        // away, so that set holds the switched-off streams.
        tap(rv, 2, R.id.checkBoxSongEnabled);
        assertTrue(ctx.getSharedPreferences("MyPrefs", 0).getStringSet("SongsSetKey", null)
                .contains("http://localhost:8089/sounds/chimes_sample.mp3"));
        tap(rv, 1, R.id.radioButtonSongSelect);
        answer(-1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("http://localhost:8089/sounds/birdsong_sample.ogg"), m.alarmTone);

        // Device sound through the ringtone picker; one that cannot be opened shows the warning.
        File ring = file(Environment.DIRECTORY_RINGTONES, "bell.ogg");
        pickDeviceSound(a, Uri.fromFile(ring));
        assertEquals(Uri.fromFile(ring), m.alarmTone);
        // A Uri to a file that was never created: a warning naming the Uri is expected, and after
        // it is closed the earlier ringtone stays.
        Uri missing = Uri.fromFile(new File(ring.getParentFile(), "missing.ogg"));
        pickDeviceSound(a, missing);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains(missing.toString()));
        answer(-1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.fromFile(ring), m.alarmTone);

        // No sound.
        click(a, R.id.alarm_details_tone);
        // Row 1 opens Other Media; its NO_SOUND row stores the "None" tone, and the button shows
        // the localized None text.
        answer(1, DialogInterface.BUTTON_POSITIVE);
        answer(DialogFragmentOtherMedia.NO_SOUND, DialogInterface.BUTTON_POSITIVE);
        assertEquals("None", m.alarmTone.toString());
        assertEquals(ctx.getString(R.string.None), tone.getText().toString());
    }

    /**
     * Goes through the sound dialog, Other Media and Device Sound, expects the ringtone picker to
     * be started for a result, then hands back a result carrying the picked Uri, as the picker
     * would.
     */
    private static void pickDeviceSound(AlarmDetailsActivity a, Uri picked) {
        click(a, R.id.alarm_details_tone);
        answer(1, DialogInterface.BUTTON_POSITIVE);
        answer(DialogFragmentOtherMedia.DEVICE_SOUND, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, r.intent.getAction());
        shadowOf(a).receiveResult(r.intent, AlarmDetailsActivity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        idle();
    }

    /** Opens sound, Other Media, Streamed Songs and returns the list of streams. */
    private static RecyclerView streams(AlarmDetailsActivity a) {
        click(a, R.id.alarm_details_tone);
        answer(1, DialogInterface.BUTTON_POSITIVE);
        answer(DialogFragmentOtherMedia.STREAMED_SONGS, DialogInterface.BUTTON_POSITIVE);
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recyclerViewStreaming);
    }

    /** Lays out the list of streams, then clicks the view in the row. */
    private static void tap(RecyclerView rv, int row, int view) {
        // Views in a dialog are not laid out here on their own, so measure and layout are forced;
        // without them findViewHolderForAdapterPosition returns null. measure(0, 0) passes
        // UNSPECIFIED specs, and the 1000 by 2000 frame gives room for the rows used.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(view).performClick();
    }

    @Test
    public void streamPreviewPlaysTheLastTappedStreamAndStopsWithTheDialog() {
        // Each stream reports a 600000 ms duration and an 8000 ms preparation delay, so a prepare
        // finishes 8 s of looper time after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 8000));
        RecyclerView rv = streams(start(-1, false));
        MediaPlayer player = SingletonHelper.getInstance().getMediaPlayerDetailsScreen();
        // Row 1 starts at 0 s and would be ready at 8 s; row 3 is tapped at 5 s and is ready at 13
        // s. At 14 s the player holds bells, so the later tap replaces the earlier stream.
        tap(rv, 1, R.id.radioButtonSongSelect);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tap(rv, 3, R.id.radioButtonSongSelect);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(ctx, Uri.parse("http://localhost:8089/sounds/bells_sample.wav")),
                shadowOf(player).getDataSource());

        // A stream still preparing when the dialog closes never starts.
        tap(rv, 2, R.id.radioButtonSongSelect);
        answer(-1, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(player.isPlaying());
    }

    /** Rings the alarm screen Intent with a fresh player and returns what the player plays. */
    private DataSource ring(Intent screen) throws Exception {
        // Clearing the alarm-screen player gives each ring a new one, so the data source returned
        // reflects only this ring's choice.
        Field f = SingletonHelper.class.getDeclaredField("mPlayerAlarmScreen");
        f.setAccessible(true);
        f.set(null, null);
        Robolectric.buildActivity(AlarmScreen.class, screen).setup();
        return shadowOf(SingletonHelper.getInstance().getMediaPlayerAlarmScreen()).getDataSource();
    }

    @Test
    public void streamingRandomSongRingsAnEnabledStreamOrTheRandomSong() throws Exception {
        // A zero preparation delay lets streams prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        AlarmDetailsActivity a = start(-1, false);
        RecyclerView rv = streams(a);
        // Chimes is switched off, and row 0, the random streaming choice, is selected and saved.
        tap(rv, 2, R.id.checkBoxSongEnabled);
        tap(rv, 0, R.id.radioButtonSongSelect);
        answer(-1, DialogInterface.BUTTON_POSITIVE);
        click(a, R.id.alarm_details_save);
        long id = db.getAlarms().get(0).id;

        ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            // Fires only the alarm whose intent carries this id; the -2 default means an alarm
            // without an "id" extra never matches.
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("id", -2) == id) am.fireAlarm(alarm);
        }
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The fired alarm started AlarmService; running its start command starts the alarm screen,
        // whose intent is reused for every ring below.
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Random Daily Song, Streaming", screen.getStringExtra(AlarmScreen.TONE));

        Set<DataSource> played = new HashSet<>();
        // Over 20 rings, the streams played must be exactly birdsong and bells: each enabled
        // stream shows up and chimes never does.
        for (int i = 0; i < 20; i++) played.add(ring(screen));
        Set<DataSource> enabled = new HashSet<>();
        for (String url : new String[] {"birdsong_sample.ogg", "bells_sample.wav"}) {
            enabled.add(DataSource.toDataSource(ctx, Uri.parse("http://localhost:8089/sounds/" + url)));
        }
        assertEquals(enabled, played);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Once the streams have had time to prepare, the file-not-found toast must not have been
        // shown.
        assertFalse(ShadowToast.showedToast(ctx.getString(R.string.Alarm_file_not_found__Playing_Default)));

        // Every stream switched off: the alarm plays as "Random Daily Song".
        File song = file(Environment.DIRECTORY_MUSIC, "a.mp3");
        rv = streams(start(id, false));
        tap(rv, 1, R.id.checkBoxSongEnabled);
        tap(rv, 3, R.id.checkBoxSongEnabled);
        // Rows 1 and 3 are switched off and the dialog is cancelled; the taps take effect anyway,
        // since the set is written when a box is tapped.
        answer(-1, DialogInterface.BUTTON_NEGATIVE);
        // With no stream enabled, the alarm plays a.mp3, the only local song, and does not loop.
        assertEquals(DataSource.toDataSource(ctx, Uri.fromFile(song)), ring(screen));
        assertFalse(SingletonHelper.getInstance().getMediaPlayerAlarmScreen().isLooping());
    }

    @Test
    public void backgroundChoicesAndCancelledDialog() throws Exception {
        // One picture and a "Winter" folder; the background list is expected to show the folder at
        // row 4.
        File sky = file(Environment.DIRECTORY_PICTURES, "blue_sky.jpg");
        assertTrue(new File(sky.getParentFile(), "Winter").mkdir());
        AlarmDetailsActivity a = start(-1, false);
        AlarmModel m = SingletonHelper.getAlarmModel(a);
        Button bg = a.findViewById(R.id.alarm_details_background_button);

        click(a, R.id.alarm_details_background_button);
        assertEquals("Winter", ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(4).toString());
        // Row 2 sets the "None" background.
        answer(2, DialogInterface.BUTTON_POSITIVE);
        assertEquals("None", m.alarmBackground);
        assertEquals(ctx.getString(R.string.None), bg.getText().toString());

        click(a, R.id.alarm_details_background_button);
        // Row 3 is the picture: the stored file Uri ends with its path, and the button title comes
        // from the file name, with "blue_sky.jpg" shown as "blue sky".
        answer(3, DialogInterface.BUTTON_POSITIVE);
        assertTrue(m.alarmBackground.startsWith("file://") && m.alarmBackground.endsWith("/BaseAlarmClock/blue_sky.jpg"));
        assertEquals("blue sky", bg.getText().toString());

        click(a, R.id.alarm_details_background_button);
        // Picking row 0 and then pressing Cancel keeps the picture.
        answer(0, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(m.alarmBackground.endsWith("/blue_sky.jpg"));

        click(a, R.id.alarm_details_background_button);
        answer(1, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(a).receiveResult(r.intent, AlarmDetailsActivity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture.toString(), m.alarmBackground);
    }
}
