package com.caldatra.basealarmclock;

import android.app.Activity;

// SKELETON: to be written (issue 5)
public class AlarmDetailsActivity extends Activity {
}
