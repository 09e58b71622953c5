package com.lorranix.android.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchRunnableTest {

	/** Idles the main looper until the worker has posted doneLoading and it has run. */
	static void runUntil(List<String> log, int size) throws InterruptedException {
		for (int i = 0; i < 500 && log.size() < size; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void doSearchRunsOffTheUiThreadThenDoneLoadingOnItAndGoRepeats() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final Thread ui = Thread.currentThread();
		final List<String> log = new ArrayList<String>();
		SearchRunnable sr = new SearchRunnable(act, 1, "Searching....") {
			protected void doSearch() {
				log.add("search " + (Thread.currentThread() == ui) + " " + isServerCallActive);
			}

			protected void doneLoading() {
				log.add("done " + (Thread.currentThread() == ui) + " " + isServerCallActive);
			}
		};
		sr.go();
		assertTrue(SearchRunnable.isServerCallActive);
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		runUntil(log, 2);
		sr.go();
		runUntil(log, 4);
		assertEquals("[search false true, done true false, search false true, done true false]", log.toString());
		assertFalse(splash.isShowing());
		assertFalse(SearchRunnable.isServerCallActive);
	}
}
