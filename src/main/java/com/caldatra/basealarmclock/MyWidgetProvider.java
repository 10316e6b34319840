/*
 * Draws the home screen widget showing when the next alarm fires, and reports widget lifecycle
 * events to analytics. Every broadcast to the provider goes through onReceive, which builds one
 * RemoteViews holding the formatted next alarm time and a tap action that opens the alarm list. It
 * pushes those views to each placed widget, then hands the intent to the base class. The base
 * class then dispatches by action to onUpdate, onEnabled, onDisabled, onDeleted or onRestored. The
 * enable, disable and delete handlers each send one hit tagged with the app's first install time.
 */
package com.caldatra.basealarmclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.Date;

public class MyWidgetProvider extends AppWidgetProvider {

    private static final String WIDGET_BC_RCVR = "WidgetBroadcastReceiver";
    public static final String WIDGET_CLOCK_STRING = "WidgetClockString";
    public static String WIDGET_ICON_CLICK = "com.caldatra.woodlandalarmclock.WIDGET_ICON_CLICK";
    private static final String ACTION_CLICK = "ACTION_CLICK";

    /**
     * Read from each incoming intent in onReceive before the base class dispatches, so the
     * lifecycle handlers log the value carried by the same broadcast; it is null when the extra is
     * absent.
     */
    private String clockString = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        clockString = intent.getStringExtra(WIDGET_CLOCK_STRING);

        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
        ComponentName thisWidget = new ComponentName( context, MyWidgetProvider.class );
        // Ids of every placed instance of this provider; when the array is empty the loop does
        // nothing and only the base dispatch runs.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Computed once before the loop because every widget shows the same text.
        String alarmTimeString = getNextAlarmReadable(context);

        MainLogger.debugLog("MyWidgetProvider", "Widget onReceive. Next Alarm: " + alarmTimeString + ", Density: " + context.getResources().getDisplayMetrics().scaledDensity , Log.INFO);

        for (int appWidgetId : appWidgetIds) {

            remoteViews.setTextViewText(R.id.textViewWidget, alarmTimeString);

            // setTextViewTextSize exists only from API 16, so older devices keep the text size
            // from the layout.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                remoteViews.setTextViewTextSize(R.id.textViewWidget, TypedValue.COMPLEX_UNIT_DIP, 12);
            }


            // REORDER_TO_FRONT brings an existing AlarmListActivity instance forward instead of
            // stacking a new copy.
            Intent nextAlarmIntent = new Intent(context, AlarmListActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all widgets share one PendingIntent,
            // whose contents are replaced on each rebuild.
            PendingIntent nextAlarmPendingIntent = PendingIntent.getActivity(context, 0, nextAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The whole layout is the tap target, not just the text.
            remoteViews.setOnClickPendingIntent(R.id.linearLayoutWidgetLayout, nextAlarmPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        }


        // Runs last, so any dispatched handler runs after the widgets already show the current
        // time and clockString is set.
        super.onReceive(context, intent);
    }

    /**
     * Only logs; the views are refreshed in onReceive for every broadcast, including this update
     * one.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        MainLogger.debugLog("MyWidgetProvider", "Widget onUpdate.", Log.INFO);
    }

    /**
     * Called when the first instance of the widget is placed.
     */
    @Override
    public void onEnabled(Context context) {
        MainLogger.debugLog("MyWidgetProvider", "Widget onEnabled. " + clockString, Log.INFO);

        String stringFirstInstall = "Unable to set Time Display.";

        // If the package lookup or formatting fails, the fallback text stays and the hit is still
        // sent; the pattern gives weekday name, short month, two-digit day, year and 24-hour time.
        try {
            long firstInstall = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            stringFirstInstall = DateFormat.format("EEEE MMM dd, yyyy HH:mm", new Date(firstInstall)).toString();

        } catch (Exception e) {
        }

        HelperFunctions hf = new HelperFunctions(context);
        hf.sendHit("AlarmScreenActivity", "Widget Enabled", "Widget Enabled. Installed: " + stringFirstInstall, "AS.onCreate", "Wake A (Standard)", "Uri 2", "d", "d2", .123f, .456f);

        super.onEnabled(context);
    }

    /**
     * Called when the last instance is removed; the same install-time steps as onEnabled, with a
     * Disabled hit.
     */
    @Override
    public void onDisabled(Context context) {
        MainLogger.debugLog("MyWidgetProvider", "Widget onDisabled. " + clockString, Log.INFO);

        String stringFirstInstall = "Unable to set Time Display.";

        try {
            long firstInstall = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            stringFirstInstall = DateFormat.format("EEEE MMM dd, yyyy HH:mm", new Date(firstInstall)).toString();

        } catch (Exception e) {
        }

        HelperFunctions hf = new HelperFunctions(context);
        hf.sendHit("AlarmScreenActivity", "Widget Disabled", "Widget Disabled. Installed: " + stringFirstInstall, "AS.onCreate", "Wake A (Standard)", "Uri 2", "d", "d2", .123f, .456f);

        super.onDisabled(context);
    }

    /**
     * Called with the ids of the instances just removed, before onDisabled if it was the last one.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        MainLogger.debugLog("MyWidgetProvider", "Widget onDeleted. " + clockString, Log.INFO);

        String stringFirstInstall = "Unable to set Time Display.";

        try {
            long firstInstall = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            stringFirstInstall = DateFormat.format("EEEE MMM dd, yyyy HH:mm", new Date(firstInstall)).toString();

        } catch (Exception e) {
        }

        HelperFunctions hf = new HelperFunctions(context);
        hf.sendHit("AlarmScreenActivity", "Widget Deleted", "Widget Deleted. Installed: " + stringFirstInstall, "AS.onCreate", "Wake A (Standard)", "Uri 2", "d", "d2", .123f, .456f);

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * After a backup restore maps old widget ids to new ones; only logs, and the next broadcast
     * redraws the views.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        MainLogger.debugLog("MyWidgetProvider", "Widget onRestored. " + clockString, Log.INFO);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Long.MAX_VALUE is read as no pending alarm and gives the Not_Set string; any smaller value
     * is formatted as an absolute epoch time.
     */
    private String getNextAlarmReadable(Context context) {
        long timeUntilFiringMilli = HelperFunctions.getNextAlarmTimeMillis(context);

        if(timeUntilFiringMilli < Long.MAX_VALUE) {

            SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // Reads the 24-hour flag from the MyPrefs file; the default false gives the 12-hour
            // form.
            boolean is24hr = sharedPreferences.getBoolean("Format24HrKey", false);

            if(is24hr) {
                // For example Tue 19:05 here, versus Tue 7:05 PM from the 12-hour pattern below.
                return DateFormat.format("EE HH:mm", new Date(timeUntilFiringMilli)).toString();
            } else {
                return DateFormat.format("EE h:mm a", new Date(timeUntilFiringMilli)).toString();
            }

        } else {
            return context.getString(R.string.Not_Set);
        }
    }
}
