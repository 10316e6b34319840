/*
 * Schedules the next ring of each enabled alarm with AlarmManager, then updates the home-screen
 * widget and a next-alarm notification. Any received broadcast runs setAlarms: it clears the
 * enabled alarms' triggers through cancelAlarms, picks for every enabled alarm the nearest
 * selected weekday still ahead, adjusts it with fixCalendar and passes it to setAlarm. The
 * smallest of those times becomes the widget clock string and the notification text. The same
 * createPendingIntent builds both scheduled and cancelled intents, so they match by alarm id.
 */
package com.caldatra.basealarmclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlarmManagerHelper_Backup_1_12_2019 extends BroadcastReceiver {

    /**
     * Intent extra keys used by createPendingIntent for the alarm fields passed to AlarmService.
     */
    public static final String REPEAT = "repeatWeekly";
    public static final String TIME_HOUR = "timeHour";
    public static final String TIME_MINUTE = "timeMinute";

    public static final String TONE = "alarmTone";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String BACKGROUND = "alarmBackground";
    public static final String IS_SNOOZE = "isSnooze";

    /**
     * The received intent is ignored; any broadcast leads to a full reschedule.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        setAlarms(context);
    }

    /**
     * Preferences file holding the 24-hour flag and the flags that hide each notice.
     */
    static final String MyPREFERENCES = "MyPrefs";

    static final String MyPREFS_Format24HrKey = "Format24HrKey";
    static final String MyPREFS_CompetitorTimeKey = "CompetitorTimeKey";

    /**
     * Notification id and request code of the notification's tap intent, so a new post replaces
     * the old one.
     */
    static final int NextAlarmID = 230948;

    /**
     * Key and values telling NotificationCanceller whether the hidden notice was next-alarm or
     * alarm-not-set.
     */
    public static final String NOTI_TYPE = "noti_type";
    public static final int NOTI_NEXT_ALARM = 156;
    public static final int NOTI_ALARM_NOT_SET = 198;

    public static void setAlarms(Context context) {
        // Cancels the existing triggers of enabled alarms before scheduling again.
        cancelAlarms(context);

        List<AlarmModel> alarms = AlarmDBHelper.getInstance(context).getAlarms();

        // Trigger times scheduled in this pass; the smallest is shown as the next alarm.
        ArrayList<Long> alarmsMillis = new ArrayList<>();

        if (alarms != null) {
            for (AlarmModel alarm : alarms) {
                if (alarm.isEnabled) {
                    boolean foundDay = false;
                    PendingIntent pendingIntent = createPendingIntent(context, alarm);

                    // Today's date with the alarm's hour and minute and zero seconds; the loops
                    // only change its weekday.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                    calendar.set(Calendar.HOUR_OF_DAY, alarm.timeHour);
                    calendar.set(Calendar.MINUTE, alarm.timeMinute);
                    calendar.set(Calendar.SECOND, 0);

                    // Current weekday, hour and minute, read from new instances so the adjusted
                    // calendar does not affect them.
                    int dayOfWeekToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    int todayCurrHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    int todayCurrMinute = Calendar.getInstance().get(Calendar.MINUTE);

                    //Sun, Mon, ... Sat
                    for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
                        // Flags are 0-based from Sunday while Calendar weekdays start at 1.
                        if (alarm.getRepeatingDay(i - 1)) {
                            // Checks today and the remaining days of this Sunday-based week in
                            // order, keeping the first selected day still ahead.
                            if (i >= dayOfWeekToday) {

                                // Today is skipped unless the alarm time is later than now; at
                                // 14:20 an alarm at 14:20 or earlier goes on to the next selected
                                // day.
                                if ((i == dayOfWeekToday) && (alarm.timeHour < todayCurrHour)) {
                                    continue;
                                }

                                if ((i == dayOfWeekToday) && (alarm.timeHour == todayCurrHour) && (alarm.timeMinute <= todayCurrMinute)) {
                                    continue;
                                }
                                calendar.set(Calendar.DAY_OF_WEEK, i);
                                calendar = fixCalendar(calendar);
                                setAlarm(context, calendar, pendingIntent);
                                foundDay = true;
                                alarmsMillis.add(calendar.getTimeInMillis());
                                break;
                            }
                        }
                    }

                    //This will handle S.M.T.W.T. selections, by choosing Sun next week.
                    if (!foundDay) {
                        //Sunday, Monday, ... Saturday
                        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
                            // Used when this week has no selected day left: takes the first
                            // selected day up to today and adds a week. On Friday 8:00 with only
                            // Tuesday at 7:00, this gives next Tuesday 7:00. No selected day means
                            // no schedule for that alarm.
                            if (alarm.getRepeatingDay(i - 1) && i <= dayOfWeekToday) {
                                calendar.set(Calendar.DAY_OF_WEEK, i);
                                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                                calendar = fixCalendar(calendar);
                                setAlarm(context, calendar, pendingIntent);
                                foundDay = true;
                                alarmsMillis.add(calendar.getTimeInMillis());
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // When the database returns null, nothing past this point runs, so widget and
            // notification are left as they were.
            return;
        }

        MainLogger.debugLog("AMH", "Alarms Set.  Attempting to update Widgets.", Log.INFO);

        // Explicit update broadcast to every instance of the widget provider; the text goes in the
        // WidgetClockString extra.
        Intent intent = new Intent(context, MyWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int ids[] = AppWidgetManager.getInstance(context).
                getAppWidgetIds
                        (new ComponentName(context, MyWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        Intent notificationCancelIntent = new Intent(context, NotificationCanceller.class);
        SharedPreferences sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        String buttonText = context.getString(R.string.Hide_Next_Alarm);

        // Holds the next alarm time, or the not-set text when nothing was scheduled.
        String notificationText;
        if  (alarmsMillis.size() > 0) {
            long alarmMillis = Collections.min(alarmsMillis);
            SharedPreferences nSharedPreferences = context.getSharedPreferences(MyPREFERENCES,
                    Context.MODE_PRIVATE);
            // Missing flag means the 12-hour format with am/pm.
            boolean is24Hr = nSharedPreferences.getBoolean(MyPREFS_Format24HrKey, false);
            String clockString;
            if (is24Hr) {
                notificationText = DateFormat.format("EEEE MMM dd, yyyy HH:mm", new Date(alarmMillis)).toString();
                clockString = DateFormat.format("EE HH:mm", new Date(alarmMillis)).toString();
            } else {
                notificationText = DateFormat.format("EEEE MMM dd, yyyy h:mm a", new Date(alarmMillis)).toString();
                clockString = DateFormat.format("EE h:mm a", new Date(alarmMillis)).toString();
            }
            notificationCancelIntent.putExtra(NOTI_TYPE, NOTI_NEXT_ALARM);

            intent.putExtra("WidgetClockString", clockString);
            // The widget is updated before the hide check, so it is refreshed even when the
            // notification is not shown.
            context.sendBroadcast(intent);

            // A hidden next-alarm notice clears all the app's notifications and ends the call.
            if (sharedpreferences.getBoolean("DisableNextAlarmNotiKey", false)) {
                deleteNoti(context);
                return;
            }
        } else {
            notificationText = context.getString(R.string.Alarm_not_set);
            notificationCancelIntent.putExtra(NOTI_TYPE, NOTI_ALARM_NOT_SET);
            // With nothing scheduled, the hide button and its cancel type switch to the
            // alarm-not-set notice.
            buttonText = context.getString(R.string.Hide_Alarm_Not_Set);

            intent.putExtra("WidgetClockString", context.getString(R.string.Not_Set));
            context.sendBroadcast(intent);

            // A hidden alarm-not-set notice clears all the app's notifications and ends the call.
            if (sharedpreferences.getBoolean("DisableAlarmNotSetNotiKey", false)) {
                deleteNoti(context);
                return;
            }
        }

        Intent resultIntent = new Intent(context, AlarmListActivity.class);
        // Request code 12345 with FLAG_UPDATE_CURRENT reuses one cancel intent and overwrites its
        // NOTI_TYPE each time.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 12345,
                notificationCancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // This ensures that navigating backward from the Activity leads out of the app to Home page
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the activity's declared parent stack so back navigation leaves the app.
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(NextAlarmID,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotifyMgr = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "notifyNextAlarms";

        // From Android O the notification needs a channel; this one is silent and shows no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.next_alarm);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        // Title and ticker always use the next-alarm label, also when the text says not set;
        // setOnlyAlertOnce stops reposts from alerting again.
        Notification noti = new NotificationCompat.Builder(context.getApplicationContext(),
                channelId)
                .setContentTitle(context.getString(R.string.next_alarm)) // required
                .setContentText(notificationText)  // required
                .setSmallIcon(R.drawable.noti_icon_white_color) // required
                .setContentIntent(resultPendingIntent)
                .setTicker(context.getString(R.string.next_alarm))
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.noti_icon,
                        buttonText,
                        cancelPendingIntent)
                .build();

        mNotifyMgr.notify(NextAlarmID, noti);
    }

    static void deleteNoti(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, then on Android O and later deletes the
        // channel with id notify_001.
        notificationManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel("notify_001");
        }
    }

    private static void setAlarm(Context context, Calendar calendar, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // On Android M and later both calls pass the same PendingIntent; the alarm-clock entry is
        // placed 200 ms after the computed time and reuses the service intent as its show intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wake up device if it's sleeping and allow to change to and from Idle and Doze without interruption by the system
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendingIntent);

            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo
                    (calendar.getTimeInMillis() + 200, pendingIntent);
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo
                    (calendar.getTimeInMillis(), pendingIntent);
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendingIntent);
        }
    }

    public static void cancelAlarms(Context context) {
        List<AlarmModel> alarms = AlarmDBHelper.getInstance(context).getAlarms();
        if (alarms != null) {
            for (AlarmModel alarm : alarms) {
                if (alarm.isEnabled) {
                    // A fresh intent with the same component and request code matches the
                    // scheduled one, so cancel removes it.
                    PendingIntent pendingIntent = createPendingIntent(context, alarm);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                }
            }
        }
    }

    private static PendingIntent createPendingIntent(Context context, AlarmModel alarm) {
        Calendar.getInstance().setFirstDayOfWeek(Calendar.SUNDAY);
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(ID, alarm.id);
        intent.putExtra(NAME, alarm.name);
        intent.putExtra(TIME_HOUR, alarm.timeHour);
        intent.putExtra(TIME_MINUTE, alarm.timeMinute);

        if (alarm.alarmTone != null && alarm.alarmTone.toString().equals("None")) {
            intent.putExtra(TONE, "None");
        }
        if (alarm.alarmTone != null) {
            // Stores the tone as its string form.
            intent.putExtra(TONE, alarm.alarmTone.toString());
        }
        intent.putExtra(BACKGROUND, alarm.alarmBackground);
        intent.putExtra(REPEAT, alarm.repeatWeekly);
        // Scheduled alarms always start with the snooze extra false.
        intent.putExtra(IS_SNOOZE, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The int cast of the alarm id is the request code that keeps each alarm's
            // PendingIntent separate; FLAG_UPDATE_CURRENT replaces its extras, and from Android O
            // the service is started in the foreground.
            return PendingIntent.getForegroundService(context, (int) alarm.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return PendingIntent.getService(context, (int) alarm.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Moves a time by whole weeks toward the range now to seven days ahead, changing and returning
     * the given Calendar. A time 3 hours ago becomes about 6 days 21 hours ahead; one 9 days ahead
     * becomes 2 days ahead.
     */
    public static Calendar fixCalendar(Calendar calIn) {
        if (calIn.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            //Alarm is in the past.
            calIn.add(Calendar.WEEK_OF_YEAR, 1);

        } else if (calIn.getTimeInMillis() > (Calendar.getInstance().getTimeInMillis() + TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS))) {
            //Alarm is more than a week in the future.
            calIn.add(Calendar.WEEK_OF_YEAR, -1);
        }
        // Checks again for a past time so the returned value is not before now after either shift.
        if (calIn.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            calIn.add(Calendar.WEEK_OF_YEAR, 1);
        }
        return calIn;
    }
}
