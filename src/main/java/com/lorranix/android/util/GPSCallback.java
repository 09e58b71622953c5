/*
 * Implemented by whatever object is given to GPSManager.setGPSCallback, and called on the main
 * looper.
 */
package com.lorranix.android.util;

import android.location.Location;

/** Told of each location fix a listening GPSManager receives. */
public interface GPSCallback {
	void onGPSUpdate(Location location);
}
