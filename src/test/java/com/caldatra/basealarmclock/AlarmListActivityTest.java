/*
 * Runs AlarmListActivity under Robolectric: a stored alarm's row, its switch, tapping it, deleting
 * it with a long press, the add button, the language dialogs and the crash handler. setUp clears
 * the SingletonHelper fields that hold the screen's intents and dialogs, along with the
 * AlarmDBHelper instance, so each test builds them again. The tests change the default uncaught
 * exception handler and the default Locale, which are process-wide, so tearDown puts both back.
 * storeAlarm saves a language first, since the language tests show that the language dialog comes
 * up when none is stored.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Saved in setUp so that tearDown can restore them after a test replaces them.
     */
    private Thread.UncaughtExceptionHandler oldHandler;
    private Locale oldLocale;

    @Before
    public void setUp() throws Exception {
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        oldLocale = Locale.getDefault();
        for (String name : new String[] {"detailsActivity", "dialogFragmentDeleteAlarm", "downloadDirectoryContents",
                "dialogFragmentEnglishDeviceOrOther", "dialogFragmentOtherLanguage"}) {
            reset(SingletonHelper.class, name);
        }
        reset(AlarmDBHelper.class, "sInstance");
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        Locale.setDefault(oldLocale);
    }

    /**
     * Sets a private static field to null.
     */
    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    private AlarmModel storeAlarm() {
        // A stored language keeps the language dialog out of the list tests.
        prefs.edit().putString("LocaleKey", "en").commit();
        AlarmModel alarm = new AlarmModel();
        alarm.name = "Work";
        alarm.timeHour = 13;
        alarm.timeMinute = 5;
        alarm.setRepeatingDay(AlarmModel.MONDAY, true);
        alarm.alarmTone = Uri.parse("content://tone/1");
        alarm.alarmTitle = "Birds";
        alarm.isEnabled = true;
        // Later asserts read alarm.id after this call.
        AlarmDBHelper.getInstance(context).createAlarm(alarm);
        return alarm;
    }

    private static View row(AlarmListActivity activity) {
        // Runs the adapter's posted work so that the first row exists as a child.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) activity.findViewById(R.id.alarm_list)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent nextStarted(AlarmListActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private int scheduled() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void listShowsEachAlarmAndTheBanner() {
        storeAlarm();
        ActivityController<AlarmListActivity> controller = Robolectric.buildActivity(AlarmListActivity.class).setup();
        View row = row(controller.get());
        // At 13:05 the 12-hour format shows "1 : 05" and PM; only the Monday label is green, and
        // the other days are black.
        assertEquals("1 : 05", text(row, R.id.alarm_item_time));
        assertEquals("PM", text(row, R.id.alarm_item_ampm));
        assertEquals("Work", text(row, R.id.alarm_item_name));
        assertEquals("Birds", text(row, R.id.alarm_item_song));
        assertEquals(Color.GREEN, ((TextView) row.findViewById(R.id.alarm_item_monday)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.alarm_item_sunday)).getCurrentTextColor());
        assertTrue(((android.widget.ToggleButton) row.findViewById(R.id.alarm_item_toggle)).isChecked());
        assertTrue(controller.get().findViewById(R.id.adView).isShown());

        // Shown again, the screen reloads and follows the 24-hour setting.
        prefs.edit().putBoolean("Format24HrKey", true).commit();
        controller.pause().resume();
        assertEquals("13 : 05", text(row(controller.get()), R.id.alarm_item_time));
    }

    @Test
    public void switchTapAndAddWork() {
        AlarmModel alarm = storeAlarm();
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        View row = row(activity);
        View toggle = row.findViewById(R.id.alarm_item_toggle);
        AlarmDBHelper db = AlarmDBHelper.getInstance(context);

        // Off saves the alarm as disabled and on saves it as enabled and schedules it. Off again
        // leaves no scheduled alarm, since only one alarm is stored; the last click leaves it on.
        toggle.performClick();
        assertFalse(db.getAlarm(alarm.id).isEnabled);
        toggle.performClick();
        assertTrue(db.getAlarm(alarm.id).isEnabled);
        assertTrue(scheduled() > 0);
        toggle.performClick();
        assertEquals(0, scheduled());
        toggle.performClick();

        row.performClick();
        Intent details = nextStarted(activity);
        assertEquals(AlarmDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(alarm.id, details.getLongExtra("id", 0));
        // The default of true makes a missing isTutorial extra fail.
        assertFalse(details.getBooleanExtra("isTutorial", true));

        activity.findViewById(R.id.alarm_list_add).performClick();
        // The add button sends id -1; the default of 0 makes a missing extra fail.
        assertEquals(-1, nextStarted(activity).getLongExtra("id", 0));
    }

    @Test
    public void longPressAsksAndOnlyYesDeletes() {
        AlarmModel alarm = storeAlarm();
        // Schedules the stored alarm, so the count starts at 1.
        AlarmManagerHelper.setAlarms(context);
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        AlarmDBHelper db = AlarmDBHelper.getInstance(context);

        row(activity).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(db.getAlarm(alarm.id));
        assertEquals(1, scheduled());

        row(activity).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(db.getAlarm(alarm.id));
        assertEquals(0, scheduled());
        assertEquals(0, ((ListView) activity.findViewById(R.id.alarm_list)).getCount());
    }

    private static AlertDialog answer(int button, String itemPrefix) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Clicks every row whose text starts with the prefix; a null prefix clicks none, so the
        // button acts on the dialog's preselected row.
        for (int i = 0; itemPrefix != null && i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().startsWith(itemPrefix)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void languageChoiceIsStoredAppliedAndTutorialFollows() {
        // No stores nothing and starts nothing.
        AlarmListActivity first = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        // No on the first dialog stores no language and starts no screen.
        answer(DialogInterface.BUTTON_NEGATIVE, null);
        assertFalse(prefs.contains("LocaleKey"));
        assertNull(nextStarted(first));

        ActivityController<AlarmListActivity> controller = Robolectric.buildActivity(AlarmListActivity.class).setup();
        AlarmListActivity activity = controller.get();
        // "More languages" opens the second list, and "Deutsch" is picked from it.
        answer(DialogInterface.BUTTON_POSITIVE, "More languages");
        answer(DialogInterface.BUTTON_POSITIVE, "Deutsch");
        assertEquals("de", prefs.getString("LocaleKey", null));
        // A different instance from the controller means the activity was recreated, and the new
        // one uses German resources.
        assertNotSame(activity, controller.get());
        assertEquals("de", controller.get().getResources().getConfiguration().locale.getLanguage());

        // The first activity then starts the tutorial: details for a new alarm with isTutorial
        // set.
        Intent tutorial = nextStarted(activity);
        assertEquals(AlarmDetailsActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(-1, tutorial.getLongExtra("id", 0));
        assertTrue(tutorial.getBooleanExtra("isTutorial", false));
    }

    @Test
    @Config(qualifiers = "eo")
    public void unlistedDeviceLanguageGivesTheEnglishRowShownSelected() {
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        answer(DialogInterface.BUTTON_POSITIVE, null);
        assertEquals("en", prefs.getString("LocaleKey", null));

        prefs.edit().remove("LocaleKey").commit();
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        // The same choice through "More languages" also stores "en".
        answer(DialogInterface.BUTTON_POSITIVE, "More languages");
        answer(DialogInterface.BUTTON_POSITIVE, null);
        assertEquals("en", prefs.getString("LocaleKey", null));
    }

    @Test
    public void crashOpensCrashReportWithTrace() {
        storeAlarm();
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        // Calls the installed handler directly. It should open CrashReportDialog with the stack
        // trace in CRASH_LOG and kill the process, which ShadowProcess only records.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("CRASH_LOG").contains("IllegalStateException: boom"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
