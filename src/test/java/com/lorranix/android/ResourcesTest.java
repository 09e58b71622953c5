/*
 * Loads the app's string resources under Robolectric and checks that each one parses into the type
 * and form the code expects; the test fails on the first mismatch.
 */
package com.lorranix.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;

/** The settings strings must keep the forms the code parses them in. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void settingsParseAsTheCodeReadsThem() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Actions are appended to base_url, and AlternateLogin swaps "rest" for "WAP" in it.
		String base = c.getString(R.string.base_url);
		assertTrue(base.startsWith("http://") && base.endsWith("/") && base.contains("rest"));
		// The version check appends "userID=..." directly.
		assertTrue(c.getString(R.string.version_check_url).endsWith("?"));
		// Class.forName throws if the named class cannot be loaded, and the class must also extend
		// Activity.
		assertTrue(Activity.class.isAssignableFrom(Class.forName(c.getString(R.string.app_login_class))));
		assertTrue(Integer.parseInt(c.getString(R.string.db_version_number)) >= 1);
		// No assertion here: a value that is not an integer fails the test through
		// NumberFormatException.
		Integer.parseInt(c.getString(R.string.default_view));
		assertNotEquals(3, Integer.parseInt(c.getString(R.string.signature_app_id)));
		// parseBoolean accepts only "true", ignoring case.
		assertTrue(Boolean.parseBoolean(c.getString(R.string.is_c21_build)));
		// Fails unless call_block_text holds at least one "#".
		assertTrue(c.getString(R.string.call_block_text).contains("#"));
		// ResultDetailNew casts getText(splash_text) to String.
		assertTrue(c.getResources().getText(R.string.splash_text) instanceof String);
	}
}
