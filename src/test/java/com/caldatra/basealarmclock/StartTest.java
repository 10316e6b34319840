/*
 * Checks that the manifest's launcher intent names AlarmListActivity and that the activity, taken
 * through Robolectric's create, start, resume and visible steps, does not finish itself at
 * startup.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsAlarmList() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(AlarmListActivity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(AlarmListActivity.class, launcher).setup().get();
        // An activity that called finish() during startup would show as finishing here.
        assertFalse(activity.isFinishing());
    }
}
