/*
 * Downloads alarm media in a background IntentService. onStartCommand first moves the service to
 * the foreground with a silent progress notification on Android O and later. onHandleIntent then
 * reads the source URLs and target folders from intent extras and, unless told to skip, runs
 * installAssets and then installMedia on the worker thread. installAssets copies bundled sound
 * assets once, guarded by a preference flag; installMedia fetches a sounds listing page and then a
 * pictures listing page, downloads each missing listed file through startDownload and
 * executeDownload, and records the sync. Results leave through local broadcasts, toasts posted to
 * the main thread by CheckData, and analytics hits from showProgressToastHit, while
 * fileNameTarget, urlDownloadDebug and urlConnection are state shared between these methods.
 */
package com.caldatra.basealarmclock;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DownloadDirectoryIntentService extends IntentService {
    /**
     * Path of the file whose download was last started; installMedia sets it just before each
     * startDownload call, and startDownload writes to this path, so the two must stay in step.
     */
    String fileNameTarget = "No Target.";
    /**
     * URL of the last download started, kept so the failure messages in installMedia can name it;
     * stays "(none)" if no file download began.
     */
    String urlDownloadDebug = "(none)";
    /**
     * Preference key counting failed attempts; in this class only the unknown-host handler
     * increases it, and the success path reports it in its message.
     */
    String MyPREFS_DownloadAttemptsKey = "DownloadAttemptsKey";
    /**
     * Preference key for the flag that limits the success toast and its hit to the first completed
     * sync.
     */
    String MyPREFS_DownloadCompleteShown = "DownloadCompleteShownKey";

    /**
     * Serves as the notification id for notify and startForeground, as the PendingIntent request
     * code, and as the id finishInstallation cancels.
     */
    final static int foregroundID_Download = 876;

    /**
     * Local broadcast action sent once for each file written, with the file path under
     * BC_EXTRA_FILENAME.
     */
    public static final String BROADCAST_FILE_DOWNLOADED = "BroadcastFileDownloaded";
    public static final String BC_EXTRA_FILENAME = "bc_extra_filename";

    Context appContext;

    /**
     * Boolean extra; when true, onHandleIntent reports success without downloading anything.
     */
    static String DOWNLOAD_INTENT_SKIP = "skip";

    /**
     * Extra keys the starting intent must fill; onHandleIntent reads each of them as a String.
     */
    static String URL_PICTURES_INPUT = "urlPicturesInput";
    static String FILE_PICTURES_OUTPUT = "filePicturesOutput";
    static String URL_SOUNDS_INPUT = "urlSoundsInput";
    static String FILE_SOUNDS_OUTPUT = "fileSoundsOutput";
    static String WEBPAGE_IMAGE_BASE_URL = "webPageImageBaseUrl";
    static String WEBPAGE_SOUND_BASE_URL = "webPageSoundBaseUrl";

    String urlPicturesInput;
    File filePicturesOutput;
    String urlSoundsInput;
    File fileSoundsOutput;
    String webPageImageBaseUrl;
    String webPageSoundBaseUrl;

    /**
     * Shared by installMedia and getWebpage; whichever connection was stored last is the one the
     * finally block in installMedia disconnects.
     */
    HttpURLConnection urlConnection;

    /**
     * Posts toasts to the main thread; a fresh instance is created at the start of each
     * onHandleIntent.
     */
    CheckData checkData;

    public DownloadDirectoryIntentService(String name) {
        super(name);
        appContext = getApplicationContext();
        checkData = new CheckData(appContext);

        MainLogger.debugLog("DDIS.constructor", "(Job) DDIS Instantiated!", Log.INFO);
    }

    public DownloadDirectoryIntentService() {
        super("DownloadDirectoryIntentService");
        MainLogger.debugLog("DDIS.constructor", "(Job) DDIS Instantiated!", Log.INFO);
    }

    /**
     * Stores the given values in the instance fields; onHandleIntent reads its own values from the
     * intent extras into locals of the same names and does not consult these fields.
     */
    public void updateFields(Context argAppContext,
                             String argUrlPicturesInput, File argFilePicturesOutput,
                             String argUrlSoundsInput, File argFileSoundsOutput,
                             String argWebPageImageBaseUrl, String argWebPageSoundBaseUrl) {
        appContext = argAppContext.getApplicationContext();
        this.urlPicturesInput = argUrlPicturesInput;
        this.filePicturesOutput = argFilePicturesOutput;
        this.urlSoundsInput = argUrlSoundsInput;
        this.fileSoundsOutput = argFileSoundsOutput;
        this.webPageImageBaseUrl = argWebPageImageBaseUrl;
        this.webPageSoundBaseUrl = argWebPageSoundBaseUrl;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. The application context and
     * CheckData are set up here, when the service context is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        appContext = getApplicationContext();
        checkData = new CheckData(appContext);

        MainLogger.debugLog("DDIS.onHandleIntent", "(Job) DDIS started!", Log.INFO);

        // All six extras are read before the skip flag is checked, so even a skip intent must
        // carry both file-path extras, since new File with a null path throws
        // NullPointerException.
        String urlPicturesInput = intent.getExtras().getString(URL_PICTURES_INPUT);
        File filePicturesOutput = new File(intent.getExtras().getString(FILE_PICTURES_OUTPUT));
        String urlSoundsInput = intent.getExtras().getString(URL_SOUNDS_INPUT);
        File fileSoundsOutput = new File(intent.getExtras().getString(FILE_SOUNDS_OUTPUT));
        String webPageImageBaseUrl = intent.getExtras().getString(WEBPAGE_IMAGE_BASE_URL);
        String webPageSoundBaseUrl = intent.getExtras().getString(WEBPAGE_SOUND_BASE_URL);
        boolean shouldSkip = intent.getBooleanExtra(DOWNLOAD_INTENT_SKIP, false);
        if(shouldSkip) {
            MainLogger.debugLog("DDIS.onHandleIntent", "(Job) DDIS got skip command!  Skipping download...", Log.INFO);
            // A skip counts as success for listeners of the completion broadcast.
            reportDownloadComplete(true);
            return;
        }

        // Bundled assets are installed first; if that fails, installMedia still runs and sends its
        // own result broadcast, so listeners can receive two.
        installAssets();
        installMedia(urlPicturesInput, filePicturesOutput, urlSoundsInput, fileSoundsOutput, webPageImageBaseUrl, webPageSoundBaseUrl);
    }

    private void reportDownloadComplete(boolean isSuccess) {
        // Delivered only within this app's process through LocalBroadcastManager; receivers read
        // the isSuccess extra.
        Intent intent = new Intent("MyBroadcastRcvr");
        intent.putExtra("isSuccess", isSuccess);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void reportSingleFileDownloaded(String filename) {

        Intent intent = new Intent(BROADCAST_FILE_DOWNLOADED);
        intent.putExtra(BC_EXTRA_FILENAME, filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        MainLogger.debugLog("DDIS.onCreate", "(Job) DDIS onCreate Called!", Log.INFO);
    }

    /**
     * Runs on the main thread before onHandleIntent sees the intent. On Android O and later the
     * service is moved to the foreground with a notification before the work starts; the super
     * call then queues the intent for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainLogger.debugLog("DDIS.onStartCommand", "(Job) DDIS onStartCommand Called!", Log.INFO);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SingletonHelper singletonHelper = SingletonHelper.getInstance();

            // Open the screen whose media player is currently playing
            Intent newIntent;
            // Tapping the notification opens the alarm screen if its player is playing, otherwise
            // the details screen if that player is playing, otherwise the alarm list;
            // SingletonHelper must already hold both players.
            if (singletonHelper.getMediaPlayerAlarmScreen().isPlaying()) {
                newIntent = new Intent(this, AlarmScreen.class);
            } else if (singletonHelper.getMediaPlayerDetailsScreen().isPlaying()) {
                newIntent = new Intent(this, AlarmDetailsActivity.class);
            } else {
                newIntent = new Intent(this, AlarmListActivity.class);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the target activity together with its declared parent activities, so Back from
            // the opened screen goes up through them.
            stackBuilder.addNextIntentWithParentStack(newIntent);

            PendingIntent pendingIntent =  stackBuilder.getPendingIntent(
                    foregroundID_Download,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = null;

            // The id of the channel.
            String id = "notify_002";

            // Creating a channel whose id already exists reuses that channel rather than adding
            // another; finishInstallation deletes this channel after a good sync.
            mChannel = new NotificationChannel(id, getString(R.string.download_status), NotificationManager.IMPORTANCE_DEFAULT);
            // Clearing the sound keeps the progress notification silent.
            mChannel.setSound(null, null);

            mNotificationManager.createNotificationChannel(mChannel);

            String receivedNotificationID;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                receivedNotificationID = mChannel.getId();
            } else {
                receivedNotificationID = getApplicationContext().getPackageName();
            }

            Notification.Builder builder = new Notification.Builder(getApplicationContext(), receivedNotificationID)
                    .setContentTitle(getString(R.string.Downloading_Media__))
                    .setContentText(getString(R.string.Downloading_Media__))
                    .setSmallIcon(R.drawable.noti_icon_white_color)
                    .setColor(0xFFBB0000)
                    .setContentIntent(pendingIntent)
                    .setTicker(getString(R.string.Downloading_Media__));
            Notification notification = builder.build();

            // Posting and startForeground use the same id, so a single notification is shown and
            // finishInstallation's cancel removes it.
            mNotificationManager.notify(foregroundID_Download, notification);

            startForeground(foregroundID_Download, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Syncs sounds, then pictures. For each, it lists files already in the target folder, fetches
     * the listing page, parses it as XML and reads the semicolon-separated names in the element
     * with id directoryContents. It then downloads each listed file that has the right extension,
     * is not present yet and resolves inside the folder. Any exception stops the whole sync and is
     * reported by the matching catch block.
     */
    private void installMedia(String urlPicturesInput, File filePicturesOutput,
                              String urlSoundsInput, File fileSoundsOutput,
                              String webPageImageBaseUrl, String webPageSoundBaseUrl)
    {

        // Index of the entry being processed; it is declared outside the try so each catch block
        // can report it, and it restarts at 0 for the pictures list.
        int i = 0;
        try {
            String[] progressMessage = new String[2];
            progressMessage[0] = "";
            progressMessage[1] = "";
            String[] filesList;
            String[] dirContentsSounds;
            String[] dirContents;
            Document doc;
            // Subtracted from the entry count in the progress text; with 10 entries the total
            // reads as 7.
            final int DOWNLOAD_DIR_NUMBER_OF_END_LINES = 3;
            if(fileSoundsOutput.exists()) {
                filesList = fileSoundsOutput.list();
            } else {
                // A missing folder is created and treated as empty, so no listed file counts as
                // already present.
                filesList = new String[0];
                boolean noticeThatFolderIsCreated = fileSoundsOutput.mkdir();
            }
            URL url = new URL(urlSoundsInput);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Opens the sounds listing page; a failure here throws before any file is downloaded.
            BufferedInputStream inBuffered = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inBuffered));
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so the whole page reaches the parser as a single
                // line.
                sb.append(line);
            }
            reader.close();
            String myHTMLString = sb.toString();

            DocumentBuilder builderStandard = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource inSource = new InputSource();
            inSource.setCharacterStream(new StringReader(myHTMLString));

            String fullFile = url.toURI().toString();

            // Skip everything up to the end of the first tag before parsing
            doc = builderStandard.parse(new ByteArrayInputStream(myHTMLString.substring(myHTMLString.indexOf(">") + 1, myHTMLString.length()).getBytes()));
            // A page without this id gives null here, and the next line then throws
            // NullPointerException, which ends in the general catch block.
            Element el = doc.getElementById("directoryContents");
            // Splitting "a.mp3;;B.OGG;c.wav;" gives "a.mp3", "", "B.OGG" and "c.wav": split drops
            // the trailing empty entry, the length check skips the middle one, and c.wav fails the
            // extension test.
            dirContentsSounds = el.getTextContent().split(";");
            for(i = 0; i < dirContentsSounds.length; i++)
            {
                String file = dirContentsSounds[i];
                if (file.length() > 0)
                {
                    // The extension test ignores case, but the presence test compares names
                    // exactly, so "A.mp3" on disk does not stop "a.mp3" from downloading;
                    // isInsideFolder rejects names such as "../x.mp3" that resolve outside the
                    // folder.
                    if ((file.toLowerCase().endsWith(".mp3") || file.toLowerCase().endsWith(".ogg")) &&  !Arrays.asList(filesList).contains(file)
                            && isInsideFolder(fileSoundsOutput, file))
                    {
                        // fileNameTarget must be set before startDownload, which writes to this
                        // field rather than to its own path argument.
                        fileNameTarget = fileSoundsOutput + "/" + file;
                        urlDownloadDebug = webPageSoundBaseUrl + file;
                        startDownload(webPageSoundBaseUrl + file, fileSoundsOutput + "/" + file, i);
                        // The numbers shown are i and the entry count minus 3, for example 4 and 7
                        // for the fifth of ten entries; the index counts skipped entries too.
                        progressMessage[1] = appContext.getString(R.string.Downloading_Sounds__) + " (" + String.valueOf(i) + " " + appContext.getString(R.string.of) + " " + String.valueOf(dirContentsSounds.length-DOWNLOAD_DIR_NUMBER_OF_END_LINES) + ")";
                        progressMessage[0] = appContext.getString(R.string.Downloading_Media__);
                    }
                }
            }

            progressMessage[0] = appContext.getString(R.string.Downloading_Media__);
            progressMessage[1] = appContext.getString(R.string.Sound_Downloads_Completed);
            if(filePicturesOutput.exists()) {
                filesList = filePicturesOutput.list();
            } else {
                filesList = new String[0];
                boolean noticeThatFolderIsCreated = filePicturesOutput.mkdir();
            }
            url = new URL(urlPicturesInput);
            // The sounds connection is closed before the field is replaced by the pictures
            // connection.
            urlConnection.disconnect();
            urlConnection = (HttpURLConnection) url.openConnection();
            inBuffered = new BufferedInputStream(urlConnection.getInputStream());

            reader = new BufferedReader(new InputStreamReader(
                    inBuffered));
            sb = new StringBuilder();

            line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            myHTMLString = sb.toString();
            builderStandard = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            inSource = new InputSource();
            inSource.setCharacterStream(new StringReader(myHTMLString));

            String fullPictureFile = url.toURI().toString();

            doc = builderStandard.parse(new ByteArrayInputStream(myHTMLString.substring(myHTMLString.indexOf(">") + 1, myHTMLString.length()).getBytes()));
            el = doc.getElementById("directoryContents");
            dirContents = el.getTextContent().split(";");
            for(i = 0; i < dirContents.length; i++)
            {
                String file = dirContents[i];
                // Pictures pass the same checks as sounds, except that only names ending in .jpg,
                // in any letter case, are accepted.
                if ((file.length() > 0) && (file.toLowerCase().endsWith(".jpg")) && !Arrays.asList(filesList).contains(file)
                        && isInsideFolder(filePicturesOutput, file))
                {
                    fileNameTarget = filePicturesOutput + "/" + file;
                    urlDownloadDebug = webPageImageBaseUrl + file;
                    startDownload(webPageImageBaseUrl + file, filePicturesOutput + "/" + file, i);
                    progressMessage[1] = appContext.getString(R.string.Downloading_Images__) + " (" + String.valueOf(i) + " " + appContext.getString(R.string.of) + " " + String.valueOf(dirContents.length-DOWNLOAD_DIR_NUMBER_OF_END_LINES) + ")";
                    progressMessage[0] = appContext.getString(R.string.Downloading_Media__);
                }
            }
            progressMessage[0] = appContext.getString(R.string.Image_Downloads_Completed);
            progressMessage[1] = appContext.getString(R.string.Image_Downloads_Completed);

            // The sync date is stored only after both lists finished without an exception.
            final SharedPreferences prefs = appContext.getSharedPreferences(DownloadDirectoryContents.MyPREFERENCES, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            long currentDate = System.currentTimeMillis();
            editor.putLong(DownloadDirectoryContents.DownloadSyncDatePref, currentDate);
            editor.commit();
            int downloadAttempts = prefs.getInt(MyPREFS_DownloadAttemptsKey, 0);
            boolean downloadCompleteShown = prefs.getBoolean(MyPREFS_DownloadCompleteShown, false);
            // Marks installation complete and removes the progress notification before the success
            // broadcast goes out.
            finishInstallation(true);
            reportDownloadComplete(true);
            // The success toast and its hit happen once; later successful syncs send only a hit
            // with a different message and no toast.
            if(!downloadCompleteShown) {
                sendProgressUpdate("Download Complete! (Success)", "Success after " + downloadAttempts + " attempts!", true, true, appContext.getString(R.string.Media_files_successfully_synced));
                editor.putBoolean(MyPREFS_DownloadCompleteShown, true);
                editor.commit();
            } else {
                sendProgressUpdate("Download Complete! (Success)", "Download Complete Already Shown!", true, false, appContext.getString(R.string.Media_files_successfully_synced));
            }
        } catch (SAXParseException e)
        {
            // Java requires this catch to come before its superclass SAXException, just as the
            // specific IOException subclasses below must come before IOException. The parse
            // error's location goes into the hit, and no toast is shown for this case.
            int col = e.getColumnNumber();
            int line = e.getLineNumber();
            String pubId = e.getPublicId();
            String sysId = e.getSystemId();
            String val = e.getMessage();
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "SAXParseException at " + i + ". " + val + ", colNum: " + col + ", lineNum: " + line + ", pubId: " + pubId + ", sysId: " + sysId, true, false, "");
        } catch (SocketTimeoutException e)
        {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            // A timeout shows a toast every time, unlike the unknown-host case below.
            sendProgressUpdate("Download Failed.", "SocketTimeoutException at " + i + ". " + e.getMessage() + ". " + " Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug,true, true, appContext.getString(R.string.Media_sync_failed__Connection_timeout));
        } catch (UnknownHostException e) {
            // Only warn the user about a missing connection a limited number of times.
            MainLogger.debugPrintStackTrace(e);
            // With stored counts 0, 1 and 2 the toast shows and the count becomes 1, 2 and 3; from
            // 3 on no toast is shown, and nothing in this class lowers the count.
            final SharedPreferences prefs = appContext.getSharedPreferences(DownloadDirectoryContents.MyPREFERENCES, MODE_PRIVATE);
            SharedPreferences.Editor editor;
            int unknownHostWarningCount = prefs.getInt(DownloadDirectoryContents.UnknownHostWarningCountPref, 0);
            boolean isUnknownHostAttemptNotSpam;
            if(unknownHostWarningCount < 3) {
                isUnknownHostAttemptNotSpam = true;
                editor = prefs.edit();
                editor.putInt(DownloadDirectoryContents.UnknownHostWarningCountPref, ++unknownHostWarningCount);
                editor.commit();
            } else {
                isUnknownHostAttemptNotSpam = false;
            }

            if(isUnknownHostAttemptNotSpam) {
                sendProgressUpdate("", "", false, true, appContext.getString(R.string.Media_sync_failed__Unknown_Host));
            }
            // Every unknown-host failure adds one to the attempt count that the success message
            // later reports.
            int downloadAttempts = prefs.getInt(MyPREFS_DownloadAttemptsKey, 0);
            editor = prefs.edit();
            editor.putInt(MyPREFS_DownloadAttemptsKey, ++downloadAttempts);
            editor.commit();

            // Check whether a well-known site is reachable, for the log
            String webToastResponse = "No connection.";
            try {
                // getWebpage catches its own exceptions and returns a message; it also replaces
                // the shared urlConnection field, so the finally block below disconnects this
                // probe connection.
                webToastResponse = getWebpage("https://jquery.com");
            } catch (Exception ee) {
            }

            String ERROR_UNKNOWN_HOST_LOG = "UnknownHostException at " + i + ". " + e.getMessage() + ", jQuery.com response: " + webToastResponse + ". " + " Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug;
            MainLogger.debugLog("DDAT.unknownHostException", "(Job) " + ERROR_UNKNOWN_HOST_LOG, Log.WARN);

            // This hit carries the log text, and here it is sent before the failure broadcast, the
            // reverse of the order in the other catch blocks.
            sendProgressUpdate("Download Failed.", ERROR_UNKNOWN_HOST_LOG, true, false, "");
            reportDownloadComplete(false);

        } catch (MalformedURLException e)
        {
            String val = e.getMessage();
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "MalformedURLException at " + i + ". " + val + ". " + " Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug,true, true, appContext.getString(R.string.Media_Sync_failed__Malformed_URL));
        } catch (IOException e)
        {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "IOException at " + i + ". " + e.getMessage() + ". " + " Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_Sync_failed__IO_Exception));
        } catch (ParserConfigurationException e)
        {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "ParserConfigurationException at " + i + ". " + e.getMessage() + ". " + " Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_Sync_failed__Parser_Configuration_Error));
        } catch (SAXException e)
        {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "SAXException at " + i + ". " + e.getMessage() + ". " + " Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_Sync_failed__SAX_Exception));
        } catch (URISyntaxException e)
        {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "URISyntaxException at " + i + ". " + e.getMessage() + ". " + " Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug, true, true, appContext.getString(R.string.Media_Sync_failed__URI_Syntax_Exception));
        } catch (Exception e) {
            MainLogger.debugPrintStackTrace(e);
            reportDownloadComplete(false);
            sendProgressUpdate("Download Failed.", "Other Exception at " + i + ". " + e.getMessage() + ". " + " Pictures: " + urlPicturesInput + ", Sounds: " + urlSoundsInput + ", Download: " + urlDownloadDebug,true, true, appContext.getString(R.string.Media_Sync_failed__General_Failure));
        } finally {
            // Runs after success and after every caught failure; the connection closed is
            // whichever one was last stored in the field.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

    }

    /**
     * Resolves both the folder and folder/name to canonical paths, which resolves ".." and
     * symbolic links, then checks that the file path starts with the folder path plus a separator.
     * With folder /data/s, "a.mp3" gives /data/s/a.mp3 and passes, while "../x.mp3" gives
     * /data/x.mp3 and fails; the separator keeps /data/s2 from matching /data/s, and "" or "."
     * resolve to the folder itself and fail.
     */
    private boolean isInsideFolder(File folder, String name) throws IOException
    {
        String base = folder.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String target = new File(folder, name).getCanonicalPath();
        return target.startsWith(prefix);
    }

    /**
     * Writes to the path held in fileNameTarget, which installMedia sets to the same path it
     * passes here; exceptions from the download reach installMedia's catch blocks.
     */
    private void startDownload(String downloadURL, String fileLocation, int i) throws IOException
    {
        executeDownload(downloadURL, fileNameTarget);
    }

    /**
     * Takes the URL as input[0] and the target path as input[1]. A first connection is opened only
     * to log the content length, which is -1 when the server sends none; the body comes from a
     * second request through openStream. The whole file is held in memory before being written,
     * and the method returns null on success.
     */
    private String executeDownload(String... input) throws IOException
    {
        String fileLocation = input[1];
        InputStream in = null;
        OutputStream os = null;
        try
        {
            URL url = new URL(input[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            byte[] bytesDownload;
            File targetExist = new File(fileLocation);
            MainLogger.debugLog("DDC.executeDownload", "Length of file: " + connection.getContentLength(), Log.INFO);
            MainLogger.debugLog("DDC.executeDownload", "Target: " + targetExist, Log.INFO);
            MainLogger.debugLog("DDC.executeDownload", "Target exists: " + targetExist.exists(), Log.INFO);
            MainLogger.debugLog("DDC.executeDownload", "Target Length: " + (targetExist.exists() ? targetExist.length() : -1), Log.INFO);

            in = new BufferedInputStream(url.openStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The target file is created or truncated here, before any bytes arrive, so a failure
            // after this point leaves an empty or incomplete file for the catch block to delete.
            os = new FileOutputStream(input[1]);

            byte[] buf = new byte[1024];
            int n = 0;
            while ((n = in.read(buf)) != -1)
            {
                out.write(buf, 0, n);
            }

            bytesDownload = out.toByteArray();
            MainLogger.debugLog("DDC.executeDownload", "bytesDownload.length: " + bytesDownload.length, Log.INFO);

            os.write(bytesDownload);
            os.flush();
            os.close();
            in.close();
            // The per-file broadcast goes out only after the bytes are flushed and the file
            // closed.
            reportSingleFileDownloaded(fileLocation);

            return null;
        } catch(Exception e) {
            // The partial file is removed, so the next sync fetches it again, and the sync is
            // reported as failed.
            new File(fileLocation).delete();
            // Rethrowing the caught Exception still fits the throws IOException clause, because
            // Java's precise rethrow sees that the try block throws only IOException as a checked
            // exception.
            throw e;
        } finally {
            // On success the streams were already closed above; closing them again has no effect.
            if (in != null) in.close();
            if (os != null) os.close();
        }
    }

    /**
     * Acts only on a good install: sets the installationComplete flag in the preference file named
     * MyPrefs, cancels the download notification and, on Android O and later, deletes its channel,
     * which onStartCommand creates again on the next run.
     */
    private void finishInstallation(boolean isGoodInstall)
    {
        if(isGoodInstall) {
            final String installationKey = "installationComplete";
            final SharedPreferences prefs = appContext.getSharedPreferences("MyPrefs", MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(installationKey, true);
            editor.commit();

            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);


            mNotificationManager.cancel(foregroundID_Download);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The id of the channel.
                String id = "notify_002";
                mNotificationManager.deleteNotificationChannel(id);
            }
        }
    }

    /**
     * Returns a short status text instead of throwing: the URL plus " returned " and the response
     * code on a reply, or the URL plus " general error, " and the exception message on any
     * failure. Connect and read each time out after 3000 ms.
     */
    private String getWebpage(String url) {

        try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                urlConnection.getResponseCode();
            return url + " returned " + urlConnection.getResponseCode() + ". ";
        } catch (Exception e) {
            return url + " general error, " + e.getMessage();
        }
    }

    /**
     * Holds a Handler bound to the main looper, so code on the worker thread can hand toast work
     * to the main thread.
     */
    class CheckData {
        private final Handler handler;

        public CheckData(Context context) {
            handler = new Handler(context.getMainLooper());
        }

        public void showToast(final String toastText) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SingletonHelper.Toast27(appContext, toastText, Toast.LENGTH_LONG);
                    SingletonHelper.Toast27(appContext, toastText, Toast.LENGTH_LONG);
                }
            });
        }

        private void runOnUiThread(Runnable runnable) {
            handler.post(runnable);
        }

    }

    /**
     * Copies audio files bundled under the "sounds" asset folder into a folder in the app's
     * external music directory, once per install. The copy runs while AssetsInstalledOKPref is
     * absent or false and sets it to true afterwards; any exception not handled inside is caught
     * at the end and reported as an assets failure.
     */
    private void installAssets()
    {
        try {
            final SharedPreferences prefs = appContext.getSharedPreferences(DownloadDirectoryContents.MyPREFERENCES, MODE_PRIVATE);
            if(!prefs.contains(DownloadDirectoryContents.AssetsInstalledOKPref)
                    || (prefs.contains(DownloadDirectoryContents.AssetsInstalledOKPref)
                    && !prefs.getBoolean(DownloadDirectoryContents.AssetsInstalledOKPref, false)))
            {

                // File.delete removes the folder only if it is empty, so files left from an
                // earlier run stay and are overwritten by the copy below.
                File root = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                File f = new File(root, appContext.getString(R.string.local_folder_name));
                f.delete();
                f.mkdir();
                String files[] = null;
                try {
                    // If listing fails, files stays null and the loop below throws
                    // NullPointerException, which the outer catch reports without setting the
                    // flag.
                    files = appContext.getAssets().list("sounds");
                } catch (IOException e) {
                    MainLogger.debugPrintStackTrace(e);
                }
                FileOutputStream os;

                for (int i = 0; i < files.length; i++)
                {
                    String file = files[i];
                    // Only names ending in .wav, .mp3, .flac or .ogg are copied, compared in exact
                    // case.
                    if(file.endsWith(".wav") ||
                            file.endsWith(".mp3") ||
                            file.endsWith(".flac") ||
                            file.endsWith(".ogg")) {
                        File fileFile = new File(f + "/" + file);
                        try {
                            fileFile.createNewFile();
                            os = new FileOutputStream(fileFile);
                            InputStream inputStream = appContext.getAssets().open("sounds/" + file);
                            copyFile(inputStream, os);
                            inputStream.close();
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            MainLogger.debugPrintStackTrace(e);
                        }
                    }
                    try {
                        // The pause follows every asset entry, matched or not, so ten entries add
                        // at least two seconds.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        MainLogger.debugPrintStackTrace(e);
                    }
                }

                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(DownloadDirectoryContents.AssetsInstalledOKPref, true);
                editor.commit();
            }
        } catch(Exception e) {
            reportDownloadComplete(false);
            sendProgressUpdate("Assets Failure!", e.getMessage(), true, false, "");
        }
    }

    /**
     * Packs the arguments in the fixed order that showProgressToastHit reads by index: title,
     * message, hit flag, toast flag, toast text.
     */
    private void sendProgressUpdate(String title, String message, boolean shouldSendHit, boolean shouldShowToast, String toastMessage) {
        Object[] values = new Object[5];
        values[0] = title;
        values[1] = message;
        values[2] = shouldSendHit;
        values[3] = shouldShowToast;
        values[4] = toastMessage;
        this.showProgressToastHit(values);
    }

    /**
     * Copies until end of stream in chunks of up to 1024 bytes; closing both streams is left to
     * the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];

        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Casts each slot back to its type, so the slot order must match sendProgressUpdate, and a
     * null in slot 2 or 3 throws when unboxed. The toast is posted to the main thread, and the hit
     * sends the title and message with fixed remaining arguments.
     */
    protected void showProgressToastHit(Object[] input) {
        String title = (String)input[0];
        String message = (String)input[1];
        boolean shouldSendHit = (boolean)input[2];
        boolean shouldShowToast = (boolean)input[3];
        String toastMessage = (String)input[4];

        if(shouldShowToast) {
            checkData.showToast(toastMessage);
        }

        if(shouldSendHit) {
            new HelperFunctions(appContext).sendHit(
                    "DownloadDirectoryIntentService",
                    title,
                    message,
                    "DownloadDirectoryIntentService.doInBackground",
                    "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
        }
    }
}
