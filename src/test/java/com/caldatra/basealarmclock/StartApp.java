/*
 * Seeds "MyPrefs" so the language question counts as answered and stores one weekday alarm, then
 * launches AlarmListActivity from the package's launcher intent. Native graphics mode makes
 * drawing produce real pixels. findList locates the first ListView in the window, collectText
 * prints the shown text of each row, and the whole window is then drawn into a bitmap and written
 * out as a PNG.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: launches the app from its launcher intent in Robolectric, prints what the
 * alarm list shows and saves a screenshot to target/alarm_list.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The language question is taken as answered, and one alarm is stored, so that the list
        // has something to show.
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("LocaleKey", "en").commit();
        AlarmModel alarm = new AlarmModel();
        alarm.name = "Work";
        alarm.timeHour = 7;
        alarm.timeMinute = 30;
        alarm.repeatWeekly = true;
        // Days 1 to 5 are set, so the alarm repeats on five days at 7:30.
        for (int day = 1; day <= 5; day++) {
            alarm.setRepeatingDay(day, true);
        }
        // The tone is a URI parsed from a plain name, not a content or file URI.
        alarm.alarmTone = android.net.Uri.parse("Random Daily Song");
        alarm.alarmTitle = "Random Daily Song";
        alarm.alarmBackground = "Random Daily Background";
        alarm.isEnabled = true;
        AlarmDBHelper.getInstance(context).createAlarm(alarm);

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(AlarmListActivity.class, launcher).setup().visible().get();

        // findList returns null when the window has no ListView, and the next line would then
        // throw a NullPointerException.
        ListView list = findList(activity.getWindow().getDecorView());
        // getCount is the adapter's item count, while the loop below covers only rows that are
        // laid out, so off-screen alarms are counted but not printed.
        System.out.println("Alarm list (" + list.getCount() + " alarms):");
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectText(list.getChildAt(i), row);
            System.out.println("  " + row.toString().trim());
        }

        View root = activity.getWindow().getDecorView();
        // The view has already been laid out by setup(), so its size is non-zero; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This path is relative to the working directory, and FileOutputStream throws if the
        // target folder does not exist.
        File png = new File("target/alarm_list.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * The search is depth-first in child order, so the first ListView found wins.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only TextViews that are themselves VISIBLE are collected, including subclasses such as
     * Button. A parent's visibility is not checked, so text inside a hidden group still counts.
     */
    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
