/*
 * Stand-in for the Fabric SDK that starts crash-reporting kits; no registry serves it. Starting a
 * kit only writes a line to android.util.Log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
	private static final String TAG = "Fabric";

	public static void with(Context context, Crashlytics... kits) {
		Log.i(TAG, "with() " + kits.length + " kit(s) for " + context.getPackageName());
	}
}
