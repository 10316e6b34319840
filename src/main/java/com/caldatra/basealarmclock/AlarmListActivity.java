package com.caldatra.basealarmclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's start: lists the stored alarms, opens them in the details screen, asks for the
 * language on first use and starts the first-run tutorial.
 */
public class AlarmListActivity extends Activity implements
        DialogFragmentEnglishDeviceOrOther.YesNoListener,
        DialogFragmentOtherLanguage.YesNoListener,
        DialogFragmentDeleteAlarm.YesNoListener {

    public interface ActivityDestroyedListener {
        void onActivityDestroyed();
    }

    // Length in ms of one fade of the tutorial's pulsing OK buttons.
    public static final int PULSE_DURATION = 600;

    static final String MyPREFERENCES = "MyPrefs";
    static final String MyPREFS_LocaleKey = "LocaleKey";

    private AlarmListAdapter mAdapter;
    private ActivityDestroyedListener activityDestroyedListener;
    private AlarmDBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A crash anywhere in the app opens the crash report with the stack trace, then ends the
        // crashed process.
        final Context appContext = getApplicationContext();
        // This replaces the handler for every thread in the process, and it is set again on each
        // onCreate.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                StringWriter stackTrace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(stackTrace));
                Intent crashIntent = new Intent(appContext, CrashReportDialog.class);
                crashIntent.putExtra("CRASH_LOG", stackTrace.toString());
                // NEW_TASK is needed to start from the application context, and CLEAR_TASK removes
                // the crashed screens.
                crashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appContext.startActivity(crashIntent);
                // The throwable is not passed on, so the system's default handler never runs.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        // Applied before setContentView so the layout inflates in the stored language.
        AlarmScreen.applyLocale(getBaseContext());

        setContentView(R.layout.activity_alarm_list);

        dbHelper = AlarmDBHelper.getInstance(this);
        mAdapter = new AlarmListAdapter(this, dbHelper.getAlarms());
        // The adapter hears of this screen's end through onDestroy.
        activityDestroyedListener = mAdapter;
        ListView listView = (ListView) findViewById(R.id.alarm_list);
        listView.setAdapter(mAdapter);

        findViewById(R.id.alarm_list_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAlarmDetailsActivity(-1);
            }
        });

        SingletonHelper.getDownloadDirectoryContents(this, MyPREFERENCES).download(false);

        // A recreated screen (rotation, new language) gets its dialogs back from the fragment
        // manager and must not start the tutorial again.
        if (savedInstanceState == null) {
            SharedPreferences prefs = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            if (!prefs.contains(MyPREFS_LocaleKey)) {
                SingletonHelper.getDFEnglishDeviceOrOther().show(getFragmentManager(), "EnglishDeviceOrOther");
            } else {
                startTutorialIfNoAlarm();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every return, so an alarm saved in the details screen shows at once.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        activityDestroyedListener.onActivityDestroyed();
        super.onDestroy();
    }

    private void refreshList() {
        mAdapter.setAlarms(dbHelper.getAlarms());
        mAdapter.notifyDataSetChanged();
    }

    public void setAlarmEnabled(long id, boolean isEnabled) {
        AlarmModel model = dbHelper.getAlarm(id);
        // Cancelled while still enabled, since AlarmManagerHelper only cancels enabled alarms.
        AlarmManagerHelper.cancelAlarms(this);
        model.isEnabled = isEnabled;
        dbHelper.updateAlarm(model);
        AlarmManagerHelper.setAlarms(this);
    }

    public void startAlarmDetailsActivity(long id) {
        startDetails(id, false);
    }

    // The details Intent is shared, so both extras are set on every start.
    private void startDetails(long id, boolean isTutorial) {
        Intent intent = SingletonHelper.getInstance().getDetailsActivity(this);
        intent.putExtra("id", id);
        intent.putExtra("isTutorial", isTutorial);
        startActivity(intent);
    }

    public void deleteAlarm(long id) {
        DialogFragmentDeleteAlarm dialog = SingletonHelper.getDialogFragmentDeleteAlarm();
        Bundle args = new Bundle();
        args.putLong(DialogFragmentDeleteAlarm.ALARM_ID, id);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "DeleteAlarm");
    }

    @Override
    public void onYesDeleteAlarm(long id) {
        // Cancelled before the delete, while the alarm is still in the database.
        AlarmManagerHelper.cancelAlarms(this);
        dbHelper.deleteAlarm(id);
        AlarmManagerHelper.setAlarms(this);
        refreshList();
    }

    @Override
    public void onYesEnglishDeviceOrOther(String language) {
        // "Other" asks a second question. Any other value is stored as the language.
        if ("Other".equals(language)) {
            SingletonHelper.getDFOtherLanguage().show(getFragmentManager(), "OtherLanguage");
        } else {
            setLanguage(language);
        }
    }

    @Override
    public void onNoEnglishDeviceOrOther(String language) {
        MainLogger.debugLog("AlarmListActivity", "No language chosen", Log.INFO);
    }

    @Override
    public void onYesOtherLanguage(String language) {
        setLanguage(language);
    }

    @Override
    public void onNoOtherLanguage(String language) {
        MainLogger.debugLog("AlarmListActivity", "No other language chosen", Log.INFO);
    }

    // Stores the chosen language and rebuilds the screen in it; the question is now answered, so
    // the first-run tutorial may start.
    private void setLanguage(String language) {
        SharedPreferences.Editor editor = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(MyPREFS_LocaleKey, language);
        // commit writes synchronously, so the recreated screen's applyLocale reads the new
        // language.
        editor.commit();
        // Started before recreate(). The recreated screen has a saved state, so its onCreate will
        // not start the tutorial a second time.
        startTutorialIfNoAlarm();
        recreate();
    }

    private void startTutorialIfNoAlarm() {
        if (dbHelper.getAlarms().isEmpty()) {
            // A new alarm (-1) opened in tutorial mode.
            startDetails(-1, true);
        }
    }
}
