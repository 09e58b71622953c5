/*
 * Checks that the stored login count restarts when the app version changes and otherwise keeps
 * growing.
 */
package com.lorranix.android.util;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingAppUtilTest {

	/**
	 * The helper runs the version check before the count update, so a changed version resets the
	 * count and the same login then counts as 1.
	 */
	private static void login(Activity act) {
		RatingAppUtil.handleAppVersionChange(act);
		RatingAppUtil.updateLoginCount(act);
	}

	@Test
	public void loginCountRestartsOnNewAppVersionOnly() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ProjectUtil.updatePrefIntParam(act, ProjectUtil.PREFLOGINCOUNT, 5);
		ProjectUtil.updatePrefStringParam(act, ProjectUtil.PREFRATED_VERSION, "0.9");
		// The stored version "0.9" differs from the app's, so the count of 5 restarts and this
		// login makes it 1. The stored version also becomes the current one.
		login(act);
		assertEquals(1, RatingAppUtil.getLoginCount(act));
		assertEquals(ProjectUtil.getAppVersion(act),
				ProjectUtil.readPrefStringParam(act, ProjectUtil.PREFRATED_VERSION));
		// The version now matches, so this login only adds one, giving 2.
		login(act);
		assertEquals(2, RatingAppUtil.getLoginCount(act));
	}
}
