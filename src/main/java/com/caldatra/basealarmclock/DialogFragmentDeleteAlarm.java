package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether to delete the alarm whose id is in the arguments under ALARM_ID; Yes reports the id
 * to the host activity, No only closes the dialog.
 */
public class DialogFragmentDeleteAlarm extends DialogFragment {

    static final String ALARM_ID = "id";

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
        // Without the argument the id is -1. Yes still reports it, and deleting id -1 removes no
        // row.
        final long id = getArguments().getLong(ALARM_ID, -1);
        // The id comes from the arguments, so a dialog rebuilt after rotation keeps it.
        return SingletonHelper.getInstance().getAlertDialogBuilderDeleteAlarm(getActivity())
                .setTitle(getString(R.string.Delete_alarm))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // onAttach has checked the host, so this cast holds for the attached activity.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((YesNoListener) getActivity()).onYesDeleteAlarm(id);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    public interface YesNoListener {
        void onYesDeleteAlarm(long id);
    }
}
