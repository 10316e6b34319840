/*
 * Holds the picture and sound list URLs, their output files and two base URLs, and on execution
 * packs them into an Intent for DownloadDirectoryIntentService. The only work on the background
 * thread is starting that service; the download itself runs there. updateFields sets all seven
 * values, and the constructor uses it, so a caller can also refresh them on an existing task. The
 * first Boolean given to execute becomes the skip extra.
 */
package com.caldatra.basealarmclock;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Used by DownloadDirectoryContents.download before Lollipop, where there is no JobScheduler:
 * starts DownloadDirectoryIntentService with the same extras the job would hand it.
 */
public class DownloadDirectoryAsyncTask extends AsyncTask<Boolean, Void, Void> {

    private Context appContext;
    private String urlPicturesInput;
    private File filePicturesOutput;
    private String urlSoundsInput;
    private File fileSoundsOutput;
    private String webPageImageBaseUrl;
    private String webPageSoundBaseUrl;

    public DownloadDirectoryAsyncTask(Context context, String urlPicturesInput, File filePicturesOutput, String urlSoundsInput, File fileSoundsOutput, String webPageImageBaseUrl, String webPageSoundBaseUrl) {
        updateFields(context, urlPicturesInput, filePicturesOutput, urlSoundsInput, fileSoundsOutput, webPageImageBaseUrl, webPageSoundBaseUrl);
    }

    public void updateFields(Context context, String urlPicturesInput, File filePicturesOutput, String urlSoundsInput, File fileSoundsOutput, String webPageImageBaseUrl, String webPageSoundBaseUrl) {
        // Only the application context is kept, so the task holds no activity alive.
        this.appContext = context.getApplicationContext();
        this.urlPicturesInput = urlPicturesInput;
        this.filePicturesOutput = filePicturesOutput;
        this.urlSoundsInput = urlSoundsInput;
        this.fileSoundsOutput = fileSoundsOutput;
        this.webPageImageBaseUrl = webPageImageBaseUrl;
        this.webPageSoundBaseUrl = webPageSoundBaseUrl;
    }

    @Override
    protected Void doInBackground(Boolean... skip) {
        MainLogger.debugLog("DDAT.doInBackground", "(Job) Starting download service!", Log.INFO);

        Intent intent = new Intent(appContext, DownloadDirectoryIntentService.class);
        intent.putExtra(DownloadDirectoryIntentService.URL_PICTURES_INPUT, urlPicturesInput);
        // Files are passed as their path strings, since they travel as String extras.
        intent.putExtra(DownloadDirectoryIntentService.FILE_PICTURES_OUTPUT, filePicturesOutput.toString());
        intent.putExtra(DownloadDirectoryIntentService.URL_SOUNDS_INPUT, urlSoundsInput);
        intent.putExtra(DownloadDirectoryIntentService.FILE_SOUNDS_OUTPUT, fileSoundsOutput.toString());
        intent.putExtra(DownloadDirectoryIntentService.WEBPAGE_IMAGE_BASE_URL, webPageImageBaseUrl);
        intent.putExtra(DownloadDirectoryIntentService.WEBPAGE_SOUND_BASE_URL, webPageSoundBaseUrl);
        // execute must get at least one non-null Boolean: the cast unboxes skip[0], so an empty
        // call or a null value throws here.
        intent.putExtra(DownloadDirectoryIntentService.DOWNLOAD_INTENT_SKIP, (boolean) skip[0]);
        // Returns as soon as the start request is made; there is no result for onPostExecute.
        appContext.startService(intent);
        return null;
    }
}
