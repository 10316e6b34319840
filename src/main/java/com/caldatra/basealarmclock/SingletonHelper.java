/*
 * Keeps process-wide state for the alarm clock: one lazily created instance plus static fields
 * caching media players, activity intents, dialog fragments, handlers, the default alarm model,
 * alarm-screen volume and brightness, and a toast schedule. Most getters build their object on the
 * first call and return that same object afterwards, so arguments passed on later calls are
 * ignored; the alert dialog builders, the general alert dialog and an already added delete-alarm
 * fragment are replaced instead. Nearly all fields are static, so this state outlives any activity
 * and lasts as long as the process. Toast27 spaces toasts on newer API levels by tracking when the
 * last scheduled one ends.
 */
package com.caldatra.basealarmclock;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

public class SingletonHelper {

    private static SingletonHelper sInstance = null;
    /**
     * Created by the first get or update call and never cleared in this class, so one task object
     * serves every later caller.
     */
    private DownloadDirectoryAsyncTask downloadDirectoryAsyncTask = null;
    private AlertDialog.Builder alertDialogBuilderGeneral;
    private AlertDialog alertDialogGeneral;
    /**
     * Two separate players, one for the details screen and one for the alarm screen, each created
     * on first request and then reused.
     */
    private static MediaPlayer mPlayerDetailsScreen;
    private static MediaPlayer mPlayerAlarmScreen;
    private static Intent detailsActivity;
    private static Intent alarmScreen;
    /**
     * Cached default alarm; null means the next getAlarmModel call builds a fresh one with default
     * settings.
     */
    private static AlarmModel alarmModel;
    private static AlertDialog.Builder alertDialogBuilderDeleteAlarm;
    private static DialogFragmentDeleteAlarm dialogFragmentDeleteAlarm;
    private static DownloadDirectoryContents downloadDirectoryContents;
    private static DialogFragmentStreaming dialogFragmentStreaming;
    private static DialogFragmentBackgroundDrawablesFiles dialogFragmentBackgroundDrawablesFiles;
    private static DialogFragmentBirdSongs dialogFragmentBirdSongs;
    private static DialogFragmentOtherMedia dialogFragmentOtherMedia;
    private static DialogFragmentOtherLanguage dialogFragmentOtherLanguage;
    private static DialogFragmentEnglishDeviceOrOther dialogFragmentEnglishDeviceOrOther;
    private static DialogFragmentMainBirdsOrOther dialogFragmentMainBirdsOrOther;
    private static DialogFragmentWarning dialogFragmentWarning;
    /**
     * These three stay null until their getters run, and the getters then store defaults of 1.0,
     * 0.0 and 0.09.
     */
    private static Double alarmScreenDeltaVolume;
    private static Double alarmScreeniVolume;
    private static Double alarmScreenBrightness;
    /**
     * Each handler is created on first request and then shared, so work posted through it by one
     * caller can be removed or delayed by another holding the same handler.
     */
    private static Handler handlerVolume;
    private static Handler handlerBrightness;
    private static Handler handlerSnooze;
    private static Handler handlerWakeLock;
    private static Handler handlerVibrate;
    private static Handler loadHandler;
    private static Handler handlerToast;
    private static Handler loadHandlerLandscape;
    private static float[] hsvArray;
    private static int loadProgress;
    private static int loadCount;
    /**
     * Primitive flag that defaults to false; getInstallStartedState boxes it into a Boolean.
     */
    private static boolean installStarted;
    private static String warningMessage = "Warning!";
    /**
     * Moment in epoch millis when the last toast queued by Toast27 should have finished; it starts
     * at class-load time, so after an idle spell max(now, this) is just now.
     */
    private static long toastTimeDone = System.currentTimeMillis();
    /**
     * Package-private and starting at Long.MAX_VALUE, which is later than any real clock time in
     * millis.
     */
    static long snoozeTimeMillis = Long.MAX_VALUE;
    private static Intent snoozeIntent;
    private static PendingIntent snoozePendingIntent;
    /**
     * Instance field, while vibrate below is static; since only one instance exists both behave as
     * shared state.
     */
    private Vibrator vibrator;
    private static boolean vibrate;
    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private SingletonHelper()
    {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    static SingletonHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SingletonHelper();
        }
        return sInstance;
    }
  public String getWarningMessage()
  {
      return warningMessage;
  }

    public void setWarningMessage(String message)
    {
        warningMessage = message;
    }

    public  Boolean getInstallStartedState()
    {
        return installStarted;
    }

    public  void setInstallStartedState(boolean state)
    {
        installStarted= state;
    }

    /**
     * Only the arguments of the first call are used to build the task; later calls return it
     * unchanged, so use updateDownloadDirectoryAsyncTask to change its inputs.
     */
    public DownloadDirectoryAsyncTask getDownloadDirectoryAsyncTask(Context mContext, String userID, File moviesFile, String folderName, File userDir, String url, String folderPath) {
        if (downloadDirectoryAsyncTask == null) {
            downloadDirectoryAsyncTask = new DownloadDirectoryAsyncTask(mContext, userID, moviesFile, folderName, userDir, url, folderPath);
        }
        return downloadDirectoryAsyncTask;
    }

    /**
     * Unlike the getter, an existing task receives the new arguments through updateFields instead
     * of being kept as it was.
     */
    public DownloadDirectoryAsyncTask updateDownloadDirectoryAsyncTask(Context mContext, String userID, File moviesFile, String folderName, File userDir, String url, String folderPath) {
        if (downloadDirectoryAsyncTask == null) {
            downloadDirectoryAsyncTask = new DownloadDirectoryAsyncTask(mContext, userID, moviesFile, folderName, userDir, url, folderPath);
        }
        else
        {
            downloadDirectoryAsyncTask.updateFields(mContext, userID, moviesFile, folderName, userDir, url, folderPath);
        }
        return downloadDirectoryAsyncTask;
    }

    public MediaPlayer getMediaPlayerDetailsScreen() {
        if (mPlayerDetailsScreen == null) {
            mPlayerDetailsScreen = new MediaPlayer();
        }
        return mPlayerDetailsScreen;
    }
    public MediaPlayer getMediaPlayerAlarmScreen() {
        if (mPlayerAlarmScreen == null) {
            mPlayerAlarmScreen = new MediaPlayer();
        }
        return mPlayerAlarmScreen;
    }

    /**
     * The Intent is built with the context of the first call and the same object is returned
     * afterwards, so extras one caller puts on it are still present for the next.
     */
    public Intent getDetailsActivity(Context context) {
        if (detailsActivity == null) {
            detailsActivity = new Intent(context, AlarmDetailsActivity.class);
        }
        return detailsActivity;
    }

    public Intent getAlarmScreen(Context context)
    {
        if (alarmScreen == null) {
            alarmScreen= new Intent(context, AlarmScreen.class);
        }
        return alarmScreen;
    }

    /**
     * Reports true until getAlarmScreen has been called once.
     */
    public boolean isAlarmScreenNull()
    {
        if (alarmScreen == null) {
            return true;
        }
        else return false;
    }

    /**
     * Builds the default alarm only when none is cached; a model stored through setAlarmModel is
     * returned as is, without any defaults applied.
     */
    public static AlarmModel getAlarmModel(Context context)
    {

        if (alarmModel == null) {
            alarmModel= new AlarmModel();
            Calendar calendarTest = Calendar.getInstance();
            HelperFunctions myHF = new HelperFunctions(context);

            int userID = myHF.getUserID()[0];
            // Splits users into four groups by remainder, for example ID 5 gives 1 and keeps the
            // current time, while ID 7 gives 3 and moves the time 70 seconds ahead; a negative ID
            // gives a negative remainder and also keeps the current time.
            int userGroup = userID % 4;
            boolean keepsCurrentTime = (userGroup < 2);
            // Some users get a first alarm roughly a minute from now
            if (!keepsCurrentTime) {
                calendarTest.setTimeInMillis(System.currentTimeMillis()+70000);
            }
            alarmModel.timeHour = calendarTest.get(Calendar.HOUR_OF_DAY);
            alarmModel.timeMinute = calendarTest.get(Calendar.MINUTE);
            alarmModel.repeatWeekly = true;
            // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so subtracting one gives
            // indices 0 to 6 and all seven days repeat.
            alarmModel.setRepeatingDay(Calendar.SUNDAY-1, true);
            alarmModel.setRepeatingDay(Calendar.MONDAY-1, true);
            alarmModel.setRepeatingDay(Calendar.TUESDAY-1, true);
            alarmModel.setRepeatingDay(Calendar.WEDNESDAY-1, true);
            alarmModel.setRepeatingDay(Calendar.THURSDAY-1, true);
            alarmModel.setRepeatingDay(Calendar.FRIDAY-1, true);
            alarmModel.setRepeatingDay(Calendar.SATURDAY-1, true);
            alarmModel.alarmBackground = "None";
            alarmModel.alarmTitle = null;
            alarmModel.isEnabled = true;
            File myTone1 = null;
            try {
                // getExternalFilesDir can return null when external storage is unavailable;
                // toString then throws, and the catch below falls back to an asset path.
                myTone1 = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString()+"//"+context.getString(R.string.local_folder_name)+"//"+context.getString(R.string.default_song_1));
            }
            catch(NullPointerException e)
            {
                myTone1 = new File("file:///android_asset/sounds/"+context.getString(R.string.default_song_1));
            }
            if (myTone1.exists()) {
                alarmModel.alarmTone = Uri.fromFile(myTone1);
            }
            else
            {
                SharedPreferences myPrefs;
                myPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor;
                editor = myPrefs.edit();
                // Seeds the counter at 5 the first time it is missing, so the warning can be shown
                // at most five times across all default-model builds.
                if (!myPrefs.contains("MissingFileAsksLeft"))
                {
                    editor.putInt("MissingFileAsksLeft",5);
                    editor.commit();
                }
                int counter = myPrefs.getInt("MissingFileAsksLeft", 5);
                boolean installationComplete = myPrefs.getBoolean("installationComplete",false);
                // Warns only after installation has been marked complete and while asks remain.
                if (counter >0 && installationComplete == true) {
                    String plural = "";
                    // With a counter of 3 the suffix is "s"; with a counter of 1 it stays empty.
                    if (counter>1)
                    {
                        plural = "s";
                    }
                    SingletonHelper.Toast27(context, context.getString(R.string.Warning_Default_Alarm_Tone_1_is_missing) + " " + String.valueOf(counter) + " " + context.getString(R.string.more_time) + plural + ".", Toast.LENGTH_LONG);
                    SingletonHelper.Toast27(context, context.getString(R.string.Warning_Default_Alarm_Tone_1_is_missing)+ " " + String.valueOf(counter) + " " + context.getString(R.string.more_time) + plural + ".", Toast.LENGTH_LONG);
                    SingletonHelper.Toast27(context, context.getString(R.string.Warning_Default_Alarm_Tone_1_is_missing)+ " " + String.valueOf(counter) + " " + context.getString(R.string.more_time) + plural + ".", Toast.LENGTH_LONG);
                    SingletonHelper.Toast27(context, context.getString(R.string.Warning_Default_Alarm_Tone_1_is_missing)+ " " + String.valueOf(counter) + " " + context.getString(R.string.more_time) + plural + ".", Toast.LENGTH_LONG);
                    SingletonHelper.Toast27(context, context.getString(R.string.Warning_Default_Alarm_Tone_1_is_missing)+ " " + String.valueOf(counter) + " " + context.getString(R.string.more_time) + plural + ".", Toast.LENGTH_LONG);
                    // Each warning uses up one ask, so after five warnings the counter reaches 0
                    // and the condition above stops them.
                    editor.putInt("MissingFileAsksLeft", counter - 1);
                    editor.commit();
                }

                myTone1 = new File("file:///android_asset/sounds/" + context.getString(R.string.default_song_1));
                alarmModel.alarmTone = Uri.fromFile(myTone1);

            }
            // Whatever tone was chosen above, the default model ends up with the random daily song
            // and random daily background settings.
            alarmModel.alarmTone = Uri.parse("Random Daily Song");
            alarmModel.alarmTitle = context.getString(R.string.Random_Daily_Song);
            alarmModel.alarmBackground = "Random Daily Background";
        }
        return alarmModel;
    }

    /**
     * Clearing the cache makes the next getAlarmModel call rebuild the defaults, including the
     * missing-tone check.
     */
    public static void deleteAlarmModel()
    {
        alarmModel = null;

    }

    /**
     * Replaces the cached model with the caller's object, which later getAlarmModel calls return
     * directly.
     */
    public static void setAlarmModel(AlarmModel alarmModelLocal)
        {
            alarmModel = null;
            alarmModel = alarmModelLocal;
        }

    /**
     * Each of these dialog-fragment getters creates its fragment once and returns that same
     * fragment afterwards.
     */
    public static DialogFragmentMainBirdsOrOther getDFMainSound () {
        if (dialogFragmentMainBirdsOrOther == null) {
            dialogFragmentMainBirdsOrOther = new DialogFragmentMainBirdsOrOther();
        }
        return dialogFragmentMainBirdsOrOther;
    }

    public static DialogFragmentWarning getDFWarning () {
        if (dialogFragmentWarning == null) {
            dialogFragmentWarning = new DialogFragmentWarning();
        }
        return dialogFragmentWarning;
    }

    public static DialogFragmentEnglishDeviceOrOther getDFEnglishDeviceOrOther () {
        if (dialogFragmentEnglishDeviceOrOther == null) {
            dialogFragmentEnglishDeviceOrOther = new DialogFragmentEnglishDeviceOrOther();
        }
        return dialogFragmentEnglishDeviceOrOther;
    }

    public static DialogFragmentOtherMedia getDFOther () {
        if (dialogFragmentOtherMedia == null) {
            dialogFragmentOtherMedia = new DialogFragmentOtherMedia();
        }
        return dialogFragmentOtherMedia;
    }
    public static DialogFragmentOtherLanguage getDFOtherLanguage () {
        if (dialogFragmentOtherLanguage == null) {
            dialogFragmentOtherLanguage = new DialogFragmentOtherLanguage();
        }
        return dialogFragmentOtherLanguage;
    }
    public static DialogFragmentBirdSongs getDFBirdSongs () {
        if (dialogFragmentBirdSongs == null) {
            dialogFragmentBirdSongs = new DialogFragmentBirdSongs();
        }
        return dialogFragmentBirdSongs;
    }
    public static DialogFragmentStreaming getDFStreaming () {
        if (dialogFragmentStreaming == null) {
            dialogFragmentStreaming = new DialogFragmentStreaming();
        }
        return dialogFragmentStreaming;
    }
    public static DialogFragmentBackgroundDrawablesFiles getDFBackGroundDrawables () {
        if (dialogFragmentBackgroundDrawablesFiles == null) {
            dialogFragmentBackgroundDrawablesFiles = new DialogFragmentBackgroundDrawablesFiles();
        }
        return dialogFragmentBackgroundDrawablesFiles;
    }
    /**
     * A cached fragment that is still added is dismissed and replaced by a new one; otherwise the
     * cached fragment is reused.
     */
    public static DialogFragmentDeleteAlarm getDialogFragmentDeleteAlarm()
    {
        if (dialogFragmentDeleteAlarm == null) {
            dialogFragmentDeleteAlarm = new DialogFragmentDeleteAlarm();
        }
        else
        {
            if (dialogFragmentDeleteAlarm.isAdded()) {
                dialogFragmentDeleteAlarm.dismiss();
                dialogFragmentDeleteAlarm= new DialogFragmentDeleteAlarm();
            }
        }
        return dialogFragmentDeleteAlarm;
    }

    /**
     * The context and URL of the first call are kept; later arguments are ignored.
     */
    public static DownloadDirectoryContents getDownloadDirectoryContents(Context myContext, String myUrl) {
        if (downloadDirectoryContents == null)
        {
            downloadDirectoryContents = new DownloadDirectoryContents(myContext, myUrl);
        }
        return downloadDirectoryContents;
    }

    /**
     * Both branches build a new builder for the given context, so each call returns a fresh
     * builder and the previous one is dropped.
     */
    public AlertDialog.Builder getAlertDialogBuilderDeleteAlarm (Context context)
    {
        if (alertDialogBuilderDeleteAlarm==null) {
            alertDialogBuilderDeleteAlarm = new AlertDialog.Builder(context);
        }
        else
        {
            alertDialogBuilderDeleteAlarm = null;
            alertDialogBuilderDeleteAlarm = new AlertDialog.Builder(context);
        }
        return alertDialogBuilderDeleteAlarm;
    }

    /**
     * Like the delete-alarm builder, this always returns a new builder bound to the caller's
     * context.
     */
    public AlertDialog.Builder getAlertDialogBuilderGeneral (Context context)
    {
        if (alertDialogBuilderGeneral ==null) {
            alertDialogBuilderGeneral = new AlertDialog.Builder(context);
        }
        else
        {
            alertDialogBuilderGeneral = null;
            alertDialogBuilderGeneral = new AlertDialog.Builder(context);
        }
        return alertDialogBuilderGeneral;
    }
    /**
     * Dismisses any dialog created by an earlier call, ignoring errors from that dismiss, then
     * creates a new dialog from the given builder, so at most one general dialog is tracked.
     */
    public AlertDialog getAlertDialogGeneral (AlertDialog.Builder alertDialogBuilder)
    {
        if (alertDialogGeneral ==null) {
            alertDialogGeneral = alertDialogBuilder.create();
        }
        else
        {
            try {
                alertDialogGeneral.dismiss();
            }
            catch (Exception e)
            {
            }
            alertDialogGeneral = null;
            alertDialogGeneral = alertDialogBuilder.create();
        }
        return alertDialogGeneral;
    }

    /**
     * Returns 0.0 until a value has been set.
     */
    public  Double getiVolume()
    {
        if (alarmScreeniVolume==null)
          {
              alarmScreeniVolume = 0.0;
          }
        return alarmScreeniVolume;
    }
    /**
     * Returns 1.0 until a value has been set.
     */
    public  Double getDeltaVolume()
    {
        if (alarmScreenDeltaVolume==null)
        {
            alarmScreenDeltaVolume= 1.0;
        }
        return alarmScreenDeltaVolume;
    }

    public  Double getBrightness()
    {
        if (alarmScreenBrightness==null)
        {
            //Set brightness quite low.
            alarmScreenBrightness = 0.09;
        }
        return alarmScreenBrightness;
    }
    public  void setiVolume(Double volume)
    {
        alarmScreeniVolume = volume;
    }

    public  void setDeltaVolume(Double delta)
    {
        alarmScreenDeltaVolume = delta;
    }

    public  static void setBrightness(Double brightness)
    {
        alarmScreenBrightness = brightness;
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the calling thread, so the first
     * call of each handler getter decides which thread runs its posted work.
     */
    public  static Handler getHandlerVolume(){
        if(handlerVolume==null)
        {handlerVolume = new Handler();}
        return handlerVolume; }

    public  static Handler getHandlerBrightness(){
        if(handlerBrightness==null)
        {handlerBrightness = new Handler();}
        return handlerBrightness; }

    public  static Handler getHandlerSnooze(){
        if(handlerSnooze==null)
        {handlerSnooze = new Handler();}
        return handlerSnooze; }

    public  static Handler getHandlerReleaseWakeLock() {
        if (handlerWakeLock == null)
        {
            handlerWakeLock = new Handler();
        }
        return handlerWakeLock;
    }

    public  static Handler getHandlerVibrate() {
        if (handlerVibrate== null)
        {
            handlerVibrate= new Handler();
        }
        return handlerVibrate;
    }

    /**
     * Every call resets the shared array in place, so a caller still holding the array, including
     * one passed to setHsvArray, sees it reset to hue 225, saturation 1, value 0.
     */
    public static float[] getHsvArray()
    {
        if (hsvArray==null)
        {
            hsvArray=new float[3];
        }
       //start at blue
        hsvArray[0]=225;
        hsvArray[1]= 1;
        hsvArray[2]= 0;
        return hsvArray;
    }
    /**
     * Stores the caller's array itself, so later getHsvArray calls write into it.
     */
    public static void setHsvArray (float[] inputHsvArray)
    {
        hsvArray = inputHsvArray;
    }

    /**
     * Plain static counters that start at 0 and are shared by whoever sets and reads them.
     */
    public static void setLoadProgress (int load)
    {
        loadProgress = load;
    }
    public static int getLoadProgress ()
    {
        return loadProgress;
    }

    public static void setLoadCount (int load)
    {
        loadCount = load;
    }
    public static int getLoadCount ()
    {
        return loadCount;
    }

    public static Handler getHandlerLoadScreen() {
        if (loadHandler == null)
        {
            loadHandler = new Handler();
        }
        return loadHandler;
    }

    // From API 27 on, toasts are queued one after another through a handler
    public static void Toast27(final Context myContext, final String myMessage, final int length) {
        // Below API 27 the toast is shown at once; failures are logged and reported through
        // sendHit, and errors from that reporting are swallowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
        {
            try {
                Toast.makeText(myContext, myMessage, length).show();
            }
            catch (Exception e)
            {
                try {
                    MainLogger.debugLog("SingletonHelper.Toast27", "Problem showing Toast!", Log.WARN);
                    HelperFunctions myHF = new HelperFunctions(myContext);
                    myHF.sendHit("DownloadDirectoryIntentService", "Problem Showing Toast", e.toString(), "SingletonHelper.Toast27", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);

                }
                catch (Exception e2)
                {

                }
            }
        }
        else {
            // Starts the new toast when the previous one ends or now, whichever is later; for two
            // long toasts with an empty queue the first waits 0 ms, the second waits 3500 ms, and
            // toastTimeDone ends 7000 ms ahead.
            toastTimeDone = Math.max(System.currentTimeMillis(), toastTimeDone);
            MainLogger.debugLog("SingletonHelper.Toast27", "Scheduling toast at " + String.valueOf(toastTimeDone), Log.INFO);
            long waitTime = toastTimeDone - System.currentTimeMillis();
            getHandlerToast().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(myContext, myMessage, length).show();
                    } catch (Exception e) {
                        try {
                            MainLogger.debugLog("SingletonHelper.Toast27", "Problem showing Toast!", Log.WARN);
                            HelperFunctions myHF = new HelperFunctions(myContext);
                            myHF.sendHit("DownloadDirectoryIntentService", "Problem Showing Toast", e.toString(), "SingletonHelper.Toast27", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                        } catch (Exception e2) {

                        }
                    }
                    MainLogger.debugLog("SingletonHelper.Toast27", "Logged toast at " + String.valueOf(System.currentTimeMillis()), Log.INFO);
                }
            }, waitTime);
            // LENGTH_LONG is counted as 3500 ms and any other length as 2000 ms when pushing the
            // end time forward.
            int toastTime = 0;
            if (length == Toast.LENGTH_LONG) {
                toastTime = 3500;
            } else {
                toastTime = 2000;
            }
            toastTimeDone = toastTimeDone + toastTime;
        }
    }
    public  static Handler getHandlerToast() {
        if (handlerToast == null)
        {
            handlerToast = new Handler();
        }
        return handlerToast;
    }
    public  static Handler getHandlerLoadScreenLandscape() {
        if (loadHandlerLandscape == null)
        {
            loadHandlerLandscape= new Handler();
        }
        return loadHandlerLandscape;
    }

    /**
     * Caches the vibrator service from the first context passed; setVibrator can replace it.
     */
    public  Vibrator getVibrator(Context mContext) {
        if (vibrator == null)
        {
            vibrator= (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
        return vibrator;
    }

    public  void setVibrator(Vibrator vibratorIn) {
        vibrator= vibratorIn;
    }

    /**
     * Backed by a static field, so the flag is the same for every caller.
     */
    public boolean getVibrate() {
        return vibrate;
    }

    public  void setVibrate(boolean b) {
        vibrate= b;
    }

}
