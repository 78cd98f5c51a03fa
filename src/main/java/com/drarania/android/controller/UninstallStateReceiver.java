/*
 * Broadcast receiver that logs every intent it receives and, when it holds a management object,
 * calls its stopVPN on receipt whatever the intent's action.
 */
package com.drarania.android.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarania.android.core.OpenVPNManagement;
import com.drarania.android.sfandroidpoc.logging.SFLog;

/**
 * Stops the VPN through the given management when a broadcast is received.
 * */
public class UninstallStateReceiver extends BroadcastReceiver {

	private static final String TAG = "UninstallStateReceiver";

	private OpenVPNManagement mManangement;

	public UninstallStateReceiver(OpenVPNManagement management) {
		mManangement = management;
		SFLog.d(TAG, "created!");
	}

	/**
	 * Leaves mManangement null, so broadcasts reaching an instance built this way are only logged.
	 */
	public UninstallStateReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SFLog.d(TAG, "=====>>> intent: [" + intent + "]");

		if (mManangement != null) {
			SFLog.d(TAG, "Stop Service()");
			mManangement.stopVPN();
		}

	}
}
