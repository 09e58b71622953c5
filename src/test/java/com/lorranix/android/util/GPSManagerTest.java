/*
 * Checks how GPSManager fills its static current location. setUp grants both location permissions
 * and enables the GPS provider on the shadow LocationManager. One test feeds a live update and
 * expects both the static location and a registered callback to get it. The other expects
 * getBestLastKnownLocation to adopt the provider's last known location. forgetFix clears the
 * static afterwards.
 */
package com.lorranix.android.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GPSManagerTest {
	private Application app;
	private LocationManager lm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void forgetFix() {
		// The fix is static: other tests' searches must not start from it.
		ReflectionHelpers.setStaticField(GPSManager.class, "currentLocation", null);
	}

	/**
	 * Only the latitude varies between tests, so asserting on it shows which location was taken.
	 */
	private static Location fix(double lat, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-71.0);
		l.setTime(time);
		return l;
	}

	@Test
	public void providerUpdateBecomesCurrentLocationAndReachesCallback() {
		GPSManager gm = new GPSManager();
		final Location[] seen = new Location[1];
		// Listening starts before the callback is set; the update is only simulated afterwards, so
		// the callback is in place when it arrives.
		gm.startListening(app);
		gm.setGPSCallback(new GPSCallback() {
			public void onGPSUpdate(Location location) {
				seen[0] = location;
			}
		});
		shadowOf(lm).simulateLocation(fix(42.5, System.currentTimeMillis()));
		// The simulated update is delivered through the main looper, so the looper is idled before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42.5, GPSManager.getCurrentLocation().getLatitude(), 1e-9);
		assertEquals(42.5, seen[0].getLatitude(), 1e-9);
	}

	@Test
	public void lastKnownFixBecomesCurrentLocation() {
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
				fix(40.1, System.currentTimeMillis() + 60000));
		new GPSManager().getBestLastKnownLocation(app);
		assertEquals(40.1, GPSManager.getCurrentLocation().getLatitude(), 1e-9);
	}
}
