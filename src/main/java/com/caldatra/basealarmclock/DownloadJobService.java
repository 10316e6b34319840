package com.caldatra.basealarmclock;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

/**
 * The job scheduled by DownloadDirectoryContents.download. It hands its extras to
 * DownloadDirectoryIntentService, which does the download, and is then finished.
 */
public class DownloadJobService extends JobService {

    /**
     * Whether the download job is pending or running: a job stays in the pending list until it
     * has finished.
     */
    public static boolean isJobServiceOn(Context context) {
        // getAllPendingJobs also lists a job while it runs, so true covers both states until
        // jobFinished or a false return from onStartJob.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == DownloadDirectoryContents.JOB_ID) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        MainLogger.debugLog("DJS.onStartJob", "(Job) Job started!", Log.INFO);

        PersistableBundle extras = params.getExtras();
        Intent intent = new Intent(this, DownloadDirectoryIntentService.class);
        intent.putExtras(new Bundle(extras));
        // A persisted job carries the skip flag as text; the service reads a boolean.
        intent.putExtra(DownloadDirectoryIntentService.DOWNLOAD_INTENT_SKIP,
                Boolean.parseBoolean(extras.getString(DownloadDirectoryIntentService.DOWNLOAD_INTENT_SKIP)));

        // From Android 8.0 a plain startService from the background is refused, and a service
        // started this way must call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // The service does the work, so the job is finished here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        MainLogger.debugLog("DJS.onStopJob", "(Job) Job stopped!", Log.INFO);
        // False asks the scheduler not to reschedule; the service already started keeps running
        // either way.
        return false;
    }
}
