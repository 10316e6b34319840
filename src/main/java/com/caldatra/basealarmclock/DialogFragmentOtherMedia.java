package com.caldatra.basealarmclock;

import android.app.DialogFragment;

// SKELETON: to be written (issue 5)
public class DialogFragmentOtherMedia extends DialogFragment {
}
