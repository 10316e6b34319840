/*
 * Asks the user to choose between two alarm categories and reports the chosen row index, 0 or 1,
 * to the host activity through YesNoListener. When the host was started with the isTutorial extra
 * set, the OK button is tinted and pulsed and a hint toast appears. Backing out counts as a No: it
 * logs an analytics hit, shows a discarded-changes toast and calls onNoBirdSongsOrOther.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Toast;

public class DialogFragmentMainBirdsOrOther extends DialogFragment {

    /**
     * Set by the first onCreateDialog call while it is null; later instances do not replace it.
     */
    static DialogFragmentMainBirdsOrOther sInstance;
    /**
     * Index of the selected row; 0 is the first category.
     */
    protected int dialogResult;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        if (!(activity instanceof YesNoListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement YesNoListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (sInstance == null) {
            sInstance = this;
        }
        final CharSequence[] CharSequenceArray = {getString(R.string.Alarm_Theme_Category), getString(R.string.Other_Media)};
        // Reset on each build so the result matches the preselected first row.
        dialogResult = 0;
        // Uses show() rather than create() because the dialog must exist before getButton below
        // can return the positive button.
        AlertDialog myAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.Select_Alarm_Type))
                .setSingleChoiceItems(CharSequenceArray, dialogResult, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogResult = which;
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichB) {
                        ((YesNoListener)getActivity()).onYesBirdSongsOrOther(dialogResult);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((YesNoListener)getActivity()).onNoBirdSongsOrOther(dialogResult);
                        dialogResult = 0;
                    }
                })
                .show();
        // Reads the extra from the intent that started the host activity; an absent extra counts
        // as false.
        if (getActivity().getIntent().getBooleanExtra("isTutorial", false)) {
            Button b = myAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setBackgroundColor(0xFF33B5E5);

            // Pulse the OK button to draw attention during the tutorial
            Animation animation = new AlphaAnimation(0.55f, 1);
            // Alpha runs from 0.55 to 1 and back forever (REVERSE, INFINITE). Each pass lasts
            // PULSE_DURATION ms after a 20 ms offset, so the button keeps fading between 55% and
            // full opacity.
            animation.start();
            animation.setDuration(AlarmListActivity.PULSE_DURATION);
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            b.startAnimation(animation);
            SingletonHelper.Toast27(getActivity(), getString(R.string.Press_OK_to_view_songs), Toast.LENGTH_SHORT);
        }
        return myAlertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled, for example by Back, and not when Yes or No is
        // tapped.
        HelperFunctions helper = new HelperFunctions(getActivity());
        helper.sendHit("AlarmDetailsActivity", "DF MainBirdsOrOther Back Pressed!", "Back Pressed!", "AS.onCreate",
                "B", "B", "d", "d2", 0.123f, 0.456f);
        SingletonHelper.Toast27(getActivity(), getString(R.string.Discarded_Changes), Toast.LENGTH_SHORT);
        ((YesNoListener)getActivity()).onNoBirdSongsOrOther(dialogResult);
        super.onCancel(dialog);
    }

    public interface YesNoListener {
        void onYesBirdSongsOrOther(int choice);
        void onNoBirdSongsOrOther(int choice);
    }
}
