package com.lorranix.android.xml;

/**
 * Marker: Image.getImageBitMap reads and writes the database image cache keyed by type.
 */
public interface CacheEnable {
}
