/*
 * Shows a full-screen alarm: it reads the alarm's details from the launching intent and its
 * settings from the "MyPrefs" preferences, picks an audio source (a streamed URL, a random local
 * song, a bundled asset, the ringtone or a user file) and starts it. After that, several repeating
 * tasks run on handlers from SingletonHelper. They fade the volume in 300 ms steps, fade a blue
 * dawn background and refresh the clock, toggle a one-pixel view every 16 ms, pulse vibration, and
 * dismiss the alarm after a silence timeout. Volume, brightness and step sizes live in the shared
 * sHelper/SingletonHelper state, so a screen reopened for a snooze carries on from the levels
 * already reached. Snooze fades the volume down and schedules an exact wake-up through
 * AlarmManager; dismiss clears every handler, resets the player, sets the alarm stream level,
 * broadcasts the dismissal and finishes. A layout listener loads a cropped, downsampled background
 * picture sized to the image view.
 */
package com.caldatra.basealarmclock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * onCreate builds every runnable and starts the timers; onResume adds the lock-screen window flags
 * and takes the wake lock, and onPause gives the lock back. The handler loops are not tied to
 * pause or stop: only dismissAlarm clears them all, and onDestroy removes just the pixel loop.
 */
public class AlarmScreen extends Activity {

    /**
     * Evaluates to "AlarmScreen" for this class and tags the wake lock created in onResume.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * Bounds of the 0 to 100 volume scale kept in sHelper's iVolume; updateVolume clamps to them
     * after applying the user's limits, and onCreate caps a stored maximum at 100 and raises a
     * negative stored minimum to 0.
     */
    private final int INT_VOLUME_MAX = 100;
    private final int INT_VOLUME_MIN = 0;

    /**
     * Range accepted by MediaPlayer.setVolume. The log curve in updateVolume gives infinity at a
     * volume of exactly 100, so its result is clamped into this range before it reaches the
     * player.
     */
    private final float FLOAT_VOLUME_MAX = 1f;

    private final float FLOAT_VOLUME_MIN = 0f;

    //User defined volume limits, adjusted by the snooze/wake volume bar.
    //If max provided is > 100 or < 0 the int values are used.
    private int iVolumeMaxSetting = 100;
    /**
     * Lower volume bound. updateVolume enforces it only while snoozed, so the snooze fade stops at
     * this level; runnableVolume's stop test compares against it in any state. The seek bar
     * rewrites it, and the MinVolumeKey preference, while snoozed.
     */
    private int iVolumeMinSetting = 0;

    //Prefs names for holding alarm values
    final String MyPREFERENCES         = "MyPrefs" ;
    /**
     * Snooze length in minutes, default 10; onCreate multiplies it by 60000 into SNOOZE_TIMEOUT,
     * so 10 becomes 600000 ms.
     */
    final String MyPREFS_SnoozeLengthKey = "SnoozeLengthKey";
    /**
     * Minutes until the screen dismisses itself when keep-awake is off, default 20, which gives a
     * WAKELOCK_TIMEOUT of 1200000 ms.
     */
    final String MyPREFS_SilenceAfterKey = "SilenceAfterKey";
    /**
     * Fade setting s, default 5. The volume step applied every 300 ms is s*s/25, so 5 gives 1.0
     * (about 30 s from 0 to 100) and 10 gives 4.0 (about 7.5 s).
     */
    final String MyPREFS_VolumeFadeRate  = "VolumeFadeRateKey";
    /**
     * Dawn setting d, default 5. The brightness step per 300 ms is .0015*d*d/25, so 5 gives .0015
     * and the climb from .09 to just under 1.0 takes about 607 steps, roughly three minutes.
     */
    final String MyPREFS_DawnFadeRate    = "DawnFadeRateKey";
    /**
     * Upper volume limit on the 0 to 100 scale, default 100 when loaded into iVolumeMaxSetting. It
     * also seeds the seek bar position, but there the default is 0.
     */
    final String MyPREFS_MaxVolume       = "MaxVolumeKey";
    /**
     * Snooze floor on the 0 to 100 scale, default 0; the seek bar writes it while snoozed.
     */
    final String MyPREFS_MinVolume       = "MinVolumeKey";
    /**
     * When true, hours show as 00 to 23 with no AM/PM marker; read on every clock refresh and
     * again when the snooze toast is built.
     */
    final String MyPREFS_Format24HrKey   = "Format24HrKey";
    /**
     * Vibration switch, default true; runnableVibrate reads it on every run, so toggling takes
     * effect within 360 ms.
     */
    final String MyPREFS_VibrateKey      = "VibrateKey";
    /**
     * Language code read by applyLocale; nothing is changed when the key is absent.
     */
    final String MyPREFS_LocaleKey       = "LocaleKey";
    /**
     * Alarm stream level that dismissAlarm hands to AudioManager.setStreamVolume; 100 if nothing
     * was stored.
     */
    final String MyPREFS_OldVolume       = "OldVolumeKey";
    /**
     * Keep-awake switch; when true no release timer is posted and the screen stays until dismissed
     * by hand.
     */
    final String MyPREFS_KeepAwake       = "KeepAwakeKey";
    /**
     * String set of stream URLs the user has switched off; getRandomStream leaves these out of its
     * pick.
     */
    final String MyPREFS_SongsSetKey     = "SongsSetKey";
    /**
     * Epoch milliseconds; while this lies in the future the ad request is skipped. The default 0
     * always lies in the past, so ads load.
     */
    final String MyPREFS_AdHolidayUntilKey       = "AdHolidayUntilKey";

    /**
     * Set to this activity in onCreate; used by the listeners and runnables that need a Context
     * after onCreate returns.
     */
    Context mContext;
    AdView mAdView;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Static, so every instance of this screen, including one reopened for a snooze, reads and
     * writes the same volume, brightness and step values through it.
     */
    static SingletonHelper sHelper = SingletonHelper.getInstance();

    /**
     * Taken from sHelper when the activity object is built. onCreate sets up a source only if this
     * player is not already playing, so a screen opened while it sounds keeps the current playback
     * and only restarts the timers.
     */
    private MediaPlayer mPlayerAS = sHelper.getMediaPlayerAlarmScreen();

    //Snooze setup
    private boolean snoozed = false;

    //Snooze system
    int SNOOZE_TIMEOUT;
    /**
     * Read from SnoozeLengthKey; used for the snooze toast text as well as for SNOOZE_TIMEOUT.
     */
    int snoozeLengthMinutes;
    //Wake up system
    int WAKELOCK_TIMEOUT;
    Handler handlerMPlayerTimeout;  //Falls back to a bundled tone if a stream doesn't start in time.
    //Toggles the tiny pixel color
    boolean tinyPixelToggle = false;
    //Brightness
    final Double initialBrightness = .09;
    /**
     * Brightness change added by each run of runnableBrightness; computed from the dawn setting
     * when the alarm starts and again when snooze resets the dawn.
     */
    private float deltaBrightness;

    //Volume
    public static final double VOLUME_FADE_RATE_MULTIPLIER = 25.0;
    /**
     * Volume units per 300 ms step, s*s/25 where s is the fade setting; snooze scales it by at
     * least -3 and dismiss stores its negative.
     */
    double volumeFadeRate;

    //Current position in music file
    private int currentPosition;

    /**
     * Decor view of the most recently created screen. Being static, runnables left from an earlier
     * instance also paint into the newest window through updateBrightness.
     */
    private static View viewAS;

    //Launch AlertDialog for non-snooze dismissals
    AlertDialog alertDialog;

    /**
     * Either "None", a file name found in the pictures asset folder, "Random Daily Background", or
     * a path or URI of a user image; setBackgroundPreview picks its loader by testing in that
     * order.
     */
    String alarmBackground;

    //Alarm intent extra names
    public static final String ID     = "id";
    /**
     * Extra keys shared with the intents that start this screen and with createPendingIntent,
     * which copies them into the snooze intent.
     */
    public static final String NAME = "name";
    public static final String TIME_HOUR = "timeHour";
    public static final String TIME_MINUTE = "timeMinute";
    public static final String TONE   = "alarmTone";
    public static final String BACKGROUND = "alarmBackground";
    public static final String REPEAT = "repeatWeekly";
    /**
     * True for a snooze launch. Besides real snoozes, onCreate sets it on the current intent after
     * it updates a one-time alarm, so the brightness reset further down is skipped for that
     * intent.
     */
    public static final String IS_SNOOZE = "isSnooze";
    /**
     * Action of the LocalBroadcastManager broadcast that dismissAlarm sends.
     */
    public static final String ALARM_DISMISSED_EVENT = "Alarm_Dismissed_Event";


    //Stateful Alarm Screen
    public static final String SI_SNOOZED = "SnoozedKey";

    //Date formatting
    Calendar calendar;

    //Audio file types accepted for the random song
    private static final String FTYPE1 = ".wav";
    /**
     * Extensions accepted by the song filters; matched with contains, so the text may appear
     * anywhere in a name, and directories pass the filter as well.
     */
    private static final String FTYPE2 = ".mp3";
    private static final String FTYPE3 = ".flac";
    private static final String FTYPE4 = ".ogg";
    private static final String FTYPE5 = ".oga";

    /**
     * Copy of VibrateKey kept in step with the toggle; runnableVibrate reads the preference itself
     * on each run.
     */
    boolean vibrate;
    /**
     * Loaded from KeepAwakeKey and changed by the keep-on toggle; every place that posts the
     * release timer checks it first.
     */
    boolean keepAwake;
    //Plays vibrate Process
    VibrateAlarm vibrateAlarm;
    /**
     * Obtained from sHelper in onResume and set to null in onPause; dismissAlarm fetches it again
     * when null before calling cancel.
     */
    Vibrator vibrator;

    //UI Items
    static TextView tvTime;
    /**
     * Static clock views; onCreate rebinds them to the newest layout, and runnableBrightness
     * rewrites them when the shown time is stale.
     */
    static TextView tvAmPm;
    /**
     * One-pixel view toggled every 16 ms; bound near the end of onCreate, 600 ms before its loop
     * first runs.
     */
    private View tinyPixel;

    /**
     * Preference keys for a remembered bottom margin of the vibrate button per orientation; the
     * ad_vertical_margin_alarm_screen dimension is the fallback when nothing is stored.
     */
    static final String AD_HEIGHT_GUESS_PORTRAIT = "adHeightGuessPortrait";
    static final String AD_HEIGHT_GUESS_LANDSCAPE = "adHeightGuessLandscape";

    /**
     * runnableBrightness, runnableTinyPixel_AS, runnableVolume and runnableVibrate repost
     * themselves, so clearing their handler is what stops them; runnableMPlayer, runnableSnooze
     * and runnableReleaseWakelock run once per post.
     */
    Runnable runnableBrightness, runnableMPlayer, runnableSnooze, runnableReleaseWakelock, runnableTinyPixel_AS, runnableVolume, runnableVibrate;
    /**
     * Sends the analytics hits; built from mContext in onCreate before any listener that uses it
     * is attached.
     */
    HelperFunctions helperFunctions;


    /**
     * Steps run in a fixed order: window flags and requestWindowFeature before setContentView,
     * views found before listeners capture them, then the tone is chosen and prepared before the
     * fade, dawn, vibrate and release timers are posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draws the navigation bar in black on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setNavigationBarColor(getResources().getColor(R.color.Black));
        }

        //If the SnoozedKey does not exist, continue.
        try {
            // On a first launch savedInstanceState is null, the call throws and snoozed stays
            // false; after a recreation it restores the snooze state so the bar, its colour and
            // the volume floor come back in snooze mode.
            snoozed = savedInstanceState.getBoolean(SI_SNOOZED);
        } catch (Exception e) {
            MainLogger.debugLog("AS.onCreate", "Error restoring Saved Instance! " + e.getMessage(), Log.WARN);
        }

        //Set the defaultLocale.
        getLocale();

        // Must come before setContentView; Android throws if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Lay out behind the status and navigation bars
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Lays the content out as if the bars were hidden, so showing or hiding them does not
            // shift the clock.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Hides the status bar for the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Lets content extend into a display cutout on the short edges of the screen.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // The root of this layout is cast to FastAlphaConstraintLayout further down, so the ad
        // view can be added to it in code.
        setContentView(R.layout.activity_alarm_screen);

        mContext = this;
        helperFunctions = new HelperFunctions(mContext);

        // Create an ad.
        mAdView = new AdView(mContext);
        // Smart banner height varies with the screen, which is why the vibrate button is
        // re-anchored once the ad has loaded.
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        // Captured by the ad, toggle and seek bar listeners, so all of them edit the same MyPrefs
        // file.
        final SharedPreferences sharedPreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // Same view as alarmLayout below, looked up early so the ad listener can check its class.
        final View layoutAS = findViewById(R.id.alarm_screen_layout);

        //Used to convert dp to pixels
        DisplayMetrics metrics = new DisplayMetrics();
        //Store density, used to convert dp to px
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels per dp; on a 2.625 density screen 9, 10 and 75 dp round up to 24, 27 and 197
        // pixels in onAdLoaded.
        final float logicalDensity = metrics.density;

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Running count of loaded ads, reported alongside the click count in onAdOpened.
                int adsShownTemp = sharedPreferences.getInt("AdsShownKey", 0);
                adsShownTemp++;
                editor.putInt("AdsShownKey", adsShownTemp).commit();

                super.onAdLoaded();

                // Measured only for the log line; the button is placed by constraint rather than
                // by this height.
                int height = mAdView.getHeight();
                MainLogger.debugLog("AS.onAdLoaded","Ad Loaded. " + height, Log.INFO);

                // Runs only when the root is a FastAlphaConstraintLayout, because the constraint
                // params built here only take effect inside a ConstraintLayout.
                if (FastAlphaConstraintLayout.class.equals(layoutAS.getClass())) {
                    //Convert the dp margins and width to pixels.
                    int bottomMarginPixels = (int) Math.ceil(9 * logicalDensity);
                    int leftMarginPixels = (int) Math.ceil(10 * logicalDensity);
                    int widthPixels = (int) Math.ceil(75 * logicalDensity);

                    //Place the vibrate button just above the ad.
                    ConstraintLayout.LayoutParams layoutParams;
                    layoutParams = new ConstraintLayout.LayoutParams(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Anchoring the button's bottom to the ad replaces the guessed bottom margin
                    // set in onCreate, so the button sits 9 dp above the real ad height.
                    layoutParams.bottomToTop = R.id.adViewAS;
                    layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParams.bottomMargin = bottomMarginPixels;
                    layoutParams.leftMargin = leftMarginPixels;

                    // Looked up here because this listener is created before the outer
                    // toggleButtonVibrate variable exists.
                    final ToggleButton toggleButtonVibrate = (ToggleButton) findViewById(R.id.alarm_pause_vibrate);
                    toggleButtonVibrate.setLayoutParams(layoutParams);

                }
            }

            @Override
            public void onAdOpened() {
                MainLogger.debugLog("AL.onAdClicked","Ad Opened!", Log.INFO);

                int adsShown = sharedPreferences.getInt("AdsShownKey", 0);
                int adsClicked = sharedPreferences.getInt("AdsClickedKey", 0);
                adsClicked++;
                // Each open counts as a click and is stored before the hit is sent, so the hit
                // carries the updated total.
                editor.putInt("AdsClickedKey", adsClicked).commit();

                helperFunctions.sendHit("AlarmDetailsActivity", "Ad Clicked!", "AlarmDetails",
                        "AD.onCreate", "Total Clicks: " + adsClicked, "Total Ads Shown: " + adsShown, "d", "d2", .123f, .456f);

                super.onAdOpened();
            }

        });

        // The params pin the ad to the bottom edge across the full width with its natural height.
        final FastAlphaConstraintLayout alarmLayout = (FastAlphaConstraintLayout) findViewById(R.id.alarm_screen_layout);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;

        alarmLayout.addView(mAdView, params);

        // The id lets onAdLoaded point the vibrate button's bottomToTop constraint at the ad.
        mAdView.setId(R.id.adViewAS);

        final ToggleButton toggleButtonVibrate = (ToggleButton) findViewById(R.id.alarm_pause_vibrate);
        //Reposition Vibrate button
        ConstraintLayout.LayoutParams layoutParamsSnoozeButton = (ConstraintLayout.LayoutParams) toggleButtonVibrate.getLayoutParams();
        // Default margin from resources, replaced below by a stored per-orientation guess if one
        // exists, so the button clears the ad area before the ad loads.
        int adMargin = (int) getResources().getDimension(R.dimen.ad_vertical_margin_alarm_screen);
        MainLogger.debugLog("AS.onCreate","Margin Guess (Before): " + adMargin, Log.INFO);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adMargin =  sharedPreferences.getInt(AD_HEIGHT_GUESS_LANDSCAPE, adMargin);
        } else {
            adMargin =  sharedPreferences.getInt(AD_HEIGHT_GUESS_PORTRAIT, adMargin);
        }
        MainLogger.debugLog("AS.onCreate","Margin Guess (After): " + adMargin, Log.INFO);
        // The guess applies until onAdLoaded swaps in ad-anchored params.
        layoutParamsSnoozeButton.bottomMargin = adMargin;
        toggleButtonVibrate.setLayoutParams(layoutParamsSnoozeButton);

        // Any exception from building or loading the request ends only this block; the tone setup
        // below still runs.
        try {
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            //Load ad if holiday isn't underway.
            Boolean adHoliday = sharedPreferences.getLong(MyPREFS_AdHolidayUntilKey, 0) > System.currentTimeMillis();

            // With the default holiday value 0 this is always false, so the ad loads unless a
            // future time was stored.
            if (!adHoliday) {
                mAdView.loadAd(adRequest);
            }
        } catch (Exception e) {
            //If there is an error loading, don't crash the app.
        }

        // Created on the main thread in onCreate and used only for the stream fallback, so
        // onPrepared can clear it with removeCallbacksAndMessages without touching the other
        // timers.
        handlerMPlayerTimeout = new Handler();

        // Stored in the static viewAS, which updateBrightness colours.
        viewAS = getWindow().getDecorView();
        ImageView alarmScreenImage = viewAS.findViewById(R.id.alarm_screen_image);
        // Before the first layout the image is 0 by 0, so the background is loaded from here once
        // sizes exist, and again on every later layout change such as a rotation.
        alarmScreenImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setBackgroundPreview();
            }
        });

        // Posted on the brightness handler, so dismissAlarm's clearing of that handler also stops
        // this loop; it reposts every 16 ms, about once per frame at 60 Hz.
        runnableTinyPixel_AS = new Runnable() {
            @Override
            public void run() {

                //Animate the tinyPixel so the screen is sure to refresh every 16 milliseconds

                //Use different colors to prevent optimization away
                long startTime = System.nanoTime();

                // Colour 0 and colour 1 both have zero alpha and differ only in the lowest blue
                // bit, so the pixel stays invisible while its background still changes on each
                // run.
                if(tinyPixelToggle){
                    tinyPixel.setBackgroundColor(0);
                } else {
                    tinyPixel.setBackgroundColor(1);
                }
                //Toggle the pixel
                tinyPixelToggle = !tinyPixelToggle;

                //Keep going!
                SingletonHelper.getHandlerBrightness().postDelayed(this, 16);

            }
        };

        // Moves the shared volume by deltaVolume every 300 ms until the next step would cross a
        // limit, then lands on that limit and stops reposting.
        runnableVolume = new Runnable() {
            @Override
            public void run() {
                // Both values live in sHelper, so a snooze or a new screen can change the
                // direction of a loop that is already running.
                Double iVolume = sHelper.getiVolume();
                Double deltaVolume = sHelper.getDeltaVolume();

                //Keep fading while the next step stays within the limits
                if ((iVolume + deltaVolume < iVolumeMaxSetting || deltaVolume < 0)
                        && (iVolume + deltaVolume >= iVolumeMinSetting || deltaVolume > 0)) {
                    // Normal step: the result stays strictly below the maximum (or the step lowers
                    // the volume) and at or above the minimum (or the step raises it). With max
                    // 100, step 1 and volume 98, this runs once more and reaches 99.
                    updateVolume(deltaVolume);
                    SingletonHelper.getHandlerVolume().postDelayed(this, 300);
                } else if (iVolume + deltaVolume < iVolumeMinSetting && deltaVolume < 0) {
                    // Downward overshoot: with volume 6 and step -9 the call passes -6, which
                    // would reach 0, but updateVolume raises the result to the floor while
                    // snoozed, so the fade ends at the user's minimum.
                    updateVolume(-iVolume);
                } else if (iVolume + deltaVolume >= iVolumeMaxSetting && deltaVolume > 0) {
                    // Upward overshoot: with volume 99 and step 1 the call passes 1, landing on
                    // exactly 100; no repost follows, so the fade is finished.
                    updateVolume(iVolumeMaxSetting - iVolume);
                } else {
                    // Reached when the step is 0 and the volume already sits at the maximum or
                    // below the minimum; clearing deltaVolume keeps later posts from moving it.
                    MainLogger.debugLog("AS.updateVolume", "Volume Update Skipped.  Cancelling... iVolume: " + iVolume + ", Change: " + deltaVolume, Log.INFO);
                    sHelper.setDeltaVolume(0.0);
                }

                ((SeekBar) findViewById(R.id.seekBarSnoozeWakeVolume)).setProgress(iVolume.intValue());
            }
        };

        // Every 300 ms: rewrites the clock text if the formatted time differs, then adds
        // deltaBrightness while the result would stay strictly between 0 and 1. Once the next step
        // would reach 1.0 the brightness holds, but the loop keeps running for the clock.
        runnableBrightness = new Runnable() {
            @Override
            public void run() {
                Double brightness = sHelper.getBrightness();

                //Refresh the clock when the displayed time is out of date
                calendar = Calendar.getInstance();
                // Read on each run, so a format change shows up within 300 ms.
                boolean format24Hr = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).getBoolean(MyPREFS_Format24HrKey, false);

                // Compared against the two-digit form; in 12-hour mode hours 1 to 9 are shown with
                // one digit, so for those hours the text is set again on every run.
                if (!tvTime.getText().equals(String.format(Locale.US, "%02d : %02d", getHourDisplay(calendar.get(Calendar.HOUR_OF_DAY), format24Hr), calendar.get(Calendar.MINUTE)))) {
                    // %02d pads to 07 : 05 in 24-hour mode, while %01d gives 7 : 05 in 12-hour
                    // mode.
                    if (format24Hr) {
                        tvTime.setText(String.format(Locale.US, "%02d : %02d", getHourDisplay(calendar.get(Calendar.HOUR_OF_DAY), format24Hr), calendar.get(Calendar.MINUTE)));
                    } else {
                        tvTime.setText(String.format(Locale.US, "%01d : %02d", getHourDisplay(calendar.get(Calendar.HOUR_OF_DAY), format24Hr), calendar.get(Calendar.MINUTE)));
                    }
                    tvAmPm.setText(getAmPmDisplay(calendar.get(Calendar.HOUR_OF_DAY), format24Hr));
                }

                //Keep fading while the brightness stays in range
                if (brightness + deltaBrightness < 1.0 && brightness + deltaBrightness > 0.0) {
                    // With d = 5 the brightness grows from .09 by .0015 per run; at about 0.9985
                    // the next step would reach 1.0, which is not below 1.0, so it stays there.
                    updateBrightness(deltaBrightness);
                }
                // Reposts unconditionally, so only clearing the brightness handler ends the clock
                // refresh.
                SingletonHelper.getHandlerBrightness().postDelayed(this, 300);
            }
        };

        // Every 360 ms: if vibration is on and the current clock second is divisible by 3, starts
        // one pattern whose pulse length follows the volume.
        runnableVibrate = new Runnable() {
            @Override
            public void run() {
                //Vibration strength follows the alarm volume
                long vibrateLength = sHelper.getiVolume().longValue() / 2;

                // Reads the preference each run, so the toggle applies without restarting the
                // loop.
                if (getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).getBoolean(MyPREFS_VibrateKey, true)) {
                    // vibrateLength is iVolume/2 in ms, 0 to 50. At volume 60 the pattern is 0
                    // wait, 30 on, 70 off, 30 on, 70 off, 200 ms in all; louder alarms give longer
                    // pulses inside the same 100 ms slots.
                    long[] pattern = {0, vibrateLength, 100 - vibrateLength, vibrateLength, 100 - vibrateLength};

                    //Only vibrate during every third second
                    if (Calendar.getInstance().get(Calendar.SECOND) % 3 == 0) {
                        // One matching second holds two or three of the 360 ms runs, so the
                        // pattern can start more than once per matching second.
                        vibrateAlarm = new VibrateAlarm(mContext, pattern);
                        vibrateAlarm.doInBackground(null);
                    }
                }

                // While snoozed the loop stops once iVolume drops below 2, where the whole-number
                // part halved gives 0; when not snoozed it always continues.
                if (!snoozed || vibrateLength > 0) {
                    // Clearing first keeps only one vibrate loop alive even when another path has
                    // posted it too.
                    SingletonHelper.getHandlerVibrate().removeCallbacksAndMessages(null);
                    SingletonHelper.getHandlerVibrate().postDelayed(this, 360);
                }
            }
        };

        // Fallback for streams, posted 10000 ms after prepareAsync; if the player is not playing
        // by then the stream is dropped and the bundled default_song_1 asset plays instead.
        runnableMPlayer = new Runnable() {
            @Override
            public void run() {
                if (mPlayerAS.isPlaying()) {
                    MainLogger.debugLog("runnableMPlayer", "mPlayerAS is Prepared and Playing!", Log.INFO);
                } else {
                    MainLogger.debugLog("runnableMPlayer", "mPlayerAS is may not be Prepared and NOT Playing!  Nulling onPreparedListener...", Log.INFO);
                    // Removing the listener before reset means a late onPrepared from the stream
                    // cannot start the abandoned source.
                    mPlayerAS.setOnPreparedListener(null);
                    mPlayerAS.reset();

                    //Play the bundled tone instead
                    try {
                        // Asset files are read through a descriptor with offset and length,
                        // because a bundled asset sits inside the APK rather than in its own file.
                        AssetFileDescriptor afd = getAssets().openFd("sounds/" + getString(R.string.default_song_1));
                        mPlayerAS.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        // Synchronous prepare is used here since the asset is local and start
                        // needs a prepared player.
                        mPlayerAS.prepare();
                        mPlayerAS.start();
                        MainLogger.debugLog("runnableMPlayer", "Prepare Failed! Old tone: " + getIntent().getStringExtra(TONE), Log.INFO);
                        // The hit records the tone from the intent that failed to stream.
                        helperFunctions.sendHit("AlarmScreenActivity", "HTTP Prepare Failed, Backup Asset Played!", getIntent().getStringExtra(TONE), "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);
                    } catch (Exception e) {
                        helperFunctions.sendHit("AlarmScreenActivity", "HTTP Prepare Failed, AND Asset load failed!", e.toString(), "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);
                    }
                }
            }
        };

        // Turns the fade back upward at the normal rate and opens the screen returned by
        // sHelper.getAlarmScreen; the handler is cleared first so only one volume loop runs.
        runnableSnooze = new Runnable() {
            @Override
            public void run() {
                SingletonHelper.getHandlerVolume().removeCallbacksAndMessages(null);
                // A positive step after a snooze's negative one makes runnableVolume climb again.
                sHelper.setDeltaVolume(volumeFadeRate * 1.0);
                SingletonHelper.getHandlerVolume().postDelayed(runnableVolume, 300);
                startActivity(sHelper.getAlarmScreen(getApplicationContext()));
            }
        };

        // Posted for WAKELOCK_TIMEOUT when keep-awake is off; when it fires it dismisses the alarm
        // the same way the dialog's OK does.
        runnableReleaseWakelock = new Runnable() {
            @Override
            public void run() {
                dismissAlarm();
            }
        };

        // Default 10 minutes when no value is stored.
        snoozeLengthMinutes = sharedPreferences.getInt(MyPREFS_SnoozeLengthKey, 10);
        keepAwake = sharedPreferences.getBoolean(MyPREFS_KeepAwake, false);

        SNOOZE_TIMEOUT = snoozeLengthMinutes * 60000;
        // Default 20 minutes becomes 1200000 ms; stored values above 35791 minutes would overflow
        // the int product.
        WAKELOCK_TIMEOUT = sharedPreferences.getInt(MyPREFS_SilenceAfterKey, 20) * 60000;

        // Reads the fade setting twice to square it; the leading 1.0 makes the arithmetic
        // floating-point, so a setting of 3 gives 9/25 = 0.36 rather than 0.
        volumeFadeRate = 1.0 * sharedPreferences.getInt(MyPREFS_VolumeFadeRate, 5) * sharedPreferences.getInt(MyPREFS_VolumeFadeRate, 5) / VOLUME_FADE_RATE_MULTIPLIER;

        // A stored maximum above 100 is capped at 100.
        iVolumeMaxSetting = sharedPreferences.getInt(MyPREFS_MaxVolume, 100);
        //Sanity Check!
        if (iVolumeMaxSetting > INT_VOLUME_MAX)
            iVolumeMaxSetting = INT_VOLUME_MAX;
        // A negative stored minimum is raised to 0.
        iVolumeMinSetting = sharedPreferences.getInt(MyPREFS_MinVolume, 0);
        //Sanity Check!
        if (iVolumeMinSetting < INT_VOLUME_MIN)
            iVolumeMinSetting = INT_VOLUME_MIN;

        vibrate = sharedPreferences.getBoolean(MyPREFS_VibrateKey, true);
        // setChecked runs before the listener is attached, so restoring the state neither writes
        // the preference nor shows the toast.
        toggleButtonVibrate.setChecked(vibrate);
        toggleButtonVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //Create editor to edit Sharedpreferences values.
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                // Read from the button itself; commit below writes synchronously so
                // runnableVibrate sees the new value on its next run.
                vibrate = toggleButtonVibrate.isChecked();

                //Persist vibrate state
                sharedPreferencesEditor.putBoolean(MyPREFS_VibrateKey, vibrate);
                sharedPreferencesEditor.commit();

                // Confirms the new state with the localized On or Off text.
                SingletonHelper.Toast27(AlarmScreen.this, getString(R.string.Vibrate) + ": " + (vibrate? AlarmScreen.this.getString(R.string.On): AlarmScreen.this.getString(R.string.Off)), Toast.LENGTH_SHORT);
            }
        });

        // Starts checked from KeepAwakeKey; the listener below rearms or cancels the release
        // timer.
        final ToggleButton toggleButtonKeepOn = findViewById(R.id.toggleButtonKeepOn);
        toggleButtonKeepOn.setChecked(keepAwake);
        toggleButtonKeepOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                keepAwake = isChecked;

                //Check if already running and remove before trying to start a new one
                SingletonHelper.getHandlerReleaseWakeLock().removeCallbacksAndMessages(null);
                //Restart keep alive timer if the Keep Opened isn't checked
                if (!keepAwake) {
                    // Restarts the full countdown from now, so switching keep-on off gives another
                    // WAKELOCK_TIMEOUT before auto-dismiss.
                    SingletonHelper.getHandlerReleaseWakeLock().postDelayed(runnableReleaseWakelock, WAKELOCK_TIMEOUT);
                }
                //Persist keep awake state
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                // Saved so the next alarm screen starts with the same choice.
                sharedPreferencesEditor.putBoolean(MyPREFS_KeepAwake, keepAwake);
                sharedPreferencesEditor.commit();

            }
        });


        SeekBar seekBar = findViewById(R.id.seekBarSnoozeWakeVolume);

        // The bar starts at the stored maximum, or 0 when none is stored; runnableVolume then
        // moves it as the fade runs.
        int maxValue = sharedPreferences.getInt(MyPREFS_MaxVolume, 0);

        seekBar.setProgress(maxValue);

        if (snoozed) {
            // Restoring snooze mode from saved state relabels and recolours the bar.
            setSnoozeBar();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                               @Override
                                               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                                   // Only user drags change the volume; setProgress
                                                   // calls from runnableVolume arrive with fromUser
                                                   // false and only log.
                                                   if (fromUser) {
                                                       //While snoozed the bar sets the minimum volume, otherwise it may raise the maximum

                                                       if (snoozed) {
                                                           // Snoozed: the chosen level becomes the floor and is
                                                           // saved, so later snoozes fade down to it.
                                                           final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                                                           sharedPreferencesEditor.putInt(MyPREFS_MinVolume, progress);
                                                           iVolumeMinSetting = progress;

                                                           sharedPreferencesEditor.commit();

                                                       } else {
                                                           // Not snoozed: the bar can only raise the in-memory
                                                           // maximum; dragging below it leaves the limit
                                                           // unchanged, and this change is not saved.
                                                           if (progress > iVolumeMaxSetting) {
                                                               iVolumeMaxSetting = progress;
                                                           }

                                                       }
                                                       // Zeroing the step holds the volume at the dragged
                                                       // level: runnableVolume keeps reposting without
                                                       // change inside the limits, or stops at a limit.
                                                       sHelper.setDeltaVolume(0.0);
                                                       sHelper.setiVolume((double) progress);
                                                       // A zero delta applies the new level to the player
                                                       // at once through the log curve and the clamps.
                                                       updateVolume(0.0);
                                                   }
                                                   MainLogger.debugLog("AS.onProgressChanged", "Progress Changed! From user: " + fromUser + ", Progress: " + progress + ", iVolume: " + sHelper.getiVolume() + ", iVolumeMinSetting: " + iVolumeMinSetting + ", iVolumeMaxSetting: " + iVolumeMaxSetting, Log.INFO);


                                               }

                                               @Override
                                               public void onStartTrackingTouch(SeekBar seekBar) {
                                                   MainLogger.debugLog("AS.onProgressChanged", "On Start Tracking Touch!", Log.INFO);
                                               }

                                               @Override
                                               public void onStopTrackingTouch(SeekBar seekBar) {
                                                   MainLogger.debugLog("AS.onProgressChanged", "On Stop Tracking Touch! iVolume: " + sHelper.getiVolume(), Log.INFO);
                                               }
        });

        //Set Brightness
        updateBrightness(0f);

        //Get data from intent
        String name = getIntent().getStringExtra(NAME);
        // Missing time extras default to 0, which the display turns into 12 : 00 AM in 12-hour
        // mode.
        int timeHour = getIntent().getIntExtra(TIME_HOUR, 0);
        int timeMinute = getIntent().getIntExtra(TIME_MINUTE, 0);
        String alarmTone = getIntent().getStringExtra(TONE);
        alarmBackground = getIntent().getStringExtra(BACKGROUND);

        // -1 marks a launch without an alarm id; the one-time alarm handling below needs a real
        // id.
        final long id = getIntent().getLongExtra(ID, -1);

        // Runs for an alarm whose REPEAT extra is explicitly false and that is not a snooze; a
        // missing REPEAT extra counts as repeating.
        if (id != -1 && !getIntent().getBooleanExtra(REPEAT, true) && !getIntent().getBooleanExtra(IS_SNOOZE, false)) {

            try {
                //Clear all alarms.
                AlarmManagerHelper.cancelAlarms(this);

                AlarmDBHelper instance = AlarmDBHelper.getInstance(mContext);

                AlarmModel alarmModel = instance.getAlarm(id);
                // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 maps today onto
                // repeat indexes 0 to 6.
                Calendar calendar = Calendar.getInstance();
                //Clear this day of the week from the repeat setting.
                alarmModel.setRepeatingDay(calendar.get(Calendar.DAY_OF_WEEK) - 1, false);
                //Disable the alarm once no repeating day is left
                if (alarmModel.getRepeatingDay(0) || alarmModel.getRepeatingDay(1) || alarmModel.getRepeatingDay(2) || alarmModel.getRepeatingDay(3) || alarmModel.getRepeatingDay(4) || alarmModel.getRepeatingDay(5) || alarmModel.getRepeatingDay(6)) {

                } else {
                    // With no day left set the alarm is switched off, so a one-time alarm turns
                    // itself off after ringing.
                    alarmModel.isEnabled = false;
                }
                //Update alarm
                instance.updateAlarm(alarmModel);

                //Reset any alarms
                AlarmManagerHelper.setAlarms(this);

                // Later IS_SNOOZE checks on this intent now take the snooze path.
                getIntent().putExtra(IS_SNOOZE, true);
            } catch (Exception e) {
                //If we are getting an error here, let's not crash and hope to fail silently
            }
        }

        // Read once here for the initial display; runnableBrightness reads it again on each run.
        boolean format24Hr = sharedPreferences.getBoolean(MyPREFS_Format24HrKey, false);

        //Set name and Date
        ((TextView) findViewById(R.id.alarm_screen_name)).setText(name);
        // Rebinding the static views points any running clock refresh at this screen's layout.
        tvTime = (TextView) findViewById(R.id.alarm_screen_time);
        tvAmPm = (TextView) findViewById(R.id.textView_alarm_screen_ampm);

        //Set Time
        if (format24Hr) {
            // Shows the alarm's set time, not the current time; runnableBrightness replaces it
            // with the clock time on its first run if they differ.
            tvTime.setText(String.format(Locale.US, "%02d : %02d", getHourDisplay(timeHour, format24Hr), timeMinute));
        } else {
            tvTime.setText(String.format(Locale.US, "%01d : %02d", getHourDisplay(timeHour, format24Hr), timeMinute));
        }

        // Empty in 24-hour mode, so the marker disappears.
        tvAmPm.setText(getAmPmDisplay(timeHour, format24Hr));

        // Gives calendar a value before the first brightness run refreshes it.
        calendar = Calendar.getInstance();

        ((Button) findViewById(R.id.alarm_screen_button_dismiss)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismissal goes through a confirmation dialog; only its OK button calls
                // dismissAlarm.
                showDismissDialog();
            }
        });

        // Thumb tint: blue in snooze mode, cyan otherwise; getThumb needs API 16.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
            if (snoozed) {
                seekBar.getThumb().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.MULTIPLY);
            } else {
                seekBar.getThumb().setColorFilter(Color.CYAN, android.graphics.PorterDuff.Mode.MULTIPLY);
            }
        }

        ((Button) findViewById(R.id.alarm_screen_button_snooze)).setOnClickListener(new View.OnClickListener() {
            // Order: snooze mode is set first so updateVolume applies the floor, then the volume
            // loop restarts, the exact wake-up is scheduled and the release timer is replaced.
            @Override
            public void onClick(View v) {
                //Update snooze bar
                setSnoozeBar();
                //Restart the volume fade
                SingletonHelper.getHandlerVolume().removeCallbacksAndMessages(null);
                // The loop first runs 300 ms later; the negative step is set further down in this
                // same click on the main thread, so it is in place before that run.
                SingletonHelper.getHandlerVolume().postDelayed(runnableVolume, 300);

                //Set exact snooze time
                setSnooze(SNOOZE_TIMEOUT);
                // Clears any pending snooze and release callbacks, so repeated presses leave only
                // one release timer.
                SingletonHelper.getHandlerSnooze().removeCallbacksAndMessages(null);
                SingletonHelper.getHandlerReleaseWakeLock().removeCallbacksAndMessages(null);
                //Restart keep alive timer if the Keep Opened isn't checked
                if (!keepAwake) {
                    // Each snooze press restarts the full silence countdown.
                    SingletonHelper.getHandlerReleaseWakeLock().postDelayed(runnableReleaseWakelock, WAKELOCK_TIMEOUT);
                }

                // Chooses between a gradual fade to the floor and a drop in one step.
                boolean instantFade = sharedPreferences.getBoolean("InstantFadeOnSnoozeKey", false);

                //Fade out, slowly or instantly.
                if (!instantFade) {

                    // Slow fade: at least 2.25 units per step; with the default rate 1.0 the step
                    // is -3, and the volume goes from 100 to a floor of 0 in about 34 steps,
                    // around 10 s.
                    sHelper.setDeltaVolume(-3 * Math.max(volumeFadeRate, .75));


                } else {

                    // Instant fade: -3000 per step overshoots any level, so runnableVolume's
                    // downward branch lands on the floor in one step.
                    sHelper.setDeltaVolume(-3000 * volumeFadeRate);

                }

                //Reset Dawn
                boolean resetDawnOnSnooze = sharedPreferences.getBoolean("ResetDawnOnSnoozeKey", false);

                //NOTE:THIS CODE RESETS BRIGHTNESS ON SNOOZE
                if (resetDawnOnSnooze) {
                    // Same formula as at start; with d = 5 the dawn restarts from .09 at .0015 per
                    // 300 ms.
                    int dawnDelay = sharedPreferences.getInt(MyPREFS_DawnFadeRate, 5);

                    SingletonHelper.setBrightness(initialBrightness);
                    // Recomputed here because dismiss or an earlier path may have changed the
                    // step.
                    deltaBrightness = .0015f * dawnDelay * dawnDelay / 25;

                    //Check if already running and remove before trying to start a new one
                    SingletonHelper.getHandlerBrightness().removeCallbacksAndMessages(null);
                    SingletonHelper.getHandlerBrightness().postDelayed(runnableBrightness, 300);
                }

                // Tells the user the snooze length in minutes; the exact wake-up time appears in
                // setSnooze's toast.
                SingletonHelper.Toast27(getApplicationContext(), getString(R.string.Snoozing_for) + " " + String.valueOf(snoozeLengthMinutes) + " " + getString(R.string.minutes__), Toast.LENGTH_SHORT);

                helperFunctions.sendHit("AlarmScreenActivity", "Alarm Snoozed!", "Snoozing!", "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);

            }
        });

        //Play alarm tone
        try {
            // A player already playing belongs to an alarm that is still sounding, so only the
            // else branch below runs, restarting timers for a snooze relaunch.
            if (!mPlayerAS.isPlaying()) {

                boolean match = false;

                // The streaming random song picks one of the streams that are switched on, or
                // plays as "Random Daily Song" when all are off.
                if ("Random Daily Song, Streaming".equals(alarmTone)) {
                    // getRandomStream returns one enabled URL, or "Random Daily Song" when every
                    // stream is switched off, which then takes the local-song branch below.
                    alarmTone = getRandomStream(sharedPreferences);
                }

                // match marks a network stream; those are prepared asynchronously and skip the
                // synchronous prepare and start further down.
                if (alarmTone != null && (alarmTone.startsWith("https://") || alarmTone.startsWith("http://"))) {
                    match = true;
                }

                //Is this an HTML audio uri?
                if (alarmTone != null && match) {
                    MainLogger.debugLog("AS.onCreate", "Attempting to play url: " + alarmTone, Log.INFO);
                    // setDataSource needs the idle state, which stop followed by reset restores.
                    if (mPlayerAS.isPlaying()) {
                        mPlayerAS.stop();
                        mPlayerAS.reset();
                    }

                    // Context-based setDataSource handles http and https URIs for streaming.
                    mPlayerAS.setDataSource(mContext, Uri.parse(alarmTone));

                    mPlayerAS.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                            MainLogger.debugLog("AS.onCreate", "Buffering: " + percent + " %", Log.INFO);
                        }
                    });
                    // prepareAsync returns at once; the listener set next starts playback when
                    // ready, and the timeout below covers a stream that never prepares.
                    mPlayerAS.prepareAsync();

                    mPlayerAS.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            MainLogger.debugLog("AS.onCreate", "Media Player Prepared A!", Log.INFO);
                            // Playback begins at whatever player volume updateVolume last set,
                            // which the fade started at 0.
                            mPlayerAS.start();

                            //Kill the timeout routine after starting.
                            handlerMPlayerTimeout.removeCallbacksAndMessages(null);
                        }
                    });
                    //Fall back to a bundled tone if the stream hasn't started in time.
                    handlerMPlayerTimeout.postDelayed(runnableMPlayer, 10000);

                } else if ("Random Daily Song".equals(alarmTone)) {
                    // The music folder under app-specific external storage, named by
                    // local_folder_name.
                    File dir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "//" + getString(R.string.local_folder_name) + "//");
                    String filesAudio[];

                    if (dir.exists()) {
                        filesAudio = dir.list(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                File sel = new File(dir, name);
                                return name.contains(FTYPE1) || name.contains(FTYPE2) || name.contains(FTYPE3) || name.contains(FTYPE4) || name.contains(FTYPE5) || sel.isDirectory();
                            }
                        });
                    } else {
                        filesAudio = new String[0];
                    }

                    List<String> fileList = new ArrayList<>();

                    for (int i = 0; i < filesAudio.length; i++) {
                    }

                    //Check file path
                    Uri pTone = getRandomSong();

                    // Null when the folder is missing or empty, or the chosen entry is gone; the
                    // bundled default_song_2 plays instead.
                    if (pTone != null) {
                        mPlayerAS.setDataSource(mContext, pTone);
                    } else {
                        AssetFileDescriptor afd = getAssets().openFd("sounds/" + getString(R.string.default_song_2));
                        mPlayerAS.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }

                    // Looping is off for this tone, so each completion starts another random pick,
                    // or the default asset when none is found.
                    mPlayerAS.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            //Get the next random song, or the default if there is none
                            Uri nextTone = getRandomSong();

                            try {

                                if (nextTone != null) {

                                    // Stop and reset return the finished player to idle so a new
                                    // source can be set.
                                    mPlayerAS.stop();
                                    mPlayerAS.reset();
                                    mPlayerAS.setDataSource(mContext, nextTone);

                                    // Local files prepare synchronously, keeping the swap to the
                                    // next song on the main thread.
                                    mPlayerAS.prepare();
                                    mPlayerAS.start();

                                } else {

                                    mPlayerAS.stop();
                                    mPlayerAS.reset();
                                    AssetFileDescriptor afd = getAssets().openFd("sounds/" + getString(R.string.default_song_2));
                                    mPlayerAS.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                                    mPlayerAS.prepare();
                                    mPlayerAS.start();

                                }

                            } catch (Exception e) {
                                MainLogger.debugLog("AlarmScreen.onCompletion", nextTone + ", " + e.getMessage(), Log.INFO);

                                helperFunctions.sendHit("AlarmScreenActivity", "Problem setting Random Song!", nextTone + ", " + e.getMessage(), "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);

                            }
                        }
                    });

                    helperFunctions.sendHit("AlarmScreenActivity", "Playing Alarm: Data Source Set.", "Random Daily Song", "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);

                } else if ("None".equals(alarmTone)) {

                    // "None" leaves the player without a source; the later prepare and start skip
                    // this value while the fades and timers still run.
                    helperFunctions.sendHit("AlarmScreenActivity", "Playing Alarm: None.", "None!", "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);

                } else if ("content://settings/system/ringtone".equals(alarmTone) || (alarmTone != null && !alarmTone.equals("") && Uri.parse(alarmTone) != null && Uri.parse(alarmTone).getPath() != null && new File(Uri.parse(alarmTone).getPath()).exists())) {

                    //Set pTone to a datasource when app URI is selected.
                    Uri pTone = Uri.parse(alarmTone);

                    // Taken for the system ringtone URI, or for any tone whose parsed path exists
                    // as a file.
                    try {
                        // A failure to open the URI, such as a missing permission, lands in the
                        // catch and plays default_song_1.
                        mPlayerAS.setDataSource(this, pTone);
                        helperFunctions.sendHit("AlarmScreenActivity", "Playing Alarm: Data Source Set.", alarmTone, "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);
                    } catch (Exception e) {
                        // Plays the bundled default so the alarm still sounds.
                        AssetFileDescriptor afd = getAssets().openFd("sounds/" + getString(R.string.default_song_1));
                        mPlayerAS.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        helperFunctions.sendHit("AlarmScreenActivity", "Playing Alarm: default_song_1. (Perms)", "Tone cannot play!  Check permissions! " + alarmTone, "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);
                        SingletonHelper.Toast27(this, getString(R.string.Alarm_Tone_cannot_play__Check_App_Permissions___), Toast.LENGTH_LONG);
                        SingletonHelper.Toast27(this, getString(R.string.Alarm_Tone_cannot_play__Check_App_Permissions___), Toast.LENGTH_LONG);
                        SingletonHelper.Toast27(this, getString(R.string.Alarm_Tone_cannot_play__Check_App_Permissions___), Toast.LENGTH_LONG);
                    }
                } else {

                    try {
                        Uri pTone;
                        //Use a file uri if the tone is a plain file path
                        boolean file = new File(alarmTone).exists();
                        // A plain path becomes a file URI; anything else is treated as a URI
                        // string for the content resolver.
                        if (file) {
                            pTone = Uri.fromFile(new File(alarmTone));
                        } else {
                            pTone = Uri.parse(alarmTone);
                        }
                        FileDescriptor fileDescriptor;
                        // The data source is set while the descriptor is still open; closing the
                        // ParcelFileDescriptor first would hand the player an invalid descriptor.
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(pTone, "r");
                        fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                        mPlayerAS.setDataSource(fileDescriptor);
                        parcelFileDescriptor.close();
                        helperFunctions.sendHit("AlarmScreen", "Playing Alarm:  Data source set from Content.", alarmTone + ", " + pTone, "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);
                    } catch (Exception e) {
                        // Any failure opening or setting the tone falls back to default_song_2;
                        // the message then depends on whether the tone looked like a file path.
                        AssetFileDescriptor afd = getAssets().openFd("sounds/" + getString(R.string.default_song_2));
                        mPlayerAS.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                        MainLogger.debugPrintStackTrace(e);
                        // A path that exists, or the escaped file-URI form, gets the "fixed a
                        // problem" message; anything else gets "file not found".
                        if (alarmTone != null && (alarmTone.contains("file:///file%3A/") || new File(alarmTone).exists())) {

                            helperFunctions.sendHit("AlarmScreenActivity", "Playing Alarm Backup: R.string.default_song_2.  (Fix displayed)", "Alarm File Not Found! " + alarmTone, "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);
                            SingletonHelper.Toast27(this, getString(R.string.We_fixed_a_problem_with_setting_the_alarm_tone), Toast.LENGTH_LONG);
                            SingletonHelper.Toast27(this, getString(R.string.We_fixed_a_problem_with_setting_the_alarm_tone), Toast.LENGTH_LONG);
                            SingletonHelper.Toast27(this, getString(R.string.We_fixed_a_problem_with_setting_the_alarm_tone), Toast.LENGTH_LONG);

                        } else {

                            helperFunctions.sendHit("AlarmScreenActivity", "Playing Alarm Backup: R.string.default_song_2.", "Alarm File Not Found! " + alarmTone, "AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);
                            SingletonHelper.Toast27(this, getString(R.string.Alarm_file_not_found__Playing_Default), Toast.LENGTH_LONG);
                            SingletonHelper.Toast27(this, getString(R.string.Alarm_file_not_found__Playing_Default), Toast.LENGTH_LONG);
                            SingletonHelper.Toast27(this, getString(R.string.Alarm_file_not_found__Playing_Default), Toast.LENGTH_LONG);
                        }
                    }

                }

                //Play on the alarm stream
                mPlayerAS.setAudioStreamType(AudioManager.STREAM_ALARM);

                // Only the random song turns looping off, so its completion listener can move to
                // the next song; every other tone repeats.
                if ("Random Daily Song".equals(alarmTone)) {
                    mPlayerAS.setLooping(false);
                } else {
                    mPlayerAS.setLooping(true);
                }

                // Streams and "None" skip this: streams were prepared asynchronously above, and
                // "None" has no source.
                if (!"None".equals(alarmTone) && !match) {
                    try {
                        mPlayerAS.prepare();
                        mPlayerAS.seekTo(currentPosition);
                    } catch (Exception e) {
                        AssetFileDescriptor afd = getAssets().openFd("sounds/" + getString(R.string.default_song_1));
                        // The failed prepare leaves the player in its error state; only reset
                        // takes it back to idle, where a new source can be set.
                        mPlayerAS.reset();
                        mPlayerAS.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        mPlayerAS.prepare();
                        mPlayerAS.seekTo(currentPosition);
                        // Reached when the chosen tone fails to prepare and the first bundled tone
                        // was loaded instead.
                        SingletonHelper.Toast27(this, getString(R.string.Incorrect_file_type_please_select_an_audio_file), Toast.LENGTH_LONG);
                    }
                }

                //Start the fade in from silence
                sHelper.setiVolume(0.0);

                // Positive step: runnableVolume raises iVolume by volumeFadeRate each run from 0
                // toward the maximum.
                sHelper.setDeltaVolume((volumeFadeRate + 0f));

                //Maintain the watched brightness for restarts after snooze
                if(!getIntent().getExtras().getBoolean(IS_SNOOZE, false)){
                    // A first ring starts the dawn at .09; snooze relaunches keep the brightness
                    // reached so far.
                    SingletonHelper.setBrightness(initialBrightness);
                }

                // Applies volume 0 to the player before start, so playback does not begin at full
                // level.
                updateVolume(0.0);

                if (!"None".equals(alarmTone) && !match) {
                    // Streams start from onPrepared instead, and "None" never starts.
                    mPlayerAS.start();
                }

                int dawnDelay = sharedPreferences.getInt(MyPREFS_DawnFadeRate, 5);
                // Step size for the dawn; runnableBrightness adds it every 300 ms.
                deltaBrightness = .0015f * dawnDelay * dawnDelay / 25;

                //Start the volume fade
                SingletonHelper.getHandlerVolume().postDelayed(runnableVolume, 300);

                //Set Brightness AGAIN, after start
                updateBrightness(0f);

                // Auto-dismiss after WAKELOCK_TIMEOUT unless keep-awake is on.
                if (!keepAwake) {
                    SingletonHelper.getHandlerReleaseWakeLock().postDelayed(runnableReleaseWakelock, WAKELOCK_TIMEOUT);
                }
                // Starts the dawn and clock loop 300 ms from now.
                SingletonHelper.getHandlerBrightness().postDelayed(runnableBrightness, 300);

                // Starts the vibrate loop 300 ms from now.
                SingletonHelper.getHandlerVibrate().postDelayed(runnableVibrate, 300);

            } else {
                // Already playing and a snooze relaunch: only the fade, dawn and release timers
                // restart, since the player keeps its source and position.
                if (getIntent().getBooleanExtra(IS_SNOOZE, false)) {
                    //Reset fade

                    int dawnDelay = sharedPreferences.getInt(MyPREFS_DawnFadeRate, 5);
                    deltaBrightness = .0015f * dawnDelay * dawnDelay / 25;

                    //Start the volume fade
                    SingletonHelper.getHandlerVolume().postDelayed(runnableVolume, 300);

                    //Set Brightness AGAIN, after start
                    updateBrightness(0f);

                    if (!keepAwake) {
                        SingletonHelper.getHandlerReleaseWakeLock().postDelayed(runnableReleaseWakelock, WAKELOCK_TIMEOUT);
                    }

                    SingletonHelper.getHandlerBrightness().postDelayed(runnableBrightness, 300);
                }
            }
        } catch (Exception e) {
            // Any exception from the tone setup ends here after a hit is sent; the burn-in loop
            // below still starts.
            helperFunctions.sendHit("AlarmScreen", "AlarmScreen General Failure.", alarmTone + ", " + e.toString() + ", " + e.getMessage(),"AS.onCreate","Uri 1","Uri 2","d","d2",.123f,.456f);
            MainLogger.debugPrintStackTrace(e); }

        //Start Screen Burn in Protection Block
        SingletonHelper.getHandlerBrightness().postDelayed(runnableTinyPixel_AS, 600);

        // Bound after the post; the 600 ms delay lets this assignment happen before the first run
        // touches the view.
        tinyPixel = findViewById(R.id.tiny_pixel);

        viewAS = getWindow().getDecorView();

        ImageView alarmView = (ImageView) viewAS.findViewById(R.id.alarm_screen_image);

    }//end onCreate

    /**
     * Switches the bar into snooze mode: label, blue tint, and snoozed = true, which turns on the
     * floor in updateVolume and makes seek-bar drags set the minimum.
     */
    private void setSnoozeBar() {

        //Update label
        TextView textViewSnoozeWakeVolume = (TextView) findViewById(R.id.textViewSnoozeWakeVolumeLabel);
        textViewSnoozeWakeVolume.setText(getString(R.string.snooze_volume));

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarSnoozeWakeVolume);
        // Tints the progress track blue; the thumb only on API 16 and later, where getThumb
        // exists.
        seekBar.getProgressDrawable().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.MULTIPLY);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            seekBar.getThumb().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.MULTIPLY);

        //set snoozed to true
        snoozed = true;
    }


    /**
     * Saves snoozed so onCreate can restore snooze mode after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(SI_SNOOZED, snoozed);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returns a file URI for a random entry in the app's music folder, or null when the folder is
     * missing or empty or the picked name no longer exists.
     */
    private Uri getRandomSong() {

        Uri pathSong = null;
        String songPath = mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "//" + getString(R.string.local_folder_name) + "//";

        //Check if file path exists
        File dir = new File(songPath);
        String filesAudio[];

        if (dir.exists()) {
            filesAudio = dir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    File sel = new File(dir, name);
                    return name.contains(FTYPE1) || name.contains(FTYPE2) || name.contains(FTYPE3) || name.contains(FTYPE4) || name.contains(FTYPE5) || sel.isDirectory();
                }
            });
        } else {
            filesAudio = new String[0];
        }

        if (filesAudio.length > 0) {

            // Math.random is below 1, so the index lies in 0 to length-1; with 4 files a draw of
            // 0.8 picks index 3.
            int index = (int) (Math.random() * filesAudio.length);

            // The doubled slashes come from this string; File normalises repeated separators.
            songPath = mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "//" + getString(R.string.local_folder_name) + "//" + filesAudio[index];

            File pFile = new File(songPath);

            // Guards against a file removed between listing and picking; the miss is reported as a
            // hit and null is returned.
            if (pFile.exists()) {
                pathSong = Uri.fromFile(pFile);
            } else {
                helperFunctions.sendHit("AlarmScreenActivity", "Problem setting Random Song, Target File does not Exist!", songPath, "AS.getRandomSong","Uri 1","Uri 2","d","d2",.123f,.456f);
            }

        }

        return pathSong;

    }


    /**
     * Reads the bundled stream_targets.json, an object with a "data" array of objects each holding
     * a "url", and returns one URL not in the disabled set, chosen at random.
     */
    private String getRandomStream(SharedPreferences sharedPreferences) throws IOException, JSONException {

        InputStream is = getAssets().open("stream_targets.json");
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();

        // A missing "data" or "url" key throws JSONException, which reaches onCreate's outer
        // catch.
        JSONArray dataArray = new JSONObject(new String(buffer, "UTF-8")).getJSONArray("data");
        // SongsSetKey holds the URLs of the streams that are switched off.
        Set<String> disabledSongs = sharedPreferences.getStringSet(MyPREFS_SongsSetKey, new HashSet<String>());
        List<String> enabledSongs = new ArrayList<>();

        for (int a = 0; a < dataArray.length(); a++) {
            String url = dataArray.getJSONObject(a).getString("url");
            if (!disabledSongs.contains(url)) {
                enabledSongs.add(url);
            }
        }

        // All streams switched off returns the local random-song name, which onCreate then plays
        // from the music folder.
        if (enabledSongs.isEmpty()) {
            return "Random Daily Song";
        }

        // Uniform pick over the enabled list; with 3 enabled URLs a draw of 0.5 gives index 1.
        return enabledSongs.get((int) (Math.random() * enabledSongs.size()));

    }


    /**
     * super is not called, so the back key only shows the toast and the screen stays.
     */
    @Override
    public void onBackPressed() {
        //No quitting with the back button.
        SingletonHelper.Toast27(this, getString(R.string.Please_use_Home_button_to_minimize_during_snooze), Toast.LENGTH_SHORT);
    }

    /**
     * Asks for confirmation; OK runs dismissAlarm and Cancel leaves everything running. The dialog
     * is kept in alertDialog so onPause can close it.
     */
    private void showDismissDialog() {

        //build alert dialog
        AlertDialog.Builder alertDialogBuilderGeneral = sHelper.getAlertDialogBuilderGeneral(this);

        // set title
        alertDialogBuilderGeneral.setTitle(getString(R.string.Dismiss_alarm));

        //set Dialog buttons
        alertDialogBuilderGeneral
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismissAlarm();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        //Respect display settings.
        alertDialog = sHelper.getAlertDialogGeneral(alertDialogBuilderGeneral);

        //Show the dialog box
        alertDialog.show();

    }

    /**
     * The window flags let the screen appear over the lock screen, wake the display and stay on;
     * they are added on every resume because onPause clears KEEP_SCREEN_ON and dismissAlarm clears
     * all four.
     */
    @Override
    protected void onResume() {

        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        //Acquire a wake lock that turns the screen on
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(
                Context.POWER_SERVICE);

        // One wake lock per activity instance, created lazily and reused across resumes.
        if (mWakeLock == null) {
            mWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP),
                    TAG);
        }
        //Added a check to deal with some IllegalStateExceptions being thrown
        if (!mWakeLock.isHeld()) {
            // Acquired without a timeout; onPause and dismissAlarm release it.
            mWakeLock.acquire();
        }

        // Fetched here so dismissAlarm can cancel vibration while the screen is in front.
        vibrator = sHelper.getVibrator(this);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Gives back what onResume took and closes the dismiss dialog; the handler loops keep running,
     * so the alarm continues behind other screens.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        //turn off keepScreenOn
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (alertDialog != null){
            if(alertDialog.isShowing()){
                alertDialog.dismiss();
            }
            alertDialog = null;
        }

        vibrator = null;

        // sHelper's vibrator is cleared too; dismissAlarm asks sHelper for one again when it needs
        // it.
        sHelper.setVibrator(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Resets the thumb tint and drops the background bitmap; the volume, vibrate and brightness
     * handlers are not cleared here, so their loops outlive the activity until dismissAlarm clears
     * them.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarSnoozeWakeVolume);
            seekBar.getThumb().setColorFilter(Color.CYAN, android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        ImageView background = (ImageView) findViewById(R.id.alarm_screen_image);
        background.setImageBitmap(null);

        // A recreated screen posts its own loop in onCreate.
        SingletonHelper.getHandlerBrightness().removeCallbacks(runnableTinyPixel_AS);

    }//end OnDestroy.

    /**
     * Adds delta to the shared iVolume, clamps it to the user maximum, to the floor while snoozed,
     * then to 0 to 100, converts it to the player's 0 to 1 scale on a log curve and stores the
     * clamped value back.
     */
    private void updateVolume(Double delta) {

        Double iVolumeTemp = sHelper.getiVolume() + delta;

        //Cap at the user's maximum volume
        if (iVolumeTemp > iVolumeMaxSetting) {
            // The user maximum is checked first, so a seek-bar level above it is cut back here.
            iVolumeTemp = (double) iVolumeMaxSetting;
        }
        //Safe check if going below snooze minimum volume
        if (iVolumeTemp < iVolumeMinSetting && snoozed) {
            iVolumeTemp = (double) iVolumeMinSetting;
        }
        //Safe check - Final out of bounds safety check
        if (iVolumeTemp < 0) {
            iVolumeTemp = 0d;
        } else if (iVolumeTemp > INT_VOLUME_MAX) {
            iVolumeTemp = (double)INT_VOLUME_MAX;
        }

            //Map the linear volume onto a logarithmic curve
            float fVolumeTemp = 1 - ((float) Math.log(INT_VOLUME_MAX - iVolumeTemp) / (float) Math.log(INT_VOLUME_MAX));
            // Curve 1 - ln(100 - v)/ln(100): v = 50 gives about 0.15, v = 90 gives 0.5, v = 99
            // gives 1.0, and v = 100 gives infinity, which the clamp below turns into 1.0. Low
            // settings stay quiet and the top units carry most of the loudness.
            Float fVolume = fVolumeTemp;

            MainLogger.debugLog("AS.updateVolume", "iVolume: " + iVolumeTemp + ", fVolume: " + fVolume + ", DeltaVolume2: " + delta, Log.INFO);

            //Particularly important on start with volume 0!
            if (iVolumeTemp == 0) {
                fVolume = 0f;
            }

            //Keep the player volume in range
            if (fVolume < FLOAT_VOLUME_MIN) {
                fVolume = FLOAT_VOLUME_MIN;
            } else if (fVolume > FLOAT_VOLUME_MAX) {
                fVolume = FLOAT_VOLUME_MAX;
            }

            //Updated Volume triggers here
            mPlayerAS.setVolume(fVolume, fVolume);

            // Stores the clamped value, so the next step starts from the limit rather than from an
            // overshoot.
            sHelper.setiVolume(iVolumeTemp);
    }

    /**
     * Adds delta to the shared brightness b and paints the background as HSV (225, 1 - .85b, b): a
     * dark saturated blue at b = .09 that becomes a pale light blue at b = 1. The picture fades in
     * over it.
     */
    private void updateBrightness(float delta) {

        Double brightness = sHelper.getBrightness() + delta;
        String brightnessString = String.format(Locale.US, "%.3f", brightness);

        float[] hsv_array = SingletonHelper.getHsvArray();

        hsv_array[0] = 225f;
        hsv_array[1] = (float) (1.0f - (1.0f * brightness * .85));  //to 85%.  Make the background blue as well.
        hsv_array[2] = (float) (1.0f * brightness);

        int color = Color.HSVToColor(hsv_array);

        viewAS.setBackgroundColor(color);

        ImageView alarmView = (ImageView) viewAS.findViewById(R.id.alarm_screen_image);
        // Picture alpha is 1 - (1 - b)^2: b = .09 gives about .17, b = .5 gives .75, b = 1 gives
        // 1.
        alarmView.setAlpha(1.0f - (float) ((1.0 - brightness) * (1.0 - brightness)));
        // Tint alpha 255(1 - b) falls from 232 at b = .09 to 0 at b = 1 while its blue channel
        // 127.5b^2 rises, so the overlay thins as the dawn advances.
        alarmView.setColorFilter(Color.argb((int) (255 * (1 - brightness)), 0, 0, (int) (255 * .5 * brightness * brightness)));

        // The array comes from SingletonHelper and is written back, so the next call starts from
        // the same object.
        SingletonHelper.setHsvArray(hsv_array);

        SingletonHelper.setBrightness(brightness);
    }

    /**
     * Tears down everything the alarm started: window flags, wake lock, player and all
     * SingletonHelper handlers. It then cancels a pending snooze, sets the stream volume,
     * reschedules alarms and broadcasts the dismissal. After the analytics it opens the list or
     * details screen when unlocked, and finishes.
     */
    private void dismissAlarm() {

        //prevent a re-run of the background process and reset snooze!!
        SingletonHelper.snoozeTimeMillis = Long.MAX_VALUE;
        //Turn off screen on
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // The player is muted, stopped, reset to idle and stripped of listeners, so the shared
        // player starts the next alarm with no source and no stale callbacks.
        mPlayerAS.setVolume(0f, 0f);
        mPlayerAS.stop();
        mPlayerAS.reset();
        mPlayerAS.setOnPreparedListener(null);
        mPlayerAS.setOnBufferingUpdateListener(null);

        //Reset iVolume for next alarm
        sHelper.setiVolume(0.0);
        // The next screen starts from iVolume 0; onCreate sets its own positive step before fading
        // in.
        sHelper.setDeltaVolume(-1 * volumeFadeRate);

        //Final Reset of Volume Clock
        SingletonHelper.getHandlerVolume().removeCallbacksAndMessages(null);

        // Ends the vibrate loop; vibrator.cancel below stops any pattern already running.
        SingletonHelper.getHandlerVibrate().removeCallbacksAndMessages(null);

        //Final Reset of MPlayer Clock
        handlerMPlayerTimeout.removeCallbacksAndMessages(null);

        //Reset Brightness
        SingletonHelper.setBrightness(initialBrightness);
        //Mark direction to fade out
        deltaBrightness = -0.01f;

        // Clearing the brightness handler also ends the burn-in pixel loop, which runs on it.
        SingletonHelper.getHandlerBrightness().removeCallbacksAndMessages(null);

        // No snooze reopen or auto-dismiss can fire after this.
        SingletonHelper.getHandlerSnooze().removeCallbacksAndMessages(null);
        SingletonHelper.getHandlerReleaseWakeLock().removeCallbacksAndMessages(null);

        //Toast notification.
        SingletonHelper.Toast27(this, getString(R.string.Alarm_dismissed), Toast.LENGTH_SHORT);

        // onPause sets vibrator to null, so it is fetched again when dismiss runs after a pause,
        // for example from the release timer.
        if (vibrator == null) {
            vibrator = sHelper.getVibrator(this);
        }
        vibrator.cancel();

        //Cancel any scheduled snooze
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Built the same way as in setSnooze (same service, request code -1), so it matches the
        // scheduled one and cancel removes a pending snooze; extras take no part in the match.
        PendingIntent pendingIntent = createPendingIntent(this, null);

        alarmManager.cancel(pendingIntent);

        //Restore the previous alarm stream volume.
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        SharedPreferences sharedPreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        int oldVolume = sharedPreferences.getInt(MyPREFS_OldVolume, 100);

        // Flags 0 change the alarm stream level without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, oldVolume, 0);

        //Send out alarm reset if repeating.  Any silenced alarms that need to go off will be reset here.
        AlarmManagerHelper.setAlarms(mContext);

        Intent intent = new Intent(ALARM_DISMISSED_EVENT);
        // Sent through LocalBroadcastManager, so only receivers in this app's process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        //Check which repeat test group the user is in
        boolean repeatGroup = ((helperFunctions.getUserID())[0]%2 == 0);
        // Replaced below unless the package lookup throws, in which case this text starts the
        // segment string.
        String userSegments = "PackageName Error, ";

        String strDate;

        try {
            //Loads app's install date and time
            long appInstallTime = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;

            // Install time formatted with a 24-hour pattern for the analytics hit.
            strDate = "" + DateFormat.format("M/d/yyyy HH:mm", new Date(appInstallTime));
        } catch (PackageManager.NameNotFoundException e) {
            MainLogger.debugLog("AS.dismissAlarm","Error setting date: " + e.getMessage(), Log.INFO);

            strDate = "Error getting install time.";
        }

        try {
            long installTime = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;

            // 604800000 ms fits in an int, so computing it in int before widening to long does not
            // overflow.
            long weekInMilliseconds = 7 * 24 * 60 * 60 * 1000;

            Calendar installCalendar = Calendar.getInstance();
            Calendar installPlusWeek = Calendar.getInstance();
            Calendar now = Calendar.getInstance();

            installCalendar.setTimeInMillis(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime);
            installPlusWeek.setTimeInMillis(installTime + weekInMilliseconds);
            now.setTimeInMillis(System.currentTimeMillis());

            long now2 = System.currentTimeMillis();

            //Mark installs younger than a week as new
            userSegments = "New, ";
            // An install younger than 7 days keeps "New, "; otherwise the prefix becomes "Old, ".
            if (now2 < installTime + weekInMilliseconds) {
                userSegments += "";
            } else {
                userSegments = "Old, ";
            }
        } catch (Exception e) {
        }

        // Segments come from the low bits of the two user id numbers: with a first number of 6, 6
        // % 2 = 0 gives Repeat A, 6 % 4 = 2 gives TimePicker B and 6 % 8 = 6 gives Auto-Dismiss B.
        userSegments += (helperFunctions.getUserID())[0] % 2 == 0 ? "Repeat A, " : "Repeat B, ";
        userSegments += (helperFunctions.getUserID())[0] % 4 < 2 ? "TimePicker A, " : "TimePicker B, ";
        userSegments += (helperFunctions.getUserID())[0] % 8 < 4 ? "Auto-Dismiss A, " : "Auto-Dismiss B, ";
        userSegments += (helperFunctions.getUserID())[1] % 2 < 1 ? "Tutorial A, " : "Tutorial B, ";
        userSegments += (helperFunctions.getUserID())[1] % 4 < 2 ? "InstantSnooze A, " : "InstantSnooze B, ";
        userSegments += (helperFunctions.getUserID())[1] % 8 < 4 ? "Vibrate A, " : "Vibrate B, ";


        // Both branches send the same hit; the segment string already records the group.
        if (repeatGroup) {
            helperFunctions.sendHit("AlarmScreenActivity", "Alarm Dismiss Pressed!", "Manually dismissed!", "AS.onCreate",userSegments,strDate,"d","d2",.123f,.456f);
        } else {
            helperFunctions.sendHit("AlarmScreenActivity", "Alarm Dismiss Pressed!", "Manually dismissed!", "AS.onCreate",userSegments,strDate,"d","d2",.123f,.456f);
        }

        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);

        boolean locked;

        // isKeyguardLocked exists from API 16; earlier releases use inKeyguardRestrictedInputMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            locked = keyguardManager.isKeyguardLocked();
        } else {
            locked = keyguardManager.inKeyguardRestrictedInputMode();
        }
        MainLogger.debugLog("AS.dismissAlarm", "Locked: " + locked, Log.INFO);

        //Only return to the app when the screen is unlocked
        if (!locked) {
            // On a locked device no screen is opened, so dismissing only finishes this one.
            Intent nextIntent;

            // A preview returns to AlarmDetailsActivity with the previewed id in both extras; a
            // real alarm returns to the list.
            if (getIntent().getBooleanExtra("isPreviewExtra", false)) {
                // SINGLE_TOP reuses an instance already on top instead of stacking another.
                nextIntent = new Intent(mContext, AlarmDetailsActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                long id = getIntent().getLongExtra("previewIdExtra", -1);
                MainLogger.debugLog("AlarmScreen.dismissAlarm", "Dismissed Preview.  PREVIEW_ID: " + id, Log.INFO);
                nextIntent.putExtra("previewIdExtra", id);
                nextIntent.putExtra(ID, id);

            } else {
                nextIntent = new Intent(mContext, AlarmListActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            startActivity(nextIntent);
        }


        //Log the dismissal.
        helperFunctions.sendHit("AlarmScreenActivity", "Alarm Dismiss Pressed!", "Manually dismissed!", "AS.onCreate",userSegments,strDate,"d","d2",.123f,.456f);

        // Finishes after every timer is cleared, so nothing reopens the screen.
        finish();

    }

    /**
     * Drops the background bitmap, the largest object this screen holds, and requests a
     * collection.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        ImageView background = (ImageView) findViewById(R.id.alarm_screen_image);
        background.setImageBitmap(null);

        System.gc();
    }



    ///////////////////SnoozeCode/////////////////////////
    public void setSnooze(long millis) {

        // Schedules an exact wake-up millis from now through AlarmService, records the time in
        // SingletonHelper.snoozeTimeMillis, and shows the target time in a toast; the regular
        // alarms are rescheduled before the snooze is set.
        PendingIntent pendingIntent = createPendingIntent(mContext, null);

        SingletonHelper.snoozeTimeMillis = System.currentTimeMillis() + millis;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(SingletonHelper.snoozeTimeMillis);

        //Reset any repeating alarms
        AlarmManagerHelper.setAlarms(mContext);
        //Then set snooze below
        setAlarm(mContext, calendar, pendingIntent);

        // Two-digit padding by hand: minute 5 becomes "05", and seconds are padded the same way.
        String strMinuteSnooze = String.valueOf(calendar.get(Calendar.MINUTE)).length() < 2 ? "0" + String.valueOf(calendar.get(Calendar.MINUTE)) : String.valueOf(calendar.get(Calendar.MINUTE));
        String strSecondSnooze = String.valueOf(calendar.get(Calendar.SECOND)).length() < 2 ? "0" + String.valueOf(calendar.get(Calendar.SECOND)) : String.valueOf(calendar.get(Calendar.SECOND));

        int iHourSnooze;

        //Adjust hours to 24 hour clock if the the user defines it!
        if (mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).getBoolean(MyPREFS_Format24HrKey, false)) {
            iHourSnooze = calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            // HOUR gives 0 to 11, so noon and midnight show as 12; a snooze due at 14:05:07 shows
            // as 2:05:07.
            iHourSnooze = calendar.get(Calendar.HOUR);

            if (iHourSnooze == 0) {
                iHourSnooze = 12;
            }
        }
        String strHourSnooze = String.valueOf(iHourSnooze);

        SingletonHelper.Toast27(this, getString(R.string.Snooze_set_for) + " " + strHourSnooze + ":" + strMinuteSnooze + ":" + strSecondSnooze, Toast.LENGTH_SHORT);

    }

    /**
     * Uses the most exact scheduling call the release offers: idle-exempt exact on Marshmallow and
     * later, an alarm-clock entry on Lollipop, exact on KitKat, and plain set before that, when
     * set was still exact.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static void setAlarm(Context context, Calendar calendar, PendingIntent pendingIntent) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

    }

    //Alarm manager code
    private PendingIntent createPendingIntent(Context context, AlarmModel item) {

        //Alarm manager code
        Intent intent = new Intent(context, AlarmService.class);

        //Get data from intent
        String name = getIntent().getStringExtra(NAME);
        int timeHour = getIntent().getIntExtra(TIME_HOUR, 0);
        int timeMinute = getIntent().getIntExtra(TIME_MINUTE, 0);
        String alarmTone = getIntent().getStringExtra(TONE);
        // Also reassigns alarmBackground from the intent, the same value onCreate stored.
        alarmBackground = getIntent().getStringExtra(BACKGROUND);

        intent.putExtra(NAME, name);
        intent.putExtra(TIME_HOUR, timeHour);
        intent.putExtra(TIME_MINUTE, timeMinute);
        intent.putExtra(TONE, alarmTone);
        intent.putExtra(BACKGROUND, alarmBackground);
        intent.putExtra(IS_SNOOZE, true);

        // Carries the preview id so a dismissed snooze of a preview returns to the details screen.
        if (getIntent().getBooleanExtra("isPreviewExtra", false)) {

            long id = getIntent().getLongExtra("previewIdExtra", -1);
            intent.putExtra("previewIdExtra", id);
            MainLogger.debugLog("AlarmScreen.createPendingIntent", "Created pIntent!  PREVIEW_ID: " + id, Log.INFO);

        }

        PendingIntent pendingIntent;

        // Android 8 and later need a service started from an alarm to run as a foreground service,
        // hence getForegroundService there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // A fixed request code of -1 with FLAG_UPDATE_CURRENT means every call yields the same
            // PendingIntent with refreshed extras, which lets dismissAlarm cancel what setSnooze
            // scheduled.
            pendingIntent = PendingIntent.getForegroundService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {

            pendingIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;

    }

    /**
     * Chooses among a bundled asset, a daily image from the app's picture folder and a user image.
     * It then decodes a region matching the view's aspect ratio and sets it on the image view. An
     * exception that escapes the decoders ends the method and leaves the previous image in place.
     */
    private void setBackgroundPreview() {

        if (alarmBackground != null && !alarmBackground.equalsIgnoreCase("None")) {

            try {

                final String PICTURES_SUBDIR = "pictures";
                ImageView imageView = (ImageView) findViewById(R.id.alarm_screen_image);
                Bitmap finalBitmap;

                // Asset names in pictures/ are listed so a background equal to one of them loads
                // from the APK rather than from storage.
                List<String> pictures = Arrays.asList(getAssets().list(PICTURES_SUBDIR));

                // Both are 0 before the first layout; the layout listener calls again once real
                // sizes exist.
                int height = imageView.getHeight();
                int width = imageView.getWidth();

                if (pictures.contains(alarmBackground)) {
                    //Load a bundled image
                    try {
                        InputStream inputStream = getAssets().open(PICTURES_SUBDIR + "/" + alarmBackground);
                        finalBitmap = decodeSampledBitmapFromStream(inputStream, width, height);
                        inputStream.close();
                    } catch (Exception e) {
                        MainLogger.debugPrintStackTrace(e);
                        return;
                    }
                } else if (alarmBackground.equals("Random Daily Background")) {

                    //Check if file path exists
                    File dir = new File(mContext.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "//" + getString(R.string.local_folder_name) + "//");
                    String imageFiles[];

                    if (dir.exists()) {
                        //Only load . . . jpg
                        imageFiles = dir.list(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                File sel = new File(dir, name);
                                // Lower-casing makes .JPG match; .jpeg names do not contain ".jpg"
                                // and are skipped.
                                return name.toLowerCase().contains(".jpg") || sel.isDirectory();
                            }
                        });
                    } else {
                        return;
                    }

                    //Pick a background that changes daily
                    Calendar calendar = Calendar.getInstance();
                    // With day of year 45, day of week 3 and day of month 14 the value is 45*3 +
                    // 14 = 149; with 5 images that is image 4. An empty folder makes the modulus
                    // zero, which throws and is caught below, so no image is set.
                    int index = (calendar.get(Calendar.DAY_OF_YEAR) * calendar.get(Calendar.DAY_OF_WEEK) + calendar.get(Calendar.DAY_OF_MONTH)) % imageFiles.length;

                    String uriImageString = dir + "//" + imageFiles[index];

                    Uri bitmapUri = Uri.parse(uriImageString);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // Before KitKat the doubled slashes are collapsed in the URI string.
                        bitmapUri = Uri.parse(uriImageString.replace("//", "/"));
                    }

                    final String imageURI;

                    // On KitKat and later the path comes from the MediaStore query in getPath,
                    // which falls back to the URI's own path when the query gives no cursor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        imageURI = getPath(bitmapUri);
                    } else if ((new File(alarmBackground)).exists()) {
                        imageURI = alarmBackground;
                    } else if ((new File(bitmapUri.toString())).exists()) {
                        imageURI = bitmapUri.toString();
                    } else {
                        imageURI = ImageFilePath.getPath(this, bitmapUri);
                    }

                    File imageFile = new File(imageURI);
                    FileInputStream in = new FileInputStream(imageFile);

                    // KitKat and later decode through the open stream's descriptor; older releases
                    // decode by path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        finalBitmap = decodeSampledBitmapFromFileInputStream(in, width, height);
                    } else {
                        finalBitmap = decodeSampledBitmapFromFilePath(imageURI, width, height);
                    }
                    in.close();
                } else {
                    //Load a user selected image
                    Uri bitmapUri = Uri.parse(alarmBackground);

                    final String imageURI;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        imageURI = getPath(bitmapUri);
                    } else if ((new File(alarmBackground)).exists()) {
                        imageURI = alarmBackground;
                    } else if ((new File(bitmapUri.toString())).exists()) {
                        imageURI = bitmapUri.toString();
                    } else {
                        // Last resort before KitKat: asks the media provider for the file path.
                        imageURI = getRealPathFromURI_Image(bitmapUri);
                    }

                    File imageFile = new File(imageURI);
                    FileInputStream in = new FileInputStream(imageFile);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        finalBitmap = decodeSampledBitmapFromFileInputStream(in, width, height);
                    } else {
                        finalBitmap = decodeSampledBitmapFromFilePath(imageURI, width, height);
                    }
                    in.close();

                }
                //Clean up before showing the bitmap.

                System.gc();

                // finalBitmap is null when a decoder failed, which clears the image.
                imageView.setImageBitmap(finalBitmap);

                System.gc();

            } catch (Exception e) {

                MainLogger.debugPrintStackTrace(e);

            }

        }
    }

    /**
     * Reads only the image bounds, crops a centred region with the target aspect, decodes it
     * downsampled, then scales it to exactly reqWidth by reqHeight; returns null if decoding
     * throws.
     */
    public Bitmap decodeSampledBitmapFromFilePath(String path, int reqWidth, int reqHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bm = BitmapFactory.decodeFile(path, options);

        //Detect image size
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        //Set crop for Proportional screenResize.
        Rect rect = getCroppedRegion(imageWidth, imageHeight, reqWidth, reqHeight);

        // Sample size here comes from the whole image's bounds rather than from the crop.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap finalBitmap;
        try {
            finalBitmap = BitmapRegionDecoder.newInstance(path, false).
                    decodeRegion(rect, options);

            // The crop already has the view's aspect ratio, so scaling to the exact view size only
            // changes the scale, not the proportions.
            finalBitmap = Bitmap.createScaledBitmap(finalBitmap, reqWidth, reqHeight, true);

            System.gc();

            return finalBitmap;
        } catch (Exception e) {
            MainLogger.debugPrintStackTrace(e);
            return null;
        }

    }

    /**
     * Same steps as the path version, reading from a stream; an IOException shows a format toast
     * and returns null.
     */
    public Bitmap decodeSampledBitmapFromStream(InputStream in, int reqWidth, int reqHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bm = BitmapFactory.decodeStream(in, null, options);

        //Detect image size
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        //Set crop for Proportional screenResize.
        Rect rect = getCroppedRegion(imageWidth, imageHeight, reqWidth, reqHeight);

        // Sample size from the crop: for a 1688 by 3000 crop into 1080 by 1920 the halves are 844
        // by 1500, not above the request, so 1 is used.
        options.inSampleSize = calculateInSampleSize(rect, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap finalBitmap;
        try {

            finalBitmap = BitmapRegionDecoder.newInstance(in, false)
                    .decodeRegion(rect, options);

        } catch (IOException e) {
            MainLogger.debugPrintStackTrace(e);
            SingletonHelper.Toast27(this,getString(R.string.Cant_load_file__Please_use_JPG_or_PNG_format),Toast.LENGTH_SHORT);
            return null;
        }

        finalBitmap = Bitmap.createScaledBitmap(finalBitmap, reqWidth, reqHeight, true);

        System.gc();

        return finalBitmap;

    }

    /**
     * Same steps, with the region decoder reading through the stream's file descriptor; an
     * IOException shows a format toast and returns null.
     */
    public Bitmap decodeSampledBitmapFromFileInputStream(FileInputStream in, int reqWidth, int reqHeight) {

        FileDescriptor fileDescriptor = null;
        try {

            //Load in bitmap for image detection
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bm = BitmapFactory.decodeStream(in, null, options);

            //Detect image size
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;

            //Set crop for Proportional screenResize.
            Rect rect = getCroppedRegion(imageWidth, imageHeight, reqWidth, reqHeight);

            // The region decoder reads through this descriptor rather than through the stream.
            fileDescriptor = in.getFD();

            options.inSampleSize = calculateInSampleSize(rect, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;

            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap finalBitmap;

            finalBitmap = BitmapRegionDecoder.newInstance(fileDescriptor, false).
                    decodeRegion(rect, options);

            finalBitmap = Bitmap.createScaledBitmap(finalBitmap, reqWidth, reqHeight, true);

            System.gc();

            return finalBitmap;
        } catch (IOException e) {
            MainLogger.debugPrintStackTrace(e);
            SingletonHelper.Toast27(this,getString(R.string.Cant_load_file__Please_use_JPG_or_PNG_format),Toast.LENGTH_SHORT);
            return null;
        }

    }

    /**
     * Doubles the factor while both halved dimensions divided by it stay above the request. A 3376
     * by 6000 region for 1080 by 1920 has halves 1688 by 3000, both larger, so it becomes 2; then
     * 844 fails, giving 2 and a decoded size of 1688 by 3000.
     */
    public static int calculateInSampleSize(Rect rect,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of the region
        int height = rect.bottom - rect.top;
        int width = rect.right - rect.left;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // halves larger than the requested size.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;

    }

    /**
     * Same rule, using the full image bounds from a bounds-only decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;

    }

    /**
     * Returns the largest centred rectangle with the request's height-to-width ratio. For a 4000
     * by 3000 image and a 1080 by 1920 view the ratio is 1.778, the image is relatively wider, so
     * width is cut: diff = 4000 - 1687 = 2313 and the rect spans x 1156 to 2844 over the full
     * height.
     */
    private Rect getCroppedRegion(int imageWidth, int imageHeight, int reqWidth, int reqHeight) {
        Rect rect;

        final float reqAspect = (float) reqHeight / (float) reqWidth;
        final float imageAspect = imageHeight / (float) imageWidth;

        //if the image is longer while we keep width how much taller will it be
        //if the number is < destination the new image is shorter
        if (imageAspect >= reqAspect) {
            //get the difference between the heights and slice it in to halves
            int diff = imageHeight - (int) ((float) imageWidth * reqAspect);
            // Taller image: 1000 by 3000 into 1080 by 1920 gives diff = 3000 - 1777 = 1223, so
            // rows 611 to 2389 are kept.
            int top = Math.abs(diff) / 2;
            int bottom = imageHeight - Math.abs(diff) / 2;

            rect = new Rect(0, top, imageWidth, bottom);

        } else {
            //if the number is >= destination the new image is wider while the height is kept
            int diff = imageWidth - (int) ((float) imageHeight / reqAspect);
            int left = Math.abs(diff) / 2;
            int right = imageWidth - Math.abs(diff) / 2;

            rect = new Rect(left, 0, right, imageHeight);
        }

        return rect;
    }

    /**
     * Scales the bitmap to fit inside alarm_picture_sample keeping its aspect, sets it, and
     * recycles the input, which callers must not use afterwards. A 1000 by 2000 bitmap in a 500 by
     * 500 view has ratios 4 and 2, so height wins and it becomes 250 by 500.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void fitBitmapToView(Bitmap scaledBitmap) {

        int viewHeight = ((ImageView) findViewById(R.id.alarm_picture_sample)).getHeight();
        int viewWidth = ((ImageView) findViewById(R.id.alarm_picture_sample)).getWidth();
        ImageView imageView = (ImageView) findViewById(R.id.alarm_picture_sample);

        try {

            int bitmapHeight = scaledBitmap.getHeight();
            int bitmapWidth = scaledBitmap.getWidth();

            float ratioY = (float) bitmapHeight / (float) viewHeight;
            float ratioX = (float) bitmapWidth / (float) viewWidth;

            Bitmap fittedBitmap;

            if (ratioY > ratioX) {
                //use height
                fittedBitmap = Bitmap.createScaledBitmap(scaledBitmap, bitmapWidth * viewHeight / bitmapHeight, viewHeight, true);
            } else {
                //use width
                fittedBitmap = Bitmap.createScaledBitmap(scaledBitmap, viewWidth, bitmapHeight * viewWidth / bitmapWidth, true);
            }

            imageView.setImageBitmap(fittedBitmap);

            scaledBitmap.recycle();

        } catch (Exception e) {
            MainLogger.debugPrintStackTrace(e);
        }

        System.gc();

    }

    /**
     * Returns the DATA column of the first row; loadInBackground runs the query synchronously on
     * the calling thread.
     */
    private String getRealPathFromURI_Image(Uri contentURI) {
        String result;
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(this, contentURI, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    /**
     * Returns the MediaStore DATA column of the first row, the URI's own path when the query gives
     * no cursor, or null for a null URI.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getPath(Uri uri) {

        if (uri == null) {
            return null;
        }

        //If URI is not null, look up its file path
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }

        return uri.getPath();
    }//end getPath


    /**
     * Applies the saved language to this activity's base context before setContentView, so the
     * layout inflates with it.
     */
    public void getLocale() {
        applyLocale(getBaseContext());
    }

    /**
     * Applies the language stored under "LocaleKey" in "MyPrefs" to the context's resources; the
     * list screen applies it the same way.
     */
    static void applyLocale(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        //Set current locale
        if (sharedPreferences.contains("LocaleKey")) {

            String newLocale = (sharedPreferences.getString("LocaleKey", Locale.getDefault().getLanguage()));

            try {

                // A stored empty string falls through to the system language and then to "en".
                if (newLocale == null || newLocale.isEmpty()) {
                    newLocale = Resources.getSystem().getConfiguration().locale.getLanguage();
                }
                if (newLocale == null || newLocale.isEmpty()) {
                    newLocale = "en";
                }

                Locale locale = new Locale(newLocale);

                // Also changes the JVM default locale, which affects formatting calls that pass no
                // Locale.
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;

                context.getResources().updateConfiguration(config,
                        context.getResources().getDisplayMetrics());

            } catch (Exception e) {
                //Keep the current locale if it can't be changed
            }
        }
    }

    /**
     * Hours 12 to 23 are PM and 0 to 11 AM; 24-hour mode returns an empty string so the label
     * disappears.
     */
    private String getAmPmDisplay(int hourOfDay, boolean format24Hr) {

        //No AM/PM marker for 24 hr time.
        if (format24Hr) {
            return "";
        }

        if (hourOfDay >= 12) {
            return "PM";
        }

        return "AM";
    }

    /**
     * 12-hour mode maps 13 to 23 down by 12 and 0 to 12, leaving 1 to 12 unchanged: 0 shows 12, 12
     * shows 12, 15 shows 3.
     */
    @SuppressLint("DefaultLocale")
    private int getHourDisplay(int hour, boolean format24Hr) {

        int newHour = hour;

        if( !format24Hr ) {
            if (newHour >= 13) {
                newHour -= 12;
            }
            if (newHour == 0) {
                newHour = 12;
            }
        }
        return newHour;
    }

}
