/*
 * Opens CrashReportDialog the way the crash handler does, with a stack trace in the CRASH_LOG
 * extra and cleared preferences. It then checks the text it shows, the report it builds with
 * device details, the email chooser that Submit starts and the restart to the alarm list that
 * Cancel starts.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportDialogTest {
    /**
     * A short one-frame trace, enough to check that the report starts with it.
     */
    private static final String TRACE = "java.lang.IllegalStateException: boom\n\tat com.caldatra.basealarmclock.AlarmListActivity.onCreate(AlarmListActivity.java:42)";
    private Context context;
    private CrashReportDialog dialog;

    @Before
    public void openReport() {
        context = RuntimeEnvironment.getApplication();
        // Cleared so values from other tests do not change what the dialog shows.
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        // The crash handler opens the report this way.
        Intent crash = new Intent(context, CrashReportDialog.class).putExtra("CRASH_LOG", TRACE);
        dialog = Robolectric.buildActivity(CrashReportDialog.class, crash).setup().get();
    }

    @Test
    public void showsTheStackTraceAndKeepsTheDeviceInfoInTheReport() {
        assertEquals(TRACE, ((TextView) dialog.findViewById(R.id.textCrashDetails)).getText().toString());
        assertEquals(context.getString(R.string.app_name), ((TextView) dialog.findViewById(R.id.textViewAppName)).getText().toString());
        // The report begins with the trace and then adds the device model and Android release.
        assertTrue(dialog.crashLog.startsWith(TRACE));
        assertTrue(dialog.crashLog.contains("Model: " + Build.MODEL));
        assertTrue(dialog.crashLog.contains("Android Version : " + Build.VERSION.RELEASE));
    }

    @Test
    public void submitOffersAnEmailWithTheReport() {
        dialog.findViewById(R.id.buttonSubmitReport).performClick();

        Intent chooser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent of type message/rfc822; the report travels in
        // EXTRA_TEXT with an "--- APP INFO ---" section.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(TRACE) && text.contains("--- APP INFO ---") && text.contains("Model: " + Build.MODEL));
        // The dialog finishes once it has handed the report on.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void cancelRestartsTheAppAtItsList() {
        dialog.findViewById(R.id.buttonCancelReport).performClick();

        Intent restart = shadowOf(dialog).getNextStartedActivity();
        // Cancel starts AlarmListActivity and closes the dialog.
        assertEquals(AlarmListActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }
}
