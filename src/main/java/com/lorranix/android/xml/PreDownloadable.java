package com.lorranix.android.xml;

/**
 * Marker: Image.setImageURL fetches the bitmap as soon as the URL is set.
 */
public interface PreDownloadable {
}
