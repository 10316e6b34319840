/*
 * Keeps one analytics tracker shared by the whole process, created on the first call and reused
 * afterwards, plus static logging calls that take a tag, message and log level.
 */
package com.caldatra.basealarmclock;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MainLogger{
    private static Tracker sTracker;
    private static GoogleAnalytics sAnalytics;

    public static void debugLog(String TAG, String info, int type) {
    }

    public static void debugLogError(String TAG, String info, int type, Exception e) {
    }

    public static void debugPrintStackTrace(Exception e) {
    }

    /**
     * Synchronized so two threads cannot both see a null tracker and each create one.
     */
    public static synchronized Tracker getDefaultTrackerAndSetScreenName(String screenName, Context context) {
        sAnalytics = GoogleAnalytics.getInstance(context);

        // If creation throws, the tracker stays null, the calls below throw and are swallowed,
        // null is returned, and the next call tries again.
        if (sTracker == null) {
            try {
                //Initialize the Google Analytics tracker
                sTracker = sAnalytics.newTracker(R.xml.global_tracker);
            } catch (Exception e) {
                debugPrintStackTrace(e);
            }

        }
        try {
            sTracker.setScreenName(screenName);
            sTracker.setAnonymizeIp(true);
        } catch (Exception e) {
        }

        return sTracker;
    }
}
