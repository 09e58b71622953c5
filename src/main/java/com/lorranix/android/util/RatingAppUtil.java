/*
 * Keeps a launch counter in preferences and resets it, together with the nag-disable flag,
 * whenever the installed app version differs from the last one recorded.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.content.Context;

/**
 * The login count behind the "rate this app" nag, kept in the "saprefs" preferences.
 */
public class RatingAppUtil {

	public static int getLoginCount(Context ctx) {
		return ProjectUtil.readPrefIntParam(ctx, ProjectUtil.PREFLOGINCOUNT);
	}

	public static void updateLoginCount(Context ctx) {
		// Each call stores one more than whatever value is stored at that moment.
		ProjectUtil.updatePrefIntParam(ctx, ProjectUtil.PREFLOGINCOUNT, getLoginCount(ctx) + 1);
	}

	/** A new app version restarts the count and the nag, and records the version. */
	public static void handleAppVersionChange(Activity act) {
		String version = ProjectUtil.getAppVersion(act);
		String rated = ProjectUtil.readPrefStringParam(act, ProjectUtil.PREFRATED_VERSION);
		// Example: stored "2.0" while running "2.1" sets the count to 0, turns the nag back on and
		// stores "2.1"; on the next launch the versions match and nothing changes. A null version
		// changes nothing.
		if (version != null && !version.equals(rated)) {
			ProjectUtil.updatePrefIntParam(act, ProjectUtil.PREFLOGINCOUNT, 0);
			ProjectUtil.updatePrefBoolParam(act, ProjectUtil.PREFDISABLENAG, false);
			ProjectUtil.updatePrefStringParam(act, ProjectUtil.PREFRATED_VERSION, version);
		}
	}
}
