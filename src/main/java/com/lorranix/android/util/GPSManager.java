/*
 * startListening registers one shared listener on every enabled provider. Each fix it receives
 * replaces the static currentLocation and is passed to the callback, if one is set.
 * getBestLastKnownLocation covers the time before any fix by picking the newest cached fix over
 * all providers. The location is static and shared by the whole process, while the listening state
 * belongs to each instance, so stopListening must be called on the instance that started
 * listening.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.lorranix.android.data.SearchProvider;

/**
 * Listens to the platform LocationManager and keeps the latest fix statically, where the
 * searches read it through getCurrentLocation().
 */
public class GPSManager {

	private static final String TAG = "GPSManager";

	/**
	 * Volatile because the main looper and any caller of getBestLastKnownLocation write it, while
	 * searches on worker threads read it.
	 */
	private static volatile Location currentLocation;

	/**
	 * Non-null only while listening; stopListening relies on it to know whether there are updates
	 * to remove.
	 */
	private LocationManager locationManager;

	private GPSCallback gpsCallback;

	/**
	 * A single listener object, so one removeUpdates(listener) call stops every provider at once.
	 */
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
			// Copied to a local, so a setGPSCallback(null) between the check and the call cannot
			// leave it calling null.
			GPSCallback cb = gpsCallback;
			if (cb != null) {
				cb.onGPSUpdate(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** The latest fix, or null when none has been seen yet. */
	public static Location getCurrentLocation() {
		return currentLocation;
	}

	public static boolean isGPSEnabled(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Checks only the GPS provider, so a device with network location alone returns false.
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** Opens the system location settings. */
	public static void launchGPSOptions(Activity parent) {
		parent.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public static void buildAlertMessageNoGps(Activity parent, DialogInterface.OnClickListener noListener,
			DialogInterface.OnClickListener yesListener) {
		new AlertDialog.Builder(parent)
				.setMessage("Your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false)
				.setPositiveButton("Yes", yesListener)
				.setNegativeButton("No", noListener)
				.create().show();
	}

	/** Requests updates from every enabled provider on the main looper. */
	public void startListening(Context ctx) {
		// Stopping first means a repeated start never leaves an earlier registration in place.
		stopListening();
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		// getProviders(true) lists only enabled providers; when none are enabled, nothing is
		// registered and no fix arrives.
		for (String provider : locationManager.getProviders(true)) {
			try {
				// Passing the main looper makes onLocationChanged run on the UI thread.
				locationManager.requestLocationUpdates(provider, SearchProvider.LOCATION_UPDATE_INTERVAL,
						SearchProvider.LOCATION_UPDATE_MIN_DIST, listener, Looper.getMainLooper());
			} catch (SecurityException e) {
				// A provider without permission is skipped, and the loop goes on to the next one.
				Log.w(TAG, "No location permission for " + provider);
			}
		}
	}

	public void stopListening() {
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
			locationManager = null;
		}
	}

	/** The newest last-known fix over all providers; it also becomes the current location if newer. */
	public Location getBestLastKnownLocation(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm == null) {
			return null;
		}
		// false includes disabled providers, since they may still hold a cached fix.
		for (String provider : lm.getProviders(false)) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				// The newest by getTime wins. Example: a GPS fix at 1000 ms and a network fix at
				// 5000 ms gives the network fix. On equal times the one found first is kept.
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				Log.w(TAG, "No location permission for " + provider);
			}
		}
		Location cur = currentLocation;
		// Replaces only when newer, so a fresher fix from the listener is not overwritten by an
		// older cached one.
		if (best != null && (cur == null || best.getTime() > cur.getTime())) {
			currentLocation = best;
		}
		// Returns the newest cached fix even when currentLocation is newer than it.
		return best;
	}

	public void setGPSCallback(GPSCallback callback) {
		gpsCallback = callback;
	}
}
