/*
 * Shows a single-choice dialog offering the device's own language (only when its code is in the
 * table), English, and a more-languages row, then hands the chosen language code to the host
 * activity. onAttach requires the host to implement YesNoListener. onCreateDialog reads the device
 * locale, builds parallel lists of row labels and codes, and keeps the current selection in
 * dialogResult. The Yes and No buttons both pass dialogResult to the host, so the host tells them
 * apart only by which callback runs.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DialogFragmentEnglishDeviceOrOther extends DialogFragment {

    /**
     * Set by the first onCreateDialog call while it is null; later instances do not replace it.
     */
    static DialogFragmentEnglishDeviceOrOther sInstance;
    /**
     * Only the code column is read here, by exact match against the device language, and the name
     * column is not used by this code. Both forms of some languages ('id' and 'in', 'nb' and 'no')
     * are listed, so either code matches.
     */
    public final String[][] languages =
            {{"ar", "Arabic"},
            {"bg", "Bulgarian"},
            {"ca", "Catalan"},
            {"cs", "Czech"},
            {"da", "Danish"},
            {"de", "German"},
            {"el", "Greek"},
            {"es", "Spanish"},
            {"et", "Estonian"},
            {"fa", "Farsi"},
            {"fi", "Finnish"},
            {"fr", "French"},
            {"he", "Hebrew"},
            {"hi", "Hindi"},
            {"ht", "Haitian"},
            {"hu", "Hungarian"},
            {"id", "Indonesian"},
            {"in", "Indonesian"},
            {"it", "Italian"},
            {"ja", "Japanese"},
            {"ko", "Korean"},
            {"lt", "Lithuanian"},
            {"lv", "Latvian"},
            {"ms", "Malaysian"},
            {"nb", "Norwegian"},
            {"nl", "Dutch"},
            {"no", "Norwegian"},
            {"pl", "Polish"},
            {"pt", "Portuguese"},
            {"ro", "Romanian"},
            {"ru", "Russian"},
            {"sk", "Slovakian"},
            {"sl", "Slovenian"},
            {"sv", "Swedish"},
            {"th", "Thai"},
            {"uk", "Ukrainian"},
            {"ur", "Urdu (Pakistan)"},
            {"vi", "Vietnamese"},
            {"zh", "Chinese"}};
    /**
     * Code of the selected row: a table code for the device row, 'en' for English, or the marker
     * 'Other' for the last row.
     */
    protected String dialogResult;
    private String deviceLanguage;
    private Locale deviceLocale;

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
        // Reads the system-wide configuration first and falls back to the default locale when any
        // link in the chain is null.
        if (Resources.getSystem() != null && Resources.getSystem().getConfiguration() != null
                && Resources.getSystem().getConfiguration().locale != null
                && Resources.getSystem().getConfiguration().locale.getLanguage() != null) {
            this.deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
            this.deviceLocale = Resources.getSystem().getConfiguration().locale;
        } else {
            this.deviceLanguage = Locale.getDefault().getLanguage();
            this.deviceLocale = Locale.getDefault();
        }
        List<String> languageNames = new ArrayList<>();
        final List<String> languageCode = new ArrayList<>();
        // Adds at most one row, because table codes are unique. A device set to English adds none,
        // since 'en' is not in the table. Example: a German device gives the rows Deutsch (de),
        // English (en), then the more-languages row (Other).
        for (String[] s : languages) {
            if ((s[0].equals(deviceLanguage))) {
                // Labels the row with the language's name in that same language, with its first
                // letter upper-cased.
                languageNames.add(deviceLocale.getDisplayLanguage(deviceLocale).substring(0, 1).toUpperCase() + deviceLocale.getDisplayLanguage(deviceLocale).substring(1));
                languageCode.add(deviceLanguage);
            }
        }
        languageNames.add("English");
        // Locale.US.getLanguage() gives 'en'.
        languageCode.add(Locale.US.getLanguage());
        languageNames.add(getString(R.string.More_languages));
        // 'Other' is a marker the host receives for the more-languages row, not a language code.
        languageCode.add("Other");
        // Both arrays keep the same order, so a row index from the list picks its code directly.
        String[] CharSequenceArray = languageNames.toArray(new String[languageNames.size()]);
        final String[] LanguageCode = languageCode.toArray(new String[languageCode.size()]);
        // Result before any row is tapped: the code of row 0, which shows as selected; Yes returns
        // it unchanged.
        dialogResult = LanguageCode[0];
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.please_select_a_language) + "\nPlease Select Language")
                .setSingleChoiceItems(CharSequenceArray, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row index, and it is valid for LanguageCode because
                        // the arrays are parallel.
                        dialogResult = LanguageCode[which];
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichB) {
                        ((YesNoListener)getActivity()).onYesEnglishDeviceOrOther(dialogResult);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((YesNoListener)getActivity()).onNoEnglishDeviceOrOther(dialogResult);
                        // Resets after reporting so a reused dialog starts from row 0 again.
                        dialogResult = LanguageCode[0];
                    }
                })
                .create();
    }


    public interface YesNoListener {
        void onYesEnglishDeviceOrOther(String language);
        void onNoEnglishDeviceOrOther(String language);
    }
}
