/*
 * Holds one streamable item: its stream and attribution URIs, attribution text, file name, length
 * text, title, description, and enabled and selected flags. Note that the constructor takes
 * fileName before attribution, the reverse of the field order.
 */
package com.caldatra.basealarmclock;

import android.net.Uri;

public class StreamingModel {
    public Uri uriStream;
    public Uri uriAttribution;
    public String attribution;
    public String fileName;
    public String length;
    public boolean isEnabled;
    public boolean isSelected;
    public String title;
    public String description;

    public StreamingModel(Uri uriStream, Uri uriAttribution, String fileName, String attribution, String length, boolean isEnabled, boolean isSelected, String title, String description)
    {
        this.uriStream= uriStream;
        this.uriAttribution= uriAttribution;
        this.attribution = attribution;
        this.fileName = fileName;
        this.length = length;
        this.isEnabled= isEnabled;
        this.isSelected = isSelected;
        this.title = title;
        this.description = description;
    }
}
