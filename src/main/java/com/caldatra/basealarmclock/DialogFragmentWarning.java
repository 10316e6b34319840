/*
 * Shows a single-button warning dialog whose title is a fixed string resource and whose message
 * comes from SingletonHelper.getWarningMessage(). Pressing OK passes dialogResult, set to 0 when
 * the dialog is built, to the host activity's OKListener.onOK. The first instance to build a
 * dialog is stored in the static sInstance, and later instances leave it unchanged.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragmentWarning extends DialogFragment {
    public interface OKListener {
        void onOK(int position);
    }

    static DialogFragmentWarning sInstance;
    static private SingletonHelper sHelper = SingletonHelper.getInstance();
    protected int dialogResult;

    /**
     * Throws ClassCastException on attach unless the host implements OKListener, because the OK
     * handler casts getActivity() to it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // check if activity implements the interface.
        if (!(activity instanceof OKListener)) {
            // if not, throw an exception
            throw new ClassCastException(activity.toString()
                    + " must implement OKListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (sInstance == null) {
            sInstance = this;
        }

        dialogResult = 0;

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.Warning_Error_Opening_Alarm_Tone___))
                .setMessage(sHelper.getWarningMessage())
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {

                                OKListener listener = (OKListener) getActivity();
                                listener.onOK(dialogResult);
                            }
                        })
                .create();

    }




}
