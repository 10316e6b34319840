package com.caldatra.basealarmclock;

import android.app.Activity;

// SKELETON: to be written (issue 4)
public class AlarmListActivity extends Activity {
    public interface ActivityDestroyedListener {
        void onActivityDestroyed();
    }
    public static final int PULSE_DURATION = 600;
    public void setAlarmEnabled(long id, boolean isEnabled) { }
    public void startAlarmDetailsActivity(long id) { }
    public void deleteAlarm(long id) { }
}
