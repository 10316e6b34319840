/*
 * Builds the alarm sound picker dialog around a RecyclerView of streams read from the
 * stream_targets.json asset, with a fixed Random Daily Song row first. Before the list is built,
 * it also gathers and sorts the local music file names and their titles, and sets the default
 * choice to the Random Daily Song Uri. Tapping a row makes its Uri the choice. For any row but
 * Random Daily Song, the tap also preview-plays the stream through the MediaPlayer shared from
 * SingletonHelper, with a ten-second runnable that resets the player if the stream has not
 * started. The buttons report the choice or a cancel to the host through YesNoListener, and
 * onDestroy clears the runnable and resets the player.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogFragmentStreaming extends DialogFragment {

    /**
     * Implemented by the host activity, as onAttach requires; onYesStreaming gets the chosen Uri
     * and a display title, and onNoStreaming is called from the negative button.
     */
    public interface YesNoListener {
        void onYesStreaming(Uri uri, String songTitle);
        void onNoStreaming();
    }

    /**
     * File extensions the folder filter accepts; the test is a substring match, so a name such as
     * "a.mp3.txt" is also accepted, and directories pass whatever their name.
     */
    private static final String FTYPE1 = ".wav";
    private static final String FTYPE2 = ".mp3";
    private static final String FTYPE3 = ".flac";
    private static final String FTYPE4 = ".ogg";
    private static final String FTYPE5 = ".oga";

    private File mPath;
    private File mChosenFile;
    private Uri mChosenUri;
    /**
     * Set to 0 when the dialog is built and again on cancel; the positive button tries a ringtone
     * title lookup only while it is 0.
     */
    private int dialogResult;
    private String mSongTitle;
    private String[] mFileList;
    /**
     * Shared player taken from SingletonHelper in the constructor, not created here; each preview
     * tap and onDestroy reset it.
     */
    private MediaPlayer mPlayer;
    SingletonHelper sHelper;
    /**
     * Application context kept for runnableMPlayer, which builds HelperFunctions from it when the
     * timeout fires.
     */
    private Context applicationContext;

    final String MyPREFERENCES = "MyPrefs";
    /**
     * Key of a string set in MyPrefs; a catalogue stream whose url text is in this set is shown
     * disabled.
     */
    final String MyPREFS_SongsSetKey = "SongsSetKey";

    /**
     * Created in onCreateDialog on the calling thread's looper and used only for the preview
     * timeout; onDestroy removes everything posted to it.
     */
    private Handler handlerMPlayerTimeout;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public DialogFragmentStreaming() {
        sHelper = SingletonHelper.getInstance();
        mPlayer = sHelper.getMediaPlayerDetailsScreen();
    }

    /**
     * Fails at attach time with ClassCastException when the host does not implement YesNoListener,
     * because both button handlers cast getActivity() to that interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // check if activity implements the interface.
        if (!(activity instanceof YesNoListener)) {
            // if not, throw an exception
            throw new ClassCastException(activity.toString()
                    + " must implement YesNoListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences prefs = getActivity().getSharedPreferences(MyPREFERENCES, Activity.MODE_PRIVATE);
        handlerMPlayerTimeout = new Handler();
        applicationContext = getActivity().getApplicationContext();

        // Local folder: the app's external Music directory plus local_folder_name, the same folder
        // DownloadDirectoryContents uses as its sound target.
        mPath = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "//" + getString(R.string.local_folder_name) + "//");

        // A missing folder gives an empty array, so the sort and loops below run with zero entries
        // instead of on null.
        if (mPath.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return filename.contains(FTYPE1) || filename.contains(FTYPE2) || filename.contains(FTYPE3) || filename.contains(FTYPE4) || filename.contains(FTYPE5)  || sel.isDirectory();
                }
            };
            // list returns bare file names, not paths, filtered by the accept method above.
            mFileList = mPath.list(filter);
        }
        else {
            mFileList = new String[0];
        }
        // Arrays.asList wraps mFileList without copying, so sorting the list reorders mFileList
        // itself.
        List<String> mFileListSorted = Arrays.asList(mFileList);
        Collections.sort(mFileListSorted, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Case-insensitive order: "apple.ogg" comes before "Banana.mp3", whereas plain
                // compareTo would put "Banana" first because uppercase letters sort below
                // lowercase.
                return o1.compareToIgnoreCase(o2);
            }
        });
        for (int index = 0; index < mFileList.length; index++) {
            mFileList[index] = mFileListSorted.get(index);
        }

        String[] mFileTitlesList = new String[mFileList.length];

        String PACKAGE_NAME = getActivity().getApplicationContext().getPackageName();

        for (int x = 0; x < mFileList.length; x++) {
            String filename = mFileList[x];
            // Takes the text between the last "/" and the last "." with underscores turned into
            // spaces. For example, "Morning_Birds.mp3" gives "Morning Birds". A directory name
            // with no "." is kept whole.
            String stringTitle = filename.substring(filename.lastIndexOf("/")+1, filename.contains(".") ? filename.lastIndexOf(".") : filename.length()).replace("_", " ");
            // Looks for a string resource named after the title with everything but letters and
            // digits removed, e.g. "Morning Birds" becomes "MorningBirds"; if none exists,
            // getIdentifier returns 0, getString throws, and the plain title is kept.
            try {
                String cleanStringTitle = stringTitle.replaceAll("[^A-Za-z0-9]", "");
                MainLogger.debugLog("DFBS.onCreateDialog", "Resource: " + cleanStringTitle, Log.INFO);
                int resourceId = getResources().getIdentifier(cleanStringTitle, "string", PACKAGE_NAME);
                String unencodedString = getString(resourceId);
                mFileTitlesList[x] = unencodedString;
            }
            catch (Exception e) {
                mFileTitlesList[x] = stringTitle;
                MainLogger.debugPrintStackTrace(e);
            }
        }

        // Add the streaming sources.
        String[] mStreamListEncoded = new String[mFileList.length + 1];
        // Slot 0 of both arrays is the fixed test stream, and local entry i moves to slot i + 1.
        String[] mStreamTitlesListEncoded = new String[mFileTitlesList.length + 1];
        mStreamListEncoded[0] = "https://upload.wikimedia.org/wikipedia/commons/a/aa/Harpsichord_Concerto_no._5_in_F_minor%2C_BWV_1056_-_II._Largo.ogg";
        mStreamTitlesListEncoded[0] = "Test HTTPS Source";

        for (int x=0; x < mFileList.length; x++)
        {
            mStreamListEncoded[x + 1] = mFileList[x];
            mStreamTitlesListEncoded[x + 1] = mFileTitlesList[x];
        }
        // From here mFileList holds the test stream at index 0, followed by the sorted local
        // names.
        mFileList = mStreamListEncoded;

        dialogResult = 0;

        //If no music found.  Display popup explanation.
        if (mFileList.length == 0)
        {
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.No_SONGS_Found))
                    .setMessage(getString(R.string.If_you_accidentally_deleted_these_files__))
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //OK
                        }
                    })
                    .create();

            return alert;
        }

        mChosenFile = new File(mPath + "/" + mFileList[0]);

        try {
            // Uri.fromFile gives a file: Uri; if it throws, the path text is parsed as a Uri
            // instead.
            mChosenUri = Uri.fromFile(mChosenFile);
        } catch (Exception e) {
            mChosenUri = Uri.parse(mChosenFile.toString());
        }

        mSongTitle = mChosenUri.toString();
        // The default choice when no row is tapped is a Uri whose text is "Random Daily Song"; the
        // title set here is replaced when the positive button runs its title lookup.
        mSongTitle = getString(R.string.Random_Daily_Song);
        mChosenUri = Uri.parse("Random Daily Song");

        // Rows for the adapter in display order: the fixed Random Daily Song row first, then one
        // row per catalogue entry; a JSONException partway through keeps the rows added so far.
        ArrayList<StreamingModel> streamingModels = new ArrayList<>();
        //Build the JSON list of streams.
        try {

            String streamTargetsJSON;
            try {
                // The whole asset is read in one read call into a buffer sized by available(),
                // then decoded as UTF-8.
                InputStream is = getActivity().getAssets().open("stream_targets.json");

                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);
                is.close();

                streamTargetsJSON = new String(buffer, "UTF-8");

            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }

            MainLogger.debugLog("DFStreaming.onCreate", "Got JSON: " + streamTargetsJSON, Log.INFO);

            // Expects an object whose "data" array holds objects with string fields url,
            // urlattribution, file, length and attribution; a missing key throws JSONException and
            // a non-string value throws ClassCastException at the casts.
            JSONObject json = new JSONObject(streamTargetsJSON);
            JSONArray dataArray = json.getJSONArray("data");

            {
                // A fixed first row that picks the random daily song. Uri.parse keeps its spaces,
                // and the click handler tests for "Random Daily Song".
                Uri streamUri = Uri.parse("Random Daily Song, Streaming");
                Uri urlAttributionItem = Uri.parse("Random Daily Song, Streaming");
                String fileName = "Random Daily Song, Streaming";
                String attribution = "Random Daily Song, Streaming";
                String length = "0s";
                boolean enabled = true;
                boolean starred = true;
                String attributionListDetails = "Random Daily Song, Streaming";
                String attributionListTitle = "Random Daily Song, Streaming";

                streamingModels.add(new StreamingModel(streamUri, urlAttributionItem, fileName, attribution, length, enabled, starred, attributionListDetails, attributionListTitle));
            }

            for (int a=0; a<dataArray.length(); a++) {
                JSONObject dataObject = (JSONObject) dataArray.get(a);

                Uri streamUri = Uri.parse((String) dataObject.get("url"));
                Uri urlAttributionItem = Uri.parse((String) dataObject.get("urlattribution"));
                String fileName = (String) dataObject.get("file");
                String length = (String) dataObject.get("length");
                String attribution = (String) dataObject.get("attribution");
                // The disabled set is read again for each entry; e.g. if it holds this entry's url
                // text, enabled is false.
                boolean enabled = !prefs.getStringSet(MyPREFS_SongsSetKey, new HashSet<String>()).contains(streamUri.toString());
                boolean starred = false;
                // Catalogue rows are never starred; the list title is the attribution and the
                // details line is the file name.
                String attributionListDetails = fileName;
                String attributionListTitle = attribution;

                streamingModels.add(new StreamingModel(streamUri, urlAttributionItem, fileName, attribution, length, enabled, starred, attributionListDetails, attributionListTitle));
            }

            // With an empty data array, get(0) throws JSONException here, after the fixed row has
            // been added.
            MainLogger.debugLog("DFStreaming.onCreate", "Got JSON: " + ((JSONObject) dataArray.get(0)).get("file"), Log.INFO);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        View linearLayoutMain = getActivity().getLayoutInflater().inflate(R.layout.dialogfragment_streaming_list, null);

        mRecyclerView = linearLayoutMain.findViewById(R.id.recyclerViewStreaming);
        // Tells the RecyclerView that adapter content changes do not change its own size, so it
        // need not re-measure itself on updates.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter gets streamingModels in order, and the click handler reads the tapped row's
        // uriStream through the adapter's getItem.
        mAdapter = new MyRecyclerViewAdapter(getActivity(), streamingModels);
        ((MyRecyclerViewAdapter) mAdapter).setClickListener(new MyRecyclerViewAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position) {
                MainLogger.debugLog("DialogFragmentStreaming", "Item clicked.", Log.INFO);

                Uri uri = ((MyRecyclerViewAdapter) mAdapter).getItem(position).uriStream;

                // The tap becomes the choice at once, even if its preview later fails; the title
                // is the Uri text until the positive button looks one up.
                mChosenUri = uri;
                mSongTitle = mChosenUri.toString();

                MainLogger.debugLog("DialogFragmentStreaming", "Got URI and title. " + uri, Log.INFO);

                try {
                    // Stops a preview that is still playing before the new choice is handled.
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                        mPlayer.reset();
                    }

                    // Rows whose Uri text contains "Random Daily Song" are chosen without a
                    // preview.
                    if (!(mChosenUri.toString().contains("Random Daily Song")))
                    {
                        MainLogger.debugLog("DialogFragmentStreaming", "Starting mPlayer.", Log.INFO);

                        // reset returns the player to the idle state that setDataSource requires,
                        // also when it was not playing, e.g. while an earlier stream is still
                        // preparing.
                        mPlayer.reset();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        mPlayer.setDataSource(getActivity(), uri);
                        MainLogger.debugLog("DialogFragmentStreaming", "Data source set 2.", Log.INFO);

                        mPlayer.setLooping(true);

                        // prepareAsync returns at once; when preparation completes, onPrepared
                        // starts looping playback and removes everything posted to the handler,
                        // including the pending timeout.
                        mPlayer.prepareAsync();
                        MainLogger.debugLog("DialogFragmentStreaming", "Preparing async.", Log.INFO);
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                MainLogger.debugLog("DialogFragmentStreaming", "On prepared.", Log.INFO);
                                mPlayer.start();
                                handlerMPlayerTimeout.removeCallbacksAndMessages(null);
                                MainLogger.debugLog("DialogFragmentStreaming", "Prepared.", Log.INFO);
                            }
                        });
                        // If the stream is not playing within 10 seconds (1000 × 10 ms),
                        // runnableMPlayer resets the player and reports the failure. An earlier
                        // tap's timeout is dropped so that it cannot reset this stream.
                        handlerMPlayerTimeout.removeCallbacks(runnableMPlayer);
                        handlerMPlayerTimeout.postDelayed(runnableMPlayer, 1000 * 10);
                    }
                }
                catch (Exception exMPlay)
                {
                    // A failure while stopping, resetting or setting the source is logged and sent
                    // through sendHit with the chosen Uri; the choice itself stays recorded.
                    MainLogger.debugLog("DiFragBirdSongs.onCreateDialog", "Caught Media Player Exception!", Log.WARN);
                    MainLogger.debugPrintStackTrace(exMPlay);
                    HelperFunctions objFunctions = new HelperFunctions(getActivity().getApplicationContext());
                    objFunctions.sendHit("DialogFragmentBirdSongs", "Caught Media Player Exception!", mChosenUri + ", " + exMPlay.toString(), "dfBS.setSingleChoiceItems", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                }


            }
        });
        mRecyclerView.setAdapter(mAdapter);

        return new AlertDialog.Builder(getActivity())

                .setTitle(getString(R.string.Select_Alarm_Sound))
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Tries to use the ringtone's own title for mChosenUri; if that
                                // throws, the title falls back to the Uri text and the failure is
                                // logged and sent.
                                if (dialogResult == 0) {
                                    try {
                                        Ringtone ring = RingtoneManager.getRingtone(getActivity(), mChosenUri);
                                        mSongTitle = ring.getTitle(getActivity());
                                    } catch (Exception ex) {
                                        mSongTitle = mChosenUri.toString();
                                        MainLogger.debugLog("DialogFragmentBirdSongs.setSingleChoiceItems", "mChosenUri title FAILED! " + mChosenUri.toString(), Log.INFO);
                                        HelperFunctions objFunctions = new HelperFunctions(getActivity().getApplicationContext());
                                        objFunctions.sendHit("DialogFragmentBirdSongs", "mChosenUri Title FAILED!", mChosenUri + ", " + ex.toString(), "dfBS.setSingleChoiceItems", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                                    }
                                }

                                MainLogger.debugLog("DFS.buttonPositive.onClick", "Positive button clicked!", Log.INFO);

                                // onAttach has already checked that the activity implements
                                // YesNoListener.
                                YesNoListener listener = (YesNoListener) getActivity();
                                listener.onYesStreaming(mChosenUri, mSongTitle);
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                YesNoListener listener = (YesNoListener) getActivity();
                                listener.onNoStreaming();

                                dialogResult = 0;

                            }
                        })
                .setView(linearLayoutMain)
                .create();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the timeout and any other posted work first, so runnableMPlayer cannot reset the
        // player after the dialog is gone.
        handlerMPlayerTimeout.removeCallbacksAndMessages(null);
        try {
            // A playing player is stopped; the reset also drops a stream that is still
            // preparing, so it cannot start once the dialog is gone.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
        }
        catch  (Exception exMPlay)
        {
            // A player error during teardown is logged and reported, not rethrown, so onDestroy
            // completes.
            MainLogger.debugLog("dfBirdSongs.onDestroy", "Caught Media Player Exception!", Log.WARN);
            MainLogger.debugPrintStackTrace(exMPlay);
            HelperFunctions objFunctions = new HelperFunctions(getActivity().getApplicationContext());
            objFunctions.sendHit("DialogFragmentBirdSongs", "mChosenUri Title FAILED! (onDestroy)", exMPlay.toString(), "dfBS.onDestroy", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);

        }
    }

    /**
     * Posted ten seconds after a preview starts preparing and cleared by onPrepared; when the
     * player is not playing by then, the prepared listener is detached before the reset, so a late
     * preparation can no longer start playback.
     */
    Runnable runnableMPlayer = new Runnable() {
        public void run() {
            //If the stream has not started playing by now, reset the player and report it.
            if (mPlayer.isPlaying()) {
                MainLogger.debugLog("runnableMPlayer", "mPlayerAS is Prepared and Playing!", Log.INFO);
            } else {
                MainLogger.debugLog("runnableMPlayer", "mPlayerAS is may not be Prepared and NOT Playing!  Nulling onPreparedListener...", Log.INFO);

                mPlayer.setOnPreparedListener(null);
                mPlayer.reset();

                HelperFunctions objFunctions = new HelperFunctions(applicationContext);
                // If building the first report throws, a second report is sent carrying that
                // exception's text.
                try {
                    MainLogger.debugLog("runnableMPlayer", "Prepare Failed! Old tone: " + mChosenUri.toString(), Log.INFO);
                    objFunctions.sendHit("AlarmScreenActivity", "HTTP Prepare Failed, Backup Asset Played!", mChosenUri.toString(), "AS.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);


                } catch (Exception e) {
                    objFunctions.sendHit("AlarmScreenActivity", "HTTP Prepare Failed, AND Asset load failed!", e.toString(), "AS.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                }
            }
        }
    };
}
