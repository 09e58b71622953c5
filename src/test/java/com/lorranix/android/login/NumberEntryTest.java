/*
 * Drives the phone-number registration screen under Robolectric by typing into NumberEntry's phone
 * field and pressing the form's last child. The test then checks the outcome through three
 * signals: the saved user-id preference, the latest alert dialog and the next started activity. A
 * refused number must leave no stored id and start nothing. An accepted one is stored as digits
 * only and moves on through LoginShim to the terms screen, whose accept control leads home and
 * closes it.
 */
package com.lorranix.android.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorranix.android.StandInServer;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NumberEntryTest {

	/**
	 * Clicks whatever view is last in ne.form, so this depends on the submit control being the
	 * form's final child; a view added after it in the layout would receive the click instead.
	 */
	private static void submit(NumberEntry ne, String number) {
		ne.phone.setText(number);
		LinearLayout form = ne.form;
		form.getChildAt(form.getChildCount() - 1).performClick();
	}

	@Test
	public void refusesABadNumberThenRegistersAGoodOneAndAcceptingTheTermsGoesHome() throws Exception {
		StandInServer.start(RuntimeEnvironment.getApplication());
		NumberEntry ne = Robolectric.buildActivity(NumberEntry.class).setup().get();
		// A six-digit number is refused before anything else happens: the null checks prove that
		// both the preference write and the screen change happen only on success.
		submit(ne, "555-12");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ProjectUtil.readPrefStringParam(ne, ProjectUtil.PREFUSERID));
		assertNull(shadowOf(ne).getNextStartedActivity());

		submit(ne, "(512) 555-0123");
		// Spaces, brackets and the dash are dropped, so "(512) 555-0123" is saved as the ten
		// digits "5125550123".
		assertEquals("5125550123", ProjectUtil.readPrefStringParam(ne, ProjectUtil.PREFUSERID));
		Intent register = shadowOf(ne).getNextStartedActivity();
		// The intent is resolved through the package manager instead of read from its component,
		// so the test does not depend on how NumberEntry addresses LoginShim.
		assertEquals(LoginShim.class.getName(),
				ne.getPackageManager().resolveActivity(register, 0).activityInfo.name);
		assertTrue(ne.isFinishing());

		// The shim is built from the very intent NumberEntry sent, so whatever extras it carries
		// reach the login step.
		LoginShim shim = Robolectric.buildActivity(LoginShim.class, register).setup().get();
		Intent terms = LoginFlowTest.nextScreen(shim);
		assertEquals(TermsOfService.class.getName(), terms.getComponent().getClassName());
		TermsOfService tos = Robolectric.buildActivity(TermsOfService.class, terms).setup().get();
		// The terms page is found by position: content root, then a ScrollView, then a
		// LinearLayout whose child 0 is the welcome text and child 1 the accept control.
		ScrollView scroll = (ScrollView) ((ViewGroup) tos.findViewById(android.R.id.content)).getChildAt(0);
		LinearLayout page = (LinearLayout) scroll.getChildAt(0);
		assertTrue(((TextView) page.getChildAt(0)).getText().toString().startsWith("Welcome to"));
		page.getChildAt(1).performClick();
		LoginFlowTest.assertHome(shadowOf(tos).getNextStartedActivity());
		// Accepting starts the home screen and also finishes the terms screen, so it does not
		// remain on the back stack.
		assertTrue(tos.isFinishing());
	}
}
