package com.caldatra.basealarmclock;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

// SKELETON: to be written (issue 7)
public class DownloadJobService extends JobService {
    public static boolean isJobServiceOn(Context context) { return false; }
    @Override public boolean onStartJob(JobParameters params) { return false; }
    @Override public boolean onStopJob(JobParameters params) { return false; }
}
