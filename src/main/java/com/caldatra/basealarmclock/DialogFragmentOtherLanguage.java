/*
 * Offers a longer language list and passes the chosen code to the host activity. The list holds
 * the device language when its code is in the table, then English, then every other table language
 * found among the platform's available locales. onAttach requires the host to implement
 * YesNoListener. onCreateDialog builds parallel label and code lists, keeps the current code in
 * dialogResult, and hands it to onYesOtherLanguage or onNoOtherLanguage. There is no 'Other'
 * marker row here; every row carries a real language code.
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

public class DialogFragmentOtherLanguage extends DialogFragment {

    /**
     * Set by the first onCreateDialog call while it is null; later instances do not replace it.
     */
    static DialogFragmentOtherLanguage sInstance;
    /**
     * Acts as a filter: only locales whose language code appears here get a row. Only the code
     * column is read. Both 'id'/'in' and 'nb'/'no' are listed, so either form matches.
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
     * Code of the selected row, starting with row 0's code.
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
        // Prefers the system-wide configuration locale and falls back to the default locale when
        // any link in the chain is null.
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
        // Adds at most one row, because table codes are unique; an English device adds none here.
        for (String[] s : languages) {
            if ((s[0].equals(deviceLanguage))) {
                languageNames.add(deviceLocale.getDisplayLanguage(deviceLocale).substring(0, 1).toUpperCase() + deviceLocale.getDisplayLanguage(deviceLocale).substring(1));
                languageCode.add(deviceLanguage);
            }
        }
        languageNames.add("English");
        // 'en' is now in languageCode, so the loop below will not add English a second time.
        languageCode.add(Locale.US.getLanguage());

        //generate list
        for (Locale locale : Locale.getAvailableLocales()) {
            for (String[] s : languages) {
                if ((s[0].equals(locale.getLanguage()) && !languageCode.contains(locale.getLanguage()))) {
                    // The label is the language's name in that language, then in parentheses its
                    // name in the default locale, both capitalised. Example: with an English
                    // default, a French locale gives 'Français (French)'.
                    languageNames.add(locale.getDisplayLanguage(locale).substring(0, 1).toUpperCase() + locale.getDisplayLanguage(locale).substring(1) + " (" + locale.getDisplayLanguage().substring(0, 1).toUpperCase() + locale.getDisplayLanguage().substring(1) + ")");
                    languageCode.add(locale.getLanguage());
                }
            }
        }
        // Label and code arrays stay parallel, so a row index maps straight to its code.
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
                        // which is the tapped row index.
                        dialogResult = LanguageCode[which];
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Yes reports the current code; if no row was tapped, that is row 0's code.
                    public void onClick(DialogInterface dialog, int whichB) {
                        ((YesNoListener) getActivity()).onYesOtherLanguage(dialogResult);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((YesNoListener) getActivity()).onNoOtherLanguage(dialogResult);
                        // Resets after reporting so a reused dialog starts from row 0 again.
                        dialogResult = LanguageCode[0];
                    }
                })
                .create();
    }


    public interface YesNoListener {
        void onYesOtherLanguage(String language);

        void onNoOtherLanguage(String language);
    }
}
