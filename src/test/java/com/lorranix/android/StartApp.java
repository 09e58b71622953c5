/*
 * Walks the app screen by screen under Robolectric. The run method starts from a launcher intent.
 * For each intent, resolve turns it into an activity class, Robolectric builds and sets up that
 * activity, and settle pumps the main looper until the activity starts another one. Then print
 * walks the activity's decor view. The intent settle returns feeds the next round, so control
 * follows the app's own navigation. The walk stops when no activity matches, when a screen starts
 * nothing within settle's wait, or when MAX_SCREENS is reached.
 */
package com.lorranix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does, under Robolectric (its host here). This is an example, not a
 * test: README's Run section starts it with `mvn -B test -Dtest=StartApp`. It launches the manifest's
 * MAIN/LAUNCHER activity, lets the app's own code run, follows each activity the app starts (resolving
 * actions through the manifest) and prints each screen it reaches with the texts it shows. The app finds
 * the stand-in server through its own base_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Caps the walk so that an app which keeps opening screens, for example by looping back to one
	 * it came from, still ends after ten activities.
	 */
	private static final int MAX_SCREENS = 10;

	@Test
	public void run() throws Exception {
		// setPackage limits resolution to activities declared in the app's own package.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The loop also ends on a null intent, which is what settle returns when the screen
		// started nothing during its wait.
		for (int i = 0; i < MAX_SCREENS && intent != null; i++) {
			Class<? extends Activity> screen = resolve(intent);
			if (screen == null) {
				System.out.println("No screen answers " + intent);
				return;
			}
			// setup() drives the activity through create, start, post-create, resume and visible,
			// so the screen's own startup code runs before settle looks for a next screen.
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// settle runs before print so that texts filled in by the screen's background work are
			// already in the views when they are printed.
			intent = settle(activity);
			System.out.println("== Screen: " + screen.getName());
			print(activity.getWindow().getDecorView());
		}
	}

	/**
	 * The casts are not checked at run time, because the class comes from a name in an intent or
	 * the manifest.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
		// An explicit component names its class directly, so the package manager is skipped.
		// Implicit intents, such as custom actions, go through resolveActivity and the manifest's
		// intent filters, where null means no activity matched.
		if (intent.getComponent() != null) {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		}
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return info == null ? null : (Class<? extends Activity>) Class.forName(info.activityInfo.name);
	}

	/** Runs the main looper while the app's background work goes on; returns the next screen's intent. */
	private static Intent settle(Activity activity) throws InterruptedException {
		// Up to 20 rounds of 100 ms, about two seconds in all, give background threads time to
		// hand results to the main looper. The count starts again for each screen.
		for (int quiet = 0; quiet < 20; quiet++) {
			// idle() runs every task already queued on the main looper, which is where background
			// work posts its results.
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity takes the recorded intent off Robolectric's queue, so each
			// started screen is returned once.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static void print(View view) {
		// An invisible or gone view ends the walk for its whole subtree, so its children are never
		// printed even if they are visible themselves.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextView subclasses, so their labels and contents print too;
		// empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
