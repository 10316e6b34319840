package com.caldatra.basealarmclock;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

// SKELETON: to be written (issue 7)
public class DownloadDirectoryAsyncTask extends AsyncTask<Boolean, Void, Void> {
    public DownloadDirectoryAsyncTask(Context context, String urlPicturesInput, File filePicturesOutput, String urlSoundsInput, File fileSoundsOutput, String webPageImageBaseUrl, String webPageSoundBaseUrl) { }
    public void updateFields(Context context, String urlPicturesInput, File filePicturesOutput, String urlSoundsInput, File fileSoundsOutput, String webPageImageBaseUrl, String webPageSoundBaseUrl) { }
    @Override protected Void doInBackground(Boolean... skip) { return null; }
}
