/*
 * Checks what happens when the session id is gone. ProjectUtil.reLaunchCheck on a plain Activity
 * starts ErrorAction, which shows a termination notice. The notice's neutral button starts the
 * login screen named by R.string.app_login_class and finishes ErrorAction, after which the check
 * answers true again.
 */
package com.lorranix.android.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorActionTest {

	@Test
	public void aLostSessionIsToldAndOkRelaunchesTheLoginAndRearmsTheCheck() {
		// The session id is a static field shared by every test in the run. With it null,
		// reLaunchCheck reports true on its first call.
		DataProvider._jsessionid = null;
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(ProjectUtil.reLaunchCheck(screen));
		// The second call gives false because the check stays disarmed after firing, so one lost
		// session starts ErrorAction only once until the check is rearmed.
		assertFalse(ProjectUtil.reLaunchCheck(screen));
		Intent error = shadowOf(screen).getNextStartedActivity();

		ErrorAction ea = Robolectric.buildActivity(ErrorAction.class, error).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("We are sorry, but the application was terminated"));
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper lets any work the click posted run before the started intent and
		// the finishing state are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(ea).getNextStartedActivity();
		assertEquals(ea.getString(R.string.app_login_class), login.getComponent().getClassName());
		assertTrue(ea.isFinishing());
		// After the button has been clicked, the same check fires again, which shows that
		// ErrorAction rearmed it.
		assertTrue(ProjectUtil.reLaunchCheck(screen));
	}
}
