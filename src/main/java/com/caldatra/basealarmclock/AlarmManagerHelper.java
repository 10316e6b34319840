/*
 * Schedules the next ring of every enabled alarm with AlarmManager, then refreshes the home-screen
 * widget and a next-alarm notification. Any broadcast received runs setAlarms, which cancels
 * existing triggers through cancelAlarms, reads all alarms from AlarmDBHelper, picks for each the
 * nearest selected weekday still ahead, normalises it with fixCalendar and hands it to setAlarm.
 * The earliest scheduled time decides the widget text, and the shared SingletonHelper snooze time
 * takes over the notification when it comes sooner. createPendingIntent builds the same service
 * intent for scheduling and cancelling, so both stay matched by alarm id.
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

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlarmManagerHelper extends BroadcastReceiver {

    /**
     * Extra keys under which createPendingIntent copies the fields of an AlarmModel into the
     * AlarmService intent.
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
     * Every broadcast, whatever its action, rebuilds all schedules; the intent itself is not read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        setAlarms(context);
    }

    /**
     * Preferences file read in setAlarms for the 24-hour flag and the two flags that hide the
     * notification.
     */
    static final String MyPREFERENCES = "MyPrefs";

    static final String MyPREFS_Format24HrKey = "Format24HrKey";
    static final String MyPREFS_CompetitorTimeKey = "CompetitorTimeKey";

    /**
     * Serves both as the notification id, so each post replaces the previous next-alarm
     * notification, and as the request code of its tap intent.
     */
    static final int NextAlarmID = 230948;

    /**
     * Extra key on the NotificationCanceller intent saying which notice the hide button belongs
     * to; it holds one of the two constants below.
     */
    public static final String NOTI_TYPE = "noti_type";
    public static final int NOTI_NEXT_ALARM = 156;
    public static final int NOTI_ALARM_NOT_SET = 198;

    public static void setAlarms(Context context) {
        // Removes the current triggers of enabled alarms before new ones are set.
        cancelAlarms(context);

        List<AlarmModel> alarms = AlarmDBHelper.getInstance(context).getAlarms();

        // Holds the trigger time of each alarm scheduled in this pass; its minimum is the next
        // alarm shown to the user.
        ArrayList<Long> alarmsMillis = new ArrayList<>();

        if (alarms != null) {
            for (AlarmModel alarm : alarms) {
                if (alarm.isEnabled) {
                    boolean foundDay = false;
                    PendingIntent pendingIntent = createPendingIntent(context, alarm);

                    // Starts from today at the alarm's hour and minute with seconds cleared; only
                    // the weekday is changed below.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                    calendar.set(Calendar.HOUR_OF_DAY, alarm.timeHour);
                    calendar.set(Calendar.MINUTE, alarm.timeMinute);
                    calendar.set(Calendar.SECOND, 0);

                    // Taken from fresh instances so the checks compare against the current moment,
                    // not the adjusted calendar.
                    int dayOfWeekToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    int todayCurrHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    int todayCurrMinute = Calendar.getInstance().get(Calendar.MINUTE);

                    //Sun, Mon, ... Sat
                    for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
                        // Repeat flags are indexed from 0 for Sunday, while Calendar.SUNDAY is 1,
                        // hence i - 1.
                        if (alarm.getRepeatingDay(i - 1)) {
                            // First pass looks only at today and later days of the current
                            // Sunday-based week; the first selected day still ahead wins and ends
                            // the loop.
                            if (i >= dayOfWeekToday) {

                                // Today counts only if the alarm time is strictly after now. At
                                // 10:30, a 9:00 alarm fails here, a 10:30 alarm fails the minute
                                // check below, and 10:31 is kept.
                                if ((i == dayOfWeekToday) && (alarm.timeHour < todayCurrHour)) {
                                    continue;
                                }

                                if ((i == dayOfWeekToday) && (alarm.timeHour == todayCurrHour) && (alarm.timeMinute <= todayCurrMinute)) {
                                    continue;
                                }
                                // Setting the weekday moves the date within the same Sunday-based
                                // week, keeping hour and minute.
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
                            // Runs when no selected day is left this week and takes the earliest
                            // selected day up to today, one week on. On Wednesday 10:30 with
                            // Monday and Wednesday at 9:00, the first pass skips both, so this
                            // picks Monday plus a week, next Monday 9:00. An alarm with no day
                            // selected passes neither loop and is never scheduled.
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
        }

        boolean isSnoozing = false;
        // Snooze time is shared static state; it counts only while not yet passed and below
        // Long.MAX_VALUE.
        if (SingletonHelper.snoozeTimeMillis >= System.currentTimeMillis() && SingletonHelper.snoozeTimeMillis < Long.MAX_VALUE) {
            // Snooze takes over when nothing else is scheduled or it falls before the earliest
            // alarm.
            if (alarmsMillis.isEmpty() || SingletonHelper.snoozeTimeMillis < Collections.min(alarmsMillis)) {
                isSnoozing = true;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(SingletonHelper.snoozeTimeMillis);
                int minute = calendar.get(Calendar.MINUTE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
            }
        }

            // Used as notification title, ticker and, from Android O, channel name.
            String nextAlarmLabel;

            if (isSnoozing) {
                nextAlarmLabel = context.getString(R.string.Snooze);
            } else {
                nextAlarmLabel = context.getString(R.string.next_alarm);
            }

            // Explicit update broadcast to the widget provider carrying all of its instance ids;
            // each branch below adds the clock text.
            Intent intent = new Intent(context, MyWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int ids[] = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

            // Target of the notification's hide button; its NOTI_TYPE extra is filled in by the
            // branch taken.
            Intent notificationCancelIntent = new Intent(context, NotificationCanceller.class);
            SharedPreferences sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

            String buttonText = context.getString(R.string.Hide_Next_Alarm);

            String notificationText = "";
            if (alarmsMillis.size() > 0) {
                long alarmMillis = Collections.min(alarmsMillis);

                // The notification shows the snooze time when it comes first; the widget keeps the next alarm.
                long notiMillis = alarmMillis;
                if (isSnoozing) {
                    notiMillis = SingletonHelper.snoozeTimeMillis;
                }
                SharedPreferences nSharedPreferences = context.getSharedPreferences(MyPREFERENCES,
                        Context.MODE_PRIVATE);
                // With the flag unset the 12-hour format with am/pm is used.
                boolean is24Hr = nSharedPreferences.getBoolean(MyPREFS_Format24HrKey, false);
                String clockString;
                if (is24Hr) {
                    notificationText = DateFormat.format("EEEE MMM dd, yyyy HH:mm", new Date(notiMillis)).toString();
                    // The widget gets a short weekday-and-time string, always of the earliest
                    // alarm.
                    clockString = DateFormat.format("EE HH:mm", new Date(alarmMillis)).toString();
                } else {
                    notificationText = DateFormat.format("EEEE MMM dd, yyyy h:mm a", new Date(notiMillis)).toString();
                    clockString = DateFormat.format("EE h:mm a", new Date(alarmMillis)).toString();
                }

                notificationCancelIntent.putExtra(NOTI_TYPE, NOTI_NEXT_ALARM);
                intent.putExtra("WidgetClockString", clockString);
                // The widget is refreshed before the disable check, so it stays current even when
                // the notification is hidden.
                context.sendBroadcast(intent);

                // When the user has hidden this notice, all of the app's notifications are cleared
                // and nothing is posted.
                if (sharedpreferences.getBoolean("DisableNextAlarmNotiKey", false)) {
                    deleteNoti(context);
                    return;
                }
            } else {
                // With no alarm scheduled, a pending snooze still shows its time in the
                // notification, while the widget says not set and the hide button is the
                // alarm-not-set one.
                if (isSnoozing) {
                    SharedPreferences nSharedPreferences = context.getSharedPreferences(MyPREFERENCES,
                            Context.MODE_PRIVATE);
                    boolean is24Hr = nSharedPreferences.getBoolean(MyPREFS_Format24HrKey, false);
                    if (is24Hr) {
                        notificationText = DateFormat.format("EEEE MMM dd, yyyy HH:mm",
                                new Date(SingletonHelper.snoozeTimeMillis)).toString();
                    } else {
                        notificationText = DateFormat.format("EEEE MMM dd, yyyy h:mm a",
                                new Date(SingletonHelper.snoozeTimeMillis)).toString();
                    }
                } else {
                    notificationText = context.getString(R.string.Alarm_not_set);
                }
                notificationCancelIntent.putExtra(NOTI_TYPE, NOTI_ALARM_NOT_SET);
                buttonText = context.getString(R.string.Hide_Alarm_Not_Set);

                intent.putExtra("WidgetClockString", context.getString(R.string.Not_Set));
                context.sendBroadcast(intent);

                if (sharedpreferences.getBoolean("DisableAlarmNotSetNotiKey", false)) {
                    deleteNoti(context);
                    return;
                }
            }

            Intent resultIntent = new Intent(context, AlarmListActivity.class);
            // A fixed request code with FLAG_UPDATE_CURRENT keeps a single cancel intent whose
            // NOTI_TYPE extra is overwritten on each call.
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 12345,
                    notificationCancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // This ensures that navigating backward from the Activity leads out of the app to Home page
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // Builds the activity's parent stack so back from AlarmListActivity leaves the
                // app.
                stackBuilder.addNextIntentWithParentStack(resultIntent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(NextAlarmID,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager mNotifyMgr = (NotificationManager) context.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                String channelId = "notifyNextAlarms";
                // Channel is silent and badge-free; registering the same id again is allowed and
                // carries the current label as its name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelName = nextAlarmLabel;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setSound(null, null);
                    notificationChannel.setShowBadge(false);
                    mNotifyMgr.createNotificationChannel(notificationChannel);
                }

                // setOnlyAlertOnce keeps reposts of the same id from alerting again.
                Notification noti = new NotificationCompat.Builder(context.getApplicationContext(),
                        channelId)
                        .setContentTitle(nextAlarmLabel) // required
                        .setContentText(notificationText)  // required
                        .setSmallIcon(R.drawable.noti_icon_white_color) // required
                        .setColor(0xFFBB0000)
                        .setContentIntent(resultPendingIntent)
                        .setTicker(nextAlarmLabel)
                        .setOnlyAlertOnce(true)
                        .addAction(R.drawable.noti_icon,
                                buttonText,
                                cancelPendingIntent)
                        .build();

                // Posting under the fixed id replaces any earlier next-alarm notification.
                mNotifyMgr.notify(NextAlarmID, noti);
            }
    }

    static void deleteNoti(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not only the next-alarm one.
        notificationManager.cancelAll();
    }

    private static void setAlarm(Context context, Calendar calendar, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From Android M both calls use the same PendingIntent; the alarm-clock entry is set 200
        // ms after the computed time and also uses the service intent as its show intent.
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
                    // Rebuilds the intent with the same component and request code, which is what
                    // lets AlarmManager match and cancel the earlier one.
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
            // The tone is stored as its string form.
            intent.putExtra(TONE, alarm.alarmTone.toString());
        }
        intent.putExtra(BACKGROUND, alarm.alarmBackground);
        intent.putExtra(REPEAT, alarm.repeatWeekly);
        // Scheduled rings are never marked as snoozes.
        intent.putExtra(IS_SNOOZE, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Request code is the alarm id cast to int, so each alarm keeps its own PendingIntent
            // and FLAG_UPDATE_CURRENT refreshes its extras; from Android O the service is started
            // as a foreground service.
            return PendingIntent.getForegroundService(context, (int) alarm.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return PendingIntent.getService(context, (int) alarm.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shifts a candidate time by whole weeks toward the range now to seven days ahead, changing
     * and returning the same Calendar. A time 8 days ahead moves back to 1 day ahead; one 2 hours
     * ago moves to about 6 days 22 hours ahead.
     */
    public static Calendar fixCalendar(Calendar calIn) {
        if (calIn.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            //Alarm is in the past.
            calIn.add(Calendar.WEEK_OF_YEAR, 1);

        } else if (calIn.getTimeInMillis() > (Calendar.getInstance().getTimeInMillis() + TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS))) {
            //Alarm is more than a week in the future.
            calIn.add(Calendar.WEEK_OF_YEAR, -1);
        }
        // Repeats the past check so neither adjustment leaves the time before now.
        if (calIn.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            calIn.add(Calendar.WEEK_OF_YEAR, 1);
        }
        return calIn;
    }
}
