/*
 * Runs one vibration pattern on a background thread: the constructor gets the vibrator service
 * from the context, and executing the task vibrates.
 */
package com.caldatra.basealarmclock;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;

public class VibrateAlarm extends AsyncTask {
    long[] pattern;
    Vibrator vibrator;
    Context mContext;

    VibrateAlarm(Context context, long[] pattern){
        mContext = context;
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        this.pattern= pattern;
    }

    @Override
    protected Object doInBackground(Object[] objects) {

        // A repeat index of -1 plays the pattern once without looping.
        vibrator.vibrate(pattern, -1);
        return null;
    }
}
