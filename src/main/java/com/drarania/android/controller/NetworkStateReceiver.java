/*
 * Reacts to connectivity broadcasts by reading the active network, then either steering an
 * OpenVPNManagement (pause, resume or reconnect) or, when built without one, rebroadcasting a
 * plain enabled/disabled change. Each call also shows or hides the "could not connect" message
 * through MessageController's static senders. It logs the network description only when it differs
 * from the previous call. lastNetwork and lastStateMsg carry state between broadcasts, so one
 * instance must receive them all.
 */
package com.drarania.android.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.drarania.android.R;
import com.drarania.android.core.OpenVPN;
import com.drarania.android.core.OpenVPNManagement;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;

public class NetworkStateReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkStateReceiver";

	/**
	 * Last logged description; it starts as null so the first broadcast is always logged.
	 */
	private String lastStateMsg = null;

	/**
	 * Type of the last connected network, or -1 when none is known; -1 makes the next connection a
	 * resume instead of a reconnect.
	 */
	private int lastNetwork = -1;
	private OpenVPNManagement mManangement;

	public NetworkStateReceiver() {
		SFLog.d(TAG, "2 created = " + this);
	}

	public NetworkStateReceiver(OpenVPNManagement management) {
		mManangement = management;
		SFLog.d(TAG, "1 created = " + this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo networkInfo = getCurrentNetworkInfo(context);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// User preference, on by default, that gates every pause, resume and reconnect below.
		boolean sendusr1 = prefs.getBoolean("netchangereconnect", true);
		String netstatestring;

		if (networkInfo == null) {
			netstatestring = "not connected";
			SFLog.d(TAG, "===== NETWORK info: [" + netstatestring + "]");
		} else {

			String subtype = networkInfo.getSubtypeName();
			if (subtype == null)
				subtype = "";
			SFLog.d(TAG, "===== NETWORK info: [" + "name="
					+ networkInfo.getTypeName() + ", detail=+"
					+ networkInfo.getDetailedState() + ", extra="
					+ networkInfo.getExtraInfo() + ", subtype=" + subtype + "]");

			// The arguments are reordered: detailed state CONNECTED, subtype LTE and type MOBILE
			// give "CONNECTED LTE to MOBILE", followed by the extra info.
			netstatestring = String.format("%2$s %4$s to %1$s %3$s",
					networkInfo.getTypeName(), networkInfo.getDetailedState(),
					networkInfo.getExtraInfo(), subtype);

		}

		if (mManangement != null) {
			if (networkInfo != null
					&& networkInfo.getState() == NetworkInfo.State.CONNECTED) {

				int newnet = networkInfo.getType();

				// A repeat of the same network type does nothing, so repeated CONNECTED broadcasts
				// don't restart the tunnel.
				if (sendusr1 && lastNetwork != newnet) {
					if (lastNetwork == -1)
						mManangement.resume();
					else
						mManangement.reconnect();
				}

				lastNetwork = newnet;
			} else if (networkInfo == null) {
				lastNetwork = -1;
				if (sendusr1)
					mManangement.pause(OpenVPNManagement.pauseReason.userPause);
			}
		} else {
			// This is the only path when no management was given, as with the no-argument
			// constructor.
			sendNetworkChange(context, networkInfo != null);
		}

		if (networkInfo == null) {
			MessageController.doShowMessage(context, context.getText(
					R.string.msg_title_couldNotConnect).toString(),
					context.getText(R.string.msg_text_couldNotConnect)
							.toString());
		} else {
			MessageController.doHideMessage(context);
		}

		if (!netstatestring.equals(lastStateMsg)) {
			OpenVPN.logInfo(TAG, R.string.netstatus, netstatestring);
		}
		lastStateMsg = netstatestring;
	}

	private NetworkInfo getCurrentNetworkInfo(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return conn.getActiveNetworkInfo();
	}

	public void sendNetworkChange(Context context, boolean isEnable) {
		Intent intent = new Intent();
		intent.setAction(Constant.ACTION_NETWORK_CHANGE);
		intent.putExtra(Constant.EXTRA_ENABLE, isEnable);
		context.sendBroadcast(intent);
	}

}
