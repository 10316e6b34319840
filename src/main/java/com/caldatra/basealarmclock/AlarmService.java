/*
 * Runs when an alarm fires. onStartCommand first compares the intent's target time with the stored
 * alarm's hour and minute, and reports a mismatch. It then opens the alarm screen, saves the
 * current alarm-stream volume and raises that stream to its maximum, queues the next alarm, and
 * shows a foreground notification that reopens the alarm screen. Finally it registers for a local
 * "Alarm_Dismissed_Event" broadcast; the receiver ends the service and schedules alarms again.
 * Fade rate, saved volume and the 24-hour flag live in the "MyPrefs" preferences file, which
 * DeepLinkActivity also opens. Playback player and timing handlers come from SingletonHelper.
 */
package com.caldatra.basealarmclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

public class AlarmService extends Service {

    final String MyPREFERENCES = "MyPrefs";
    /**
     * Holds the alarm-stream level from before the alarm; it is written before the stream is set
     * to maximum, so it never holds the raised level.
     */
    final String MyPREFS_OldVolume = "OldVolumeKey";
    final String MyPREFS_Format24HrKey = "Format24HrKey";
    /**
     * An int fade rate with a default of 5; onStartCommand squares it and divides by 25 to get the
     * volume delta.
     */
    final String MyPREFS_VolumeFadeRate = "VolumeFadeRateKey";

    /**
     * Serves as both the notification id and the PendingIntent request code. notify and
     * startForeground therefore address one notification, and a later alarm replaces it instead of
     * adding another.
     */
    public final static int foregroundID = 230948;
    SingletonHelper sHelper = SingletonHelper.getInstance();
    private boolean log = logInstantiation();
    public static String TAG = "AlarmService";
    /**
     * Channel id for the alarm notification; on API 26 and up the channel is created with its
     * sound turned off.
     */
    static final String notify001 = "notify_001";

    /**
     * Registered at the end of each handled start for the local "Alarm_Dismissed_Event" broadcast.
     * On dismissal it stops the service, removes the foreground notification and reschedules
     * alarms.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering removes every registration of this receiver, so a later dismissal
            // broadcast does not reach a service that is already stopping.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver); //Unregister first!
            stopSelf();
            stopForeground(true);
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT){
                //nothing for now.
            }
            // Rescheduling after dismissal queues the next alarm from the current database state.
            AlarmManagerHelper.setAlarms(context);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MainLogger.debugLog(AlarmService.class.getSimpleName() + ".onCreate", "Created!", Log.INFO);
    }

    /**
     * Handles each alarm or snooze start. A null intent only logs a warning. The return value is
     * whatever Service's default onStartCommand gives.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId){
        // Created before the try block because both the mismatch report and the failure report in
        // the catch send through it.
        HelperFunctions aHelp = new HelperFunctions(getApplicationContext());

        if (intent!=null) {
            try{
                AlarmModel alarmModel = null;
                long alarmId=-2, actualAlarmTime=0; // -2 marks a missing id.
                boolean isSnooze = true;
                AlarmDBHelper aDBHelp = AlarmDBHelper.getInstance(getApplicationContext());
                alarmId = intent.getLongExtra("id",-2);
                // The target time is 0 when the extra is missing, and the check below then does
                // not run.
                actualAlarmTime = intent.getLongExtra("android.intent.extra.ALARM_TARGET_TIME",0);
                isSnooze = intent.getBooleanExtra("isSnooze", true);
                //Check if Alarm was actually supposed to have triggered, to catch false alarms.
                if (alarmId>0 && actualAlarmTime>0 && !isSnooze) {
                    //added isSnooze check so I can tell if alarm was truly coming from the icon or not.
                    Calendar alarmCal = Calendar.getInstance();
                    alarmCal.setTimeInMillis(actualAlarmTime);
                    // Target times from 00:00 through 00:10 skip the check. For example, 00:05 has
                    // hour 0 and minute 5, so both tests fail; 00:11 passes on the minute test.
                    if (alarmCal.get(Calendar.HOUR_OF_DAY)>0 || alarmCal.get(Calendar.MINUTE)>10) { //Need to play nice with "once" alarms.  If triggered too close to 12am, allow it.
                        // If the lookup or any field read throws, the catch below reports the
                        // failure and the alarm still goes ahead.
                        alarmModel = aDBHelp.getAlarm(alarmId);
                        Calendar modelCal = Calendar.getInstance();
                        modelCal.set(Calendar.HOUR_OF_DAY, alarmModel.timeHour);
                        modelCal.set(Calendar.MINUTE, alarmModel.timeMinute);
                        modelCal.set(Calendar.SECOND, 0);
                        // The model calendar keeps today's date with the alarm's hour and minute,
                        // and is compared with the target time.
                        long errorMS = alarmCal.getTimeInMillis() - modelCal.getTimeInMillis();
                        MainLogger.debugLog(AlarmService.class.getSimpleName() + ".onStartCommand", "Model: " + modelCal.getTime().toString() + ", Now: " + alarmCal.getTime().toString() + " Error (ms): " + errorMS, Log.INFO);
                        // Example: target 07:00 today and model 07:40 give errorMS = -2,400,000,
                        // which is beyond 1,800,000 ms, so a phantom alarm is reported. Because
                        // the model calendar keeps today's date, a target on another weekday is
                        // reported whatever its time.
                        if (modelCal.get(Calendar.DAY_OF_WEEK) != alarmCal.get(Calendar.DAY_OF_WEEK) || Math.abs(errorMS) > (30*60*1000)) { //if alarm was off by more than 30 minutes, or completely the wrong day.
                            // Only reports, with a dump of the alarm table; nothing here stops the
                            // alarm from ringing.
                            aHelp.sendHit("AlarmService", "Phantom Alarm Observed.", startId + ", " + aDBHelp.getTableAsString(), "AlarmService.onStartCommand", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                        }
                    }
                }
            } catch (Exception e) {
                aHelp.sendHit("AlarmService", "Phantom Alarm Detection Failed!", e.getMessage(), "AlarmService.onStartCommand", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
            }

            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP and
            // BROUGHT_TO_FRONT bring an existing alarm screen forward instead of stacking a new
            // one.
            Intent newIntent = sHelper.getAlarmScreen(getBaseContext());
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// Service isn't usually associated with an activity. We must create...
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // Copies every incoming extra, so the alarm screen receives the same id, name, time
            // and isSnooze values this service reads.
            newIntent.putExtras(intent);

            //Volume will not change if snooze is loaded.
            boolean isSnooze = intent.getBooleanExtra("isSnooze", false);
            // This read defaults to false, while the mismatch check above reads the same extra
            // with a default of true.
            MainLogger.debugLog(AlarmService.class.getSimpleName() + ".onStartCommand", "Snooze: " + isSnooze, Log.INFO);

            // The fade delta is set when nothing is playing or when this start is a snooze.
            // Otherwise the sound that is already playing is stopped and reset before the screen
            // restarts.
            if (!sHelper.getMediaPlayerAlarmScreen().isPlaying() || isSnooze) {
                //set volume delta only when alarm case.
                SharedPreferences sPref = this.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                // Example: rate 5 gives 5*5/25 = 1.0, rate 10 gives 4.0 and rate 1 gives 0.04, so
                // the delta grows with the square of the setting.
                double xDelta = 1.0*sPref.getInt(MyPREFS_VolumeFadeRate, 5);
                sHelper.setDeltaVolume(xDelta*xDelta/25.0);
            } else {
                //No external Media will play if it already is.
                sHelper.getMediaPlayerAlarmScreen().stop();
                sHelper.getMediaPlayerAlarmScreen().reset();
            }

            //Removing Callbacks. Avoids double setting brightness/volume on snooze
            SingletonHelper.getHandlerBrightness().removeCallbacksAndMessages(null);
            // Clearing all four handlers' queues before the screen starts drops brightness,
            // wake-lock, snooze and volume tasks left over from an earlier alarm.
            SingletonHelper.getHandlerReleaseWakeLock().removeCallbacksAndMessages(null);
            SingletonHelper.getHandlerSnooze().removeCallbacksAndMessages(null);
            SingletonHelper.getHandlerVolume().removeCallbacksAndMessages(null);

            //Start activity.
            getApplication().startActivity(newIntent);
            //----------------

            //----------------
            //Save the old alarm volume, then set the alarm stream to max.
            AudioManager amLocal = (AudioManager)this.getSystemService(Service.AUDIO_SERVICE);
            // Read before the stream is raised, so the preference keeps the level from before the
            // alarm.
            int oldVolume = amLocal.getStreamVolume(AudioManager.STREAM_ALARM);
            SharedPreferences sPref = this.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor pEdit = sPref.edit();
            pEdit.putInt(MyPREFS_OldVolume , oldVolume);
            // commit writes synchronously, so the saved level is stored before the volume changes.
            pEdit.commit();
            // Flag 0 changes the level without showing the system volume panel or playing a
            // feedback sound.
            amLocal.setStreamVolume(AudioManager.STREAM_ALARM, amLocal.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            //----------------

            //Queue Next Alarm
            AlarmManagerHelper.setAlarms(this);

            //----------------
            //The rest is basically Notification Creating Code

            //Needed for Click to open alarm screen.
            Intent notifyIntent = sHelper.getAlarmScreen(getBaseContext());
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// Service isn't usually associated with an activity. We must create...
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            notifyIntent.putExtras(intent);

            // Adds any parent activities declared for the alarm screen beneath it, so pressing
            // back after opening it from the notification leads into the app.
            TaskStackBuilder stackBuilder= TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(notifyIntent);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this
            // alarm's, because the request code is always the same.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(foregroundID, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Creating a channel with an id that already exists does not duplicate it, so this
                // can run on every start.
                NotificationChannel notificationChannel = new NotificationChannel(notify001, getString(R.string.Wake), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            //let's make the text 12:00 AM/PM EventName
            boolean use24Format = sPref.getBoolean(MyPREFS_Format24HrKey, false);

            // The hour defaults to 12 when the extra is missing. In 12-hour mode, hour 13 with
            // minute 5 gives "1:05 PM " followed by the name; hour 0 gives "12" and "AM".
            int hour = intent.getIntExtra("timeHour",12);
            String amPM = getAmPmDisplay(hour, use24Format);
            hour = getHourDisplay(hour, use24Format);
            String content = hour + ":" + (intent.getIntExtra("timeMinute",0) < 10 ? "0" : "")+intent.getIntExtra("timeMinute",0) + " " + amPM + " " + intent.getStringExtra("name");

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), notify001)
                    .setContentTitle(getString(R.string.Wake))
                    .setContentText(content)
                    .setSmallIcon(R.drawable.noti_icon_white_color)
                    .setColor(0xffbb0000)  //This will only apply to the small Icon. Large Icon will Render normally.
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.noti_icon))
                    .setContentIntent(pendingIntent)
                    .setTicker(getString(R.string.Wake))
                    .setOnlyAlertOnce(true)
                    .build();
            notificationManager.notify(foregroundID, notification);
            // Uses the same id and notification as notify above, so one entry is shown and the
            // service becomes a foreground service tied to it.
            startForeground(foregroundID, notification);

            //Launch another receiver to listen for dismissal from alarm screen
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mMessageReceiver, new IntentFilter("Alarm_Dismissed_Event"));

            MainLogger.debugLog(AlarmService.class.getSimpleName()+".onCreate", "Notification created!", Log.INFO);
        } else {
            MainLogger.debugLog(AlarmService.class.getSimpleName() + ".onStartCommand", "CAUGHT NULL INTENT!", Log.WARN);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns an empty suffix in 24-hour mode; otherwise "PM" for hours 12 to 23 and "AM" for 0 to
     * 11.
     */
    private String getAmPmDisplay(int hour, boolean use24Format) {
        String amPm = "AM";

        if (use24Format)
            amPm = "";
        else {
            if (hour >= 12)
                amPm = "PM";
        }

        return amPm;
    }

    /**
     * In 12-hour mode, maps 13 to 23 onto 1 to 11 and maps 0 to 12, leaving 1 to 12 unchanged; in
     * 24-hour mode the hour is returned as is.
     */
    private int getHourDisplay(int hourOfDay, boolean use24Format) {
        int hour;
        if (use24Format)
            hour = hourOfDay;
        else {
            if (hourOfDay >= 13)
                hour = hourOfDay-12;
            else
                hour = hourOfDay;
            if (hour == 0)
                hour = 12;
        }
        return hour;
    }

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    private boolean logInstantiation(){
        return true;
    }
}
