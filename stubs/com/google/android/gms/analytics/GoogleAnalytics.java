/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here serves.
 * It sends nothing anywhere: each tracker keeps and logs its hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The tracker for a tracker configuration resource (res/xml). */
    public Tracker newTracker(int configResId) {
        // configResId is ignored; the library takes the tracker's settings from it.
        return new Tracker();
    }
}
