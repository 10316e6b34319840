/*
 * Shows a single-choice dialog for the alarm background. It lists three fixed entries (random
 * daily background, choose from gallery, none), followed by the .jpg files and subfolders in the
 * app's own Pictures subfolder, sorted case-insensitively. Display titles come from string
 * resources matched to each file name, with a cleaned-up name as the fallback. Each tap records
 * the pick in mChosenUri, and for a file also in mPictureTitle. The positive button passes these
 * to the host activity, which onAttach requires to implement YesNoListener, and the negative
 * button calls its cancel callback.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogFragmentBackgroundDrawablesFiles extends DialogFragment{
    private File mPath;
    private String mChosenFile;
    private Uri mChosenUri;
    private String mPictureTitle;
    private String[] mFileList;
    private static final String FTYPE1 = ".jpg";
    private static final String FTYPE2 = ".png";
    private static final String FTYPE3 = ".bmp";
    private int dialogResult;
    SingletonHelper sHelper;

    public DialogFragmentBackgroundDrawablesFiles() {
        sHelper = SingletonHelper.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        if (!(activity instanceof YesNoListener)) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement YesNoListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The folder is the app-specific external Pictures directory plus the local folder name.
        // If it does not exist, the list stays empty and only the three fixed entries appear.
        mPath = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "//" + getString(R.string.local_folder_name) + "//");

        if(mPath.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(final File dir,
                                      final String name) {
                    final File sel = new File(dir, name);
                    // The check is a substring test on the lower-cased name, so "Photo.JPG" passes
                    // as well as "photo.jpg". Directories pass whatever their name.
                    return name.toLowerCase().contains(FTYPE1) || sel.isDirectory();
                }
            };
            List<String> fileList1 = Arrays.asList(mPath.list(filter));
            Collections.sort(fileList1, new Comparator<String>(){
                @Override
                public int compare(final String object1, final String object2) {
                    return object1.compareToIgnoreCase(object2);
                }
            });
            mFileList = new String[fileList1.size()];
            for (int i = 0; i < fileList1.size(); i++) {
                mFileList[i] = fileList1.get(i);
            }

        } else {
            mFileList = new String[0];
        }
        // Both arrays reserve indexes 0 to 2 for the fixed entries, so file i sits at i+3.
        // titleList holds what the user sees, and titleFileList holds the names used to build the
        // chosen URI.
        String[] titleList = new String[mFileList.length + 3];
        final String[] titleFileList = new String[mFileList.length + 3];
        titleList[2] = getString(R.string.None);
        titleFileList[2] = "None";
        titleList[1] = getString(R.string.Choose_from_Gallery);
        titleFileList[1] = "Choose from Gallery";
        titleList[0] = getString(R.string.Random_Daily_Background);
        titleFileList[0] = "Random Daily Background";

        final String mPackageName = getActivity().getApplicationContext().getPackageName();
        for(int i = 0; i < mFileList.length; i++) {
            titleFileList[i+3] = mFileList[i];
            // The fallback title is the name with its extension removed and underscores turned
            // into spaces, e.g. "blue_sky.jpg" becomes "blue sky"; a name with no dot, such as a
            // subfolder's, is kept whole.
            String titleNew = mFileList[i].substring(mFileList[i].lastIndexOf("/")+1, mFileList[i].contains(".") ? mFileList[i].lastIndexOf(".") : mFileList[i].length()).replace("_", " ");
            try {
                // The resource name is the file name with commas dropped and hyphens and dots
                // turned into underscores, e.g. "blue-sky.jpg" becomes "blue_sky_jpg".
                // getIdentifier returns 0 when nothing matches, getString(0) then throws, and the
                // catch uses the fallback title.
                String sID = getResources().getIdentifier(mFileList[i].replace(",","").replace("-","_").replace(".", "_"), "string", mPackageName) + "";
                titleList[i+3] = getString(Integer.valueOf(sID));
            } catch (Exception nfe) {
                titleList[i+3] = titleNew;
            }

        }
        // The first entry is preselected and the default result is the random daily background, so
        // pressing yes without tapping returns that marker.
        dialogResult = 0;
        mChosenFile = "Random Daily Background";
        mChosenUri = Uri.parse(mChosenFile);

        // Create a new instance of AlertDialog
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.Select_Alarm_Background))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((YesNoListener) getActivity())
                                .onYesBackgroundDrawables(mChosenUri.toString(), mPictureTitle);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((YesNoListener) getActivity()).onNoBackgroundDrawables();
                        dialogResult = 0;
                    }
                })
                .setSingleChoiceItems(titleList, dialogResult, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialogResult = which;
                            if (which == 2) {
                                mChosenUri = Uri.parse("None");
                            } else if (which == 1) {
                                mChosenUri = Uri.parse("Choose from Gallery");
                            } else if (which == 0) {
                                mChosenUri = Uri.parse("Random Daily Background");
                            } else {
                            mChosenFile = "file://" + mPath + "/" + titleFileList[which];
                            // The title is the text between the last slash and the last dot, with
                            // underscores turned into spaces, e.g. ".../sunset_beach.jpg" becomes
                            // "sunset beach".
                            mPictureTitle = mChosenFile.substring(mChosenFile.lastIndexOf("/")+1, mChosenFile.lastIndexOf("."));
                            mPictureTitle = mPictureTitle.replace("_", " ");
                            mChosenUri = Uri.parse(mChosenFile);
                        }
                    }
                })
                .create();
    }

    /**
     * Trims the name the same way as the picture title, then upper-cases the first character, e.g.
     * "/x/sunset_beach.jpg" becomes "Sunset beach".
     */
    private String cleanString(String dirtyString) {
        String sTemp = dirtyString.substring(dirtyString.lastIndexOf("/")+1, dirtyString.lastIndexOf(".")).replace("_", " ");
        return sTemp.substring(0,1).toUpperCase() + sTemp.substring(1);
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface YesNoListener {
        void onYesBackgroundDrawables(String archiveURL, String pictureTitle);
        void onNoBackgroundDrawables();
    }
}
