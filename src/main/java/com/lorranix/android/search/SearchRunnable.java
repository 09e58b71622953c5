/*
 * Each go() marks a server call as active, shows a splash and starts a thread that runs doSearch.
 * A finally block then posts the cleanup and doneLoading to the UI thread, even when doSearch
 * throws. The progress dialog is held in one static field shared by all instances, so a new type-1
 * go() first closes any dialog an earlier one left open. showErrorDialog is the one helper that
 * posts a dialog to the parent from any thread.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Runs doSearch() on a new worker thread per go(), then doneLoading() on the UI thread. Type 0
 * lets the subclass draw a full-screen splash in setupSplash(); type 1 shows a progress dialog
 * with the splash text. Its own state is private so that unqualified names in the anonymous
 * subclasses still reach their enclosing activities.
 */
public abstract class SearchRunnable {

	/** True from go() until doneLoading() is about to run; the options menus check it. */
	public static volatile boolean isServerCallActive = false;

	/**
	 * Static, so only one progress dialog is tracked at a time across all instances.
	 */
	private static ProgressDialog srActiveDialog;

	private final Activity srParent;

	private final int srSplashType;

	/**
	 * Not final: setSplashText changes the text that the next go() shows.
	 */
	private String srSplashText;

	public SearchRunnable(Activity parent) {
		this(parent, 1, "Loading...");
	}

	public SearchRunnable(Activity parent, int splashType) {
		this(parent, splashType, "Loading...");
	}

	public SearchRunnable(Activity parent, int splashType, String splashText) {
		srParent = parent;
		srSplashType = splashType;
		srSplashText = splashText;
	}

	protected abstract void doSearch();

	protected abstract void doneLoading();

	/** Type 0 subclasses override this to draw their splash screen. */
	protected void setupSplash() {
	}

	public void setSplashText(String text) {
		srSplashText = text;
	}

	/** Called from the UI thread; may be called again on the same object once it has finished. */
	public void go() {
		isServerCallActive = true;
		if (srSplashType == 0) {
			setupSplash();
		} else {
			cancelSplash();
			// The true argument makes the progress indeterminate, a spinner with no percentage.
			srActiveDialog = ProgressDialog.show(srParent, "", srSplashText, true);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If doSearch throws, the finally block still posts the cleanup and
					// doneLoading before the exception ends the worker thread.
					doSearch();
				} finally {
					srParent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Cleared before doneLoading, which may start another SearchRunnable.
							cancelSplash();
							isServerCallActive = false;
							doneLoading();
						}
					});
				}
			}
		}, "SearchRunnable").start();
	}

	/** May be called from the worker thread; the dialog is shown on the UI thread. */
	protected void showErrorDialog(final String msg, final DialogInterface.OnClickListener listener) {
		srParent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(srParent).setMessage(msg).setCancelable(false)
						.setNeutralButton("OK", listener).create().show();
			}
		});
	}

	/** Dismisses the progress dialog, if any; safe to call repeatedly. */
	public static void cancelSplash() {
		// Read and cleared before the dismiss, so a second call finds null and does nothing.
		ProgressDialog d = srActiveDialog;
		srActiveDialog = null;
		if (d != null && d.isShowing()) {
			try {
				d.dismiss();
			} catch (IllegalArgumentException e) {
				// The activity's window is already gone.
			}
		}
	}
}
