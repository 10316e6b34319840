package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Asks which sound other than the theme songs the alarm plays: streamed songs (index 0), a sound
 * from the device (index 1) or no sound (index 2), and passes that index to the host.
 */
public class DialogFragmentOtherMedia extends DialogFragment {

    public static final int STREAMED_SONGS = 0;
    public static final int DEVICE_SOUND = 1;
    public static final int NO_SOUND = 2;

    /**
     * The index of the selected row, reported by both Yes and No.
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
        // Row order must match STREAMED_SONGS, DEVICE_SOUND and NO_SOUND, since the row index is
        // passed on as the choice.
        final CharSequence[] CharSequenceArray = {getString(R.string.details_streamed_songs), getString(R.string.details_device_sound), getString(R.string.details_no_sound)};
        // Matches the preselected first row, so Yes without a tap reports STREAMED_SONGS.
        dialogResult = STREAMED_SONGS;
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.Other_Media))
                .setSingleChoiceItems(CharSequenceArray, dialogResult, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row index, which equals the matching constant.
                        dialogResult = which;
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichB) {
                        ((YesNoListener) getActivity()).onYesOtherMedia(dialogResult);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((YesNoListener) getActivity()).onNoOtherMedia(dialogResult);
                    }
                })
                .create();
    }

    /**
     * Back or an outside tap reports through the No callback, like the No button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        SingletonHelper.Toast27(getActivity(), getString(R.string.Discarded_Changes), Toast.LENGTH_SHORT);
        ((YesNoListener) getActivity()).onNoOtherMedia(dialogResult);
        super.onCancel(dialog);
    }

    public interface YesNoListener {
        void onYesOtherMedia(int choice);
        void onNoOtherMedia(int choice);
    }
}
