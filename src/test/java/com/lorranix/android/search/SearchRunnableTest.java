/*
 * Checks the threading contract of SearchRunnable. go() sets the static isServerCallActive at once
 * and shows a progress dialog. doSearch then runs off the UI thread while the flag is set, and
 * doneLoading runs on the UI thread after the flag is cleared. A second go() repeats the same
 * sequence, and at the end the dialog is hidden and the flag is false.
 */
package com.lorranix.android.search;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;

import com.lorranix.android.results.ResultScreensTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchRunnableTest {

	@Test
	public void doSearchRunsOffTheUiThreadThenDoneLoadingOnItAndGoRepeats() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final Thread ui = Thread.currentThread();
		final List<String> log = new ArrayList<String>();
		// The subclass records, for each callback, whether it ran on the test's (UI) thread and
		// the flag's value at that moment.
		SearchRunnable sr = new SearchRunnable(act, 1, "Searching....") {
			protected void doSearch() {
				log.add("search " + (Thread.currentThread() == ui) + " " + isServerCallActive);
			}

			protected void doneLoading() {
				log.add("done " + (Thread.currentThread() == ui) + " " + isServerCallActive);
			}
		};
		sr.go();
		// The flag is already true when go() returns, before doSearch has necessarily run.
		assertTrue(SearchRunnable.isServerCallActive);
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		ResultScreensTest.waitFor(() -> log.size() >= 2);
		sr.go();
		ResultScreensTest.waitFor(() -> log.size() >= 4);
		// Each pair reads "search false true" then "done true false": off the UI thread with the
		// flag set, then on it with the flag cleared. The flag is therefore cleared before
		// doneLoading is called.
		assertEquals("[search false true, done true false, search false true, done true false]", log.toString());
		// The dialog captured on the first go() is no longer showing after the second run
		// completes.
		assertFalse(splash.isShowing());
		assertFalse(SearchRunnable.isServerCallActive);
	}
}
