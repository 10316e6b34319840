/*
 * Shows a single-choice dialog for the alarm sound: a "Random Daily Song" entry followed by the
 * audio files and subfolders in the app's own Music subfolder, sorted case-insensitively. Tapping
 * an entry previews it on a looping MediaPlayer taken from SingletonHelper, so the player is
 * shared beyond this dialog, and onDestroy stops it. The positive button hands the chosen URI and
 * title to the host activity, which onAttach requires to implement YesNoListener. The negative
 * button and a back-cancel both call its cancel callback and show a discarded-changes toast. A
 * local broadcast receiver is registered when the dialog is built and unregistered in onDestroy.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogFragmentBirdSongs extends DialogFragment{
    private File mPath;
    private File mChosenFile;
    private String mSongTitle;
    private Uri mChosenUri;
    private String[] mFileList;
    private static final String FTYPE1 = ".wav";
    private static final String FTYPE2 = ".mp3";
    private static final String FTYPE3 = ".flac";
    private static final String FTYPE4 = ".ogg";
    private static final String FTYPE5 = ".oga";

    private int dialogResult;
    SingletonHelper sHelper = SingletonHelper.getInstance();
    /**
     * The player is fetched from the shared singleton when the fragment is constructed. This
     * fragment stops and resets it but does not release it.
     */
    private MediaPlayer mPlayer = sHelper.getMediaPlayerDetailsScreen();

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
        mPath = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "//" + getString(R.string.local_folder_name) + "//");
        if(mPath.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(final File dir,
                                      final String name) {
                    final File sel = new File(dir, name);
                    // Extensions are matched as case-sensitive substrings, so "song.MP3" is left
                    // out. Directories pass whatever their name.
                    return name.contains(FTYPE1) || name.contains(FTYPE2) || name.contains(FTYPE3) || name.contains(FTYPE4) || name.contains(FTYPE5) || sel.isDirectory();
                }
            };
            mFileList = mPath.list(filter);
        } else {
            mFileList = new String[0];
        }

        List<String> fileList1 = Arrays.asList(mFileList);
        // Arrays.asList is backed by mFileList, so sorting the list reorders the array itself.
        Collections.sort(fileList1, new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                return object1.compareToIgnoreCase(object2);
            }
        });
        for (int i = 0; i < mFileList.length; ++i) {
            mFileList[i] = fileList1.get(i);
        }
        String[] titleList = new String[mFileList.length];
        String mPackageName = getActivity().getApplicationContext().getPackageName();
        for(int i = 0; i < mFileList.length; i++) {
            // A name with no dot, such as a subfolder's, is kept whole.
            String titleNew = mFileList[i].substring(mFileList[i].lastIndexOf("/")+1, mFileList[i].contains(".") ? mFileList[i].lastIndexOf(".") : mFileList[i].length()).replace("_", " ");
            try {
                // The resource name is the display title with every non-alphanumeric character
                // removed, e.g. "robin_song.mp3" becomes titleNew "robin song" and then
                // "robinsong". getIdentifier returns 0 when nothing matches, getString(0) throws,
                // and the catch keeps titleNew.
                String sID = titleNew.replaceAll("[^A-Za-z0-9]", "");
                MainLogger.debugLog("DFBS.onCreateDialog", "Resource: " + sID, Log.INFO);
                titleList[i] = getString(getResources().getIdentifier(sID, "string", mPackageName));
            } catch (Exception nfe) {
                titleList[i] = titleNew;
                MainLogger.debugPrintStackTrace(nfe);
            }
        }

        // Every file and title moves up by one so that index 0 is the random-song entry.
        // soundFiles and titleList then share indexes with the list the user taps.
        String[] titleListNew = new String[titleList.length + 1];
        String[] soundFilesNew = new String[mFileList.length + 1];
        soundFilesNew[0] = "Random Daily Song";
        titleListNew[0] = getString(R.string.Random_Daily_Song);
        for (int i = 0; i < mFileList.length; i++) {
            soundFilesNew[i + 1] = mFileList[i];
            titleListNew[i + 1] = titleList[i];
        }
        mFileList = soundFilesNew;
        titleList = titleListNew;
        final String[] soundFiles = soundFilesNew;

        dialogResult = 0;
        if (soundFiles.length == 0) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.No_SONGS_Found))
                    .setMessage(getString(R.string.If_you_accidentally_deleted_these_files__))
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
        }
        // The preselected state matches index 0: the file-based URI built here is replaced by the
        // plain "Random Daily Song" marker and its localized title.
        mChosenFile = new File(mPath + "/" + soundFiles[0]);
        try {
            mChosenUri = Uri.fromFile(mChosenFile);
        } catch (Exception e) {
            mChosenUri = Uri.parse(mChosenFile.toString());
        }
        mSongTitle = mChosenUri.toString();
        mSongTitle = getString(R.string.Random_Daily_Song);
        mChosenUri = Uri.parse("Random Daily Song");

        // The receiver is registered each time the dialog is built and is paired with the
        // unregister in onDestroy. It only logs.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiverSongDownloaded, new IntentFilter("BroadcastFileDownloaded"));
        // Create a new instance of AlertDialog
        AlertDialog mCurrentDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.Select_Alarm_Sound))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // When the random entry is selected, the marker URI and the localized
                        // title are what reach the listener.
                        if (dialogResult == 0) {
                            try {
                                Ringtone mRingtone = RingtoneManager.getRingtone(getActivity(), mChosenUri);
                                mSongTitle = mRingtone.getTitle(getActivity());
                            } catch (Exception e) {
                                mSongTitle = mChosenUri.toString();
                                MainLogger.debugLog("DialogFragmentBirdSongs.setSingleChoiceItems", "mChosenUri title FAILED! " + mChosenUri.toString(), Log.INFO);
                                HelperFunctions mHelperFunctions = new HelperFunctions(getActivity().getApplicationContext());
                                mHelperFunctions.sendHit("DialogFragmentBirdSongs", "mChosenUri Title FAILED!", mChosenUri + ", " + e.toString(), "dfBS.setSingleChoiceItems", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                            }
                            mSongTitle = getString(R.string.Random_Daily_Song);
                            mChosenUri = Uri.parse("Random Daily Song");
                        }
                        ((YesNoListener) getActivity())
                                .onYesBirdSongs(mChosenUri, mSongTitle);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((YesNoListener) getActivity()).onNoBirdSongs();
                        dialogResult = 0;
                        SingletonHelper.Toast27(getActivity(), getString(R.string.Discarded_Changes), Toast.LENGTH_SHORT);

                        HelperFunctions mHelperFunctions = new HelperFunctions(getActivity());
                        mHelperFunctions.sendHit("AlarmDetailsActivity", "DF Birdsongs Cancel Pressed!", "Cancel Pressed!", "AS.onCreate", "Back B (Toast)", "B", "d", "d2", 0.123f, 0.456f);
                    }
                })
                .setSingleChoiceItems(titleList, dialogResult, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialogResult = which;
                        // Every pick, including index 0, becomes a file URI under mPath. For index
                        // 0, Uri.fromFile encodes the spaces, giving a path ending in
                        // "Random%20Daily%20Song", which the check below uses to skip playback.
                        mChosenFile = new File(mPath + "/" + soundFiles[which]);
                        try {
                            mChosenUri = Uri.fromFile(mChosenFile);
                        } catch (Exception e) {
                            mChosenUri = Uri.parse(mChosenFile.toString());
                        }
                        try {
                            // The title comes from the ringtone metadata. If that lookup throws,
                            // the URI text is used instead and the failure is logged and reported.
                            Ringtone mRingtone = RingtoneManager.getRingtone(getActivity(), mChosenUri);
                            mSongTitle = mRingtone.getTitle(getActivity());
                        } catch (Exception e) {
                            mSongTitle = mChosenUri.toString();
                            MainLogger.debugLog("DialogFragmentBirdSongs.setSingleChoiceItems", "mChosenUri title FAILED! " + mChosenUri.toString(), Log.INFO);
                            HelperFunctions mHelperFunctions = new HelperFunctions(getActivity().getApplicationContext());
                            mHelperFunctions.sendHit("DialogFragmentBirdSongs", "mChosenUri Title FAILED!", mChosenUri + ", " + e.toString(), "dfBS.setSingleChoiceItems", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                        }
                        try {
                            // The reset also takes a player left prepared or failed by the last
                            // pick back to idle, so setDataSource is allowed.
                            if (mPlayer.isPlaying()) {
                                mPlayer.stop();
                            }
                            mPlayer.reset();
                            // The random entry is a placeholder, not a playable file
                            if (!mChosenUri.toString().contains("Random%20Daily%20Song")) {
                                mPlayer.setDataSource(getActivity().getApplicationContext(),  mChosenUri);
                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // The preview keeps looping until the next pick resets the player
                                // or onDestroy stops it.
                                mPlayer.setLooping(true);
                                // prepare() runs synchronously on the UI thread. Any failure while
                                // setting up or starting playback lands in the catch below, which
                                // logs and reports it.
                                mPlayer.prepare();
                                mPlayer.start();
                            }
                        } catch (Exception e) {
                            MainLogger.debugLog("DiFragBirdSongs.onCreateDialog", "Caught Media Player Exception!", Log.WARN);
                            MainLogger.debugPrintStackTrace(e);
                            HelperFunctions mHelperFunctions = new HelperFunctions(getActivity().getApplicationContext());
                            mHelperFunctions.sendHit("DialogFragmentBirdSongs", "Caught Media Player Exception!", mChosenUri + ", " + e.toString(), "dfBS.setSingleChoiceItems", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                        }
                    }
                })
                .show();

            // The builder ended with show() rather than create(), so the dialog is already on
            // screen and getButton returns its positive button here.
            if (getActivity().getIntent().getBooleanExtra("isTutorial", false)) {
                Button mCurrentDialogButton = mCurrentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                mCurrentDialogButton.setBackgroundColor(0xFF33B5E5);
                // In the tutorial, the positive button pulses its opacity between 0.55 and 1.0,
                // reversing on each cycle and repeating without end.
                Animation mButtonAnimation = new AlphaAnimation(0.55f, 1.0f);
                mButtonAnimation.start();
                mButtonAnimation.setDuration(AlarmListActivity.PULSE_DURATION);
                mButtonAnimation.setStartOffset(20);
                mButtonAnimation.setRepeatMode(Animation.REVERSE);
                mButtonAnimation.setRepeatCount(Animation.INFINITE);
                mCurrentDialogButton.startAnimation(mButtonAnimation);
                SingletonHelper.Toast27(getActivity(), getString(R.string.Select_your_favorite_song), Toast.LENGTH_LONG);
            }

        return mCurrentDialog;
    }

    /**
     * On the download broadcast it only logs; the song list is not rebuilt when it fires.
     */
    private BroadcastReceiver mMessageReceiverSongDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainLogger.debugLog("DFBirdSongs.BC_RCVR", "Received Broadcast!  File Downloaded!", Log.INFO);
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside-touch cancel is handled like the negative button: it is
        // reported, a toast is shown and the listener is told to discard the change.
        HelperFunctions mHelperFunctions = new HelperFunctions(getActivity());
        mHelperFunctions.sendHit("AlarmDetailsActivity", "DF Birdsongs Back Pressed!", "Back Pressed!", "AS.onCreate", "Back B (Toast)", "B", "d", "d2", 0.123f, 0.456f);
        SingletonHelper.Toast27(getActivity(), getString(R.string.Discarded_Changes), Toast.LENGTH_SHORT);
        ((YesNoListener) getActivity()).onNoBirdSongs();
        super.onCancel(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stopping and resetting returns the shared player to idle, so the next user of it can
            // set a new data source.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.reset();
            }
        } catch (Exception e) {
            MainLogger.debugLog("dfBirdSongs.onDestroy", "Caught Media Player Exception!", Log.WARN);
            MainLogger.debugPrintStackTrace(e);
            HelperFunctions mHelperFunctions = new HelperFunctions(getActivity().getApplicationContext());
            mHelperFunctions.sendHit("DialogFragmentBirdSongs", "mChosenUri Title FAILED! (onDestroy)", e.toString(), "dfBS.onDestroy", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiverSongDownloaded);
    }

    public interface YesNoListener {
        /**
         * archiveURL is either a file URI or the "Random Daily Song" marker URI. songTitle is the
         * ringtone title, the URI text, or the localized random title.
         */
        void onYesBirdSongs(Uri archiveURL, String songTitle);
        void onNoBirdSongs();
    }
}
