package com.caldatra.basealarmclock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind an image Uri, for Android versions that still give such paths.
 */
public class ImageFilePath {

    /**
     * A file Uri gives its path, a content Uri the media store's DATA column; null when the
     * path cannot be found.
     */
    public static String getPath(Context context, Uri uri) {
        // A null scheme matches neither test and falls through to uri.getPath().
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    // An empty result gives null.
                    if (cursor.moveToFirst()) {
                        // Throws if the provider has no DATA column.
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    // Runs on every path, including the return above.
                    cursor.close();
                }
            }
            return null;
        }
        return uri.getPath();
    }
}
