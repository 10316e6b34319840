/*
 * Starts a download of the app's image and sound folders unless a sync date is already saved in
 * preferences. download() picks an image resolution folder from the largest screen side and builds
 * the source URLs and the local Pictures and Music target folders. On API 21 and above it hands
 * them to a persisted JobScheduler job run by DownloadJobService, unless that service reports it
 * is already on; on older devices it hands them to the AsyncTask from SingletonHelper. mContext
 * must be an Activity whenever download() shows its toast or goes past the early return, since it
 * is then cast to Activity.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;

public class DownloadDirectoryContents {

    /**
     * The presence of this key, whatever its stored value, makes download() skip all work.
     */
    public static final String DownloadSyncDatePref = "downloadSyncDateKey";
    public static final String AssetsInstalledOKPref = "assetsInstalledOKKey";
    static final String UnknownHostWarningCountPref = "unknownHostWarningCountKey";

    Handler handlerOnPageLoad = new Handler();

    /**
     * Text for runnableToast; set just before the runnable is posted to the UI thread.
     */
    String messageString;
    int index;

    /**
     * Cleared at the start of every download() and set true only on the early return, so the value
     * passed on to the job or task is false.
     */
    boolean skip = false;

    private String webPageImageBaseUrl;
    private String webPageSoundBaseUrl;

    private String webPageName;
    private String fileNameTarget;

    /**
     * Static, so each new instance replaces the preference file name that every instance reads.
     */
    static String MyPREFERENCES;

    static HttpURLConnection urlConnection;
    Context mContext;

    DownloadDirectoryAsyncTask downloadDirectoryAsyncTask;

    /**
     * Scheduling again with the same job ID replaces a pending job with that ID instead of adding
     * another.
     */
    static int JOB_ID = 152;    // unique for each job

    Runnable runnableToast = new Runnable() {
        @Override
        public void run() {
            SingletonHelper.Toast27(mContext, messageString, Toast.LENGTH_SHORT);
        }
    };

    public DownloadDirectoryContents(Context context, String myPREFERENCES) {
        messageString = "Toast";
        mContext = context;
        MyPREFERENCES = myPREFERENCES;
    }

    /**
     * showToast matters only on the early return, where it tells the user the files are up to
     * date.
     */
    public void download(boolean showToast) {
        MainLogger.debugLog("DDC.download", "(Job) Download Called!", Log.INFO);

        skip = false;
        SharedPreferences prefs = mContext.getSharedPreferences(MyPREFERENCES, Activity.MODE_PRIVATE);

        // A saved sync date is taken to mean the files are current, and nothing is downloaded.
        if (prefs.contains(DownloadSyncDatePref)) {
            long installDate = prefs.getLong(DownloadSyncDatePref, 0);
            long nowDate = System.currentTimeMillis();

            if (showToast) {
                messageString = mContext.getString(R.string.Files_currently_up_to_date);
                ((Activity) mContext).runOnUiThread(runnableToast);
            }

            MainLogger.debugLog("DDC.download", "(Job) Install OK, skipping!", Log.INFO);
            skip = true;

            return;
        }

        // Allocate an integer to hold the resulting display size
        Point sizePoint = new Point();
        // mContext is cast to Activity here, so a non-Activity context throws ClassCastException.
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();

        // Check the version of Android
        int maxSide;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API Level 17+
            display.getRealSize(sizePoint);
            // Takes the larger side whatever the orientation; e.g. a 1080×2400 screen gives 2400
            // and picks res2560, while 720×1280 gives 1280, which is not above 1280, and picks
            // res1280.
            maxSide = Math.max(sizePoint.y, sizePoint.x);
        } else {
            // Legacy, use deprecated methods instead
            maxSide = Math.max(display.getHeight(), display.getWidth());
        }

        // Pick the image resolution folder that matches the largest screen dimension
        if (maxSide > 1920) {
            //Resolution 2K+
            webPageImageBaseUrl = mContext.getString(R.string.download_target_images) + "res2560/";
        }
        else if (maxSide > 1280)
            webPageImageBaseUrl = mContext.getString(R.string.download_target_images) + "res1920/";
        else
            webPageImageBaseUrl = mContext.getString(R.string.download_target_images) + "res1280/";

        MainLogger.debugLog("DDC.download", "(Job) Install Got Here!", Log.INFO);

        // The image and sound folders are both listed through the same directoryContents.php page
        // appended to each base URL.
        webPageName = "directoryContents.php";
        webPageSoundBaseUrl = mContext.getString(R.string.download_target_sounds);

        String urlPicturesInput = webPageImageBaseUrl + webPageName;
        // Local targets are the app's external Pictures and Music folders plus local_folder_name;
        // the Music one is the folder DialogFragmentStreaming lists.
        File filePicturesOutput = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "//" + mContext.getString(R.string.local_folder_name) + "//");
        String urlSoundsInput = webPageSoundBaseUrl + webPageName;
        File fileSoundsOutput = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "//" + mContext.getString(R.string.local_folder_name) + "//");

        SingletonHelper sHelper = SingletonHelper.getInstance();

        // One-element Boolean array passed to the AsyncTask's execute as its varargs parameters.
        Boolean[] skipIn = new Boolean[1];
        skipIn[0] = skip;

        // JobScheduler exists from API 21; older devices take the AsyncTask path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // When DownloadJobService reports it is on, no further job is scheduled.
            if (!DownloadJobService.isJobServiceOn(mContext)) {

                // The job gets all its inputs in its extras, since a persisted job may run after a
                // reboot; skip is passed as its string form.
                PersistableBundle bundle = new PersistableBundle();
                bundle.putInt("maxDim", maxSide);
                bundle.putString(DownloadDirectoryIntentService.URL_PICTURES_INPUT, urlPicturesInput);
                bundle.putString(DownloadDirectoryIntentService.FILE_PICTURES_OUTPUT, filePicturesOutput.toString());
                bundle.putString(DownloadDirectoryIntentService.URL_SOUNDS_INPUT, urlSoundsInput);
                bundle.putString(DownloadDirectoryIntentService.FILE_SOUNDS_OUTPUT, fileSoundsOutput.toString());
                bundle.putString(DownloadDirectoryIntentService.WEBPAGE_IMAGE_BASE_URL, webPageImageBaseUrl);
                bundle.putString(DownloadDirectoryIntentService.WEBPAGE_SOUND_BASE_URL, webPageSoundBaseUrl);
                bundle.putString(DownloadDirectoryIntentService.DOWNLOAD_INTENT_SKIP, Boolean.toString(skip));

                ComponentName mServiceComponent = new ComponentName(mContext, DownloadJobService.class);

                JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                        mServiceComponent);
                builder.setOverrideDeadline(1); // maximum delay of 1 millisecond
                // A persisted job needs the RECEIVE_BOOT_COMPLETED permission; without it,
                // scheduling fails with an exception.
                builder.setPersisted(true); // persist through reboots
                builder.setExtras(bundle);
                JobInfo myJobInfo = builder.build();
                JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(myJobInfo);
                MainLogger.debugLog("DDC.download", "(Job) JobScheduler Scheduled!", Log.INFO);
            }
            else {
                MainLogger.debugLog("DDC.download", "(Job) Job Service is Already On!", Log.INFO);
            }
        }
        else {

            // The task comes from SingletonHelper for these inputs; only one whose status is not
            // RUNNING is executed.
            downloadDirectoryAsyncTask = sHelper.updateDownloadDirectoryAsyncTask(mContext, urlPicturesInput, filePicturesOutput, urlSoundsInput, fileSoundsOutput, webPageImageBaseUrl, webPageSoundBaseUrl);
            if (downloadDirectoryAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                MainLogger.debugLog("DDC.download", "(Job) download Called Starting Download!", Log.INFO);

                try {
                    // execute throws IllegalStateException on a task whose status is FINISHED,
                    // since an AsyncTask runs only once; the catch reports that instead of
                    // crashing.
                    downloadDirectoryAsyncTask.execute(skipIn);
                } catch (Exception e) {
                    HelperFunctions objFunctions = new HelperFunctions(mContext);
                    objFunctions.sendHit("AlarmListActivity", "Caught multiple Async Execution crash.", e.toString(), "DownloadDirectoryContents.download", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                }
            }
            else {
                MainLogger.debugLog("DDC.download", "(Job) Download already started!", Log.INFO);
            }
        }
    }

}
