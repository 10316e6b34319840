package com.caldatra.basealarmclock;

import android.app.DialogFragment;

// SKELETON: to be written (issue 4)
public class DialogFragmentDeleteAlarm extends DialogFragment {
}
