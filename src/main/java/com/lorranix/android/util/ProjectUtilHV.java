/*
 * Decides whether the device can place calls: it needs the telephony feature and a SIM in the
 * ready state, and every other case answers false.
 */
package com.lorranix.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * The ProjectUtil picked above SDK 4: calls are available when the device has telephony and a
 * ready SIM.
 */
public class ProjectUtilHV extends ProjectUtil {

	@Override
	public boolean isCallAvailable(Context ctx) {
		if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			return false;
		}
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager also means no calls, as does any SIM state other than ready.
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
