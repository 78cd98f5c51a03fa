/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry serves. It reports nothing:
 * each logged exception only goes to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.w(TAG, "logException", throwable);
	}
}
