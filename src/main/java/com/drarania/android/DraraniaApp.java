/*
 * Sets up process-wide state when the app starts: crash reporting, the log file, a session counter
 * and a startup log banner, then the single ConnectionManager that activities reach through
 * getConnectionManager. The app registers itself as a listener on that manager's state tracker, so
 * VPN state changes show or hide the status bar notification. It also installs a log listener that
 * writes each batch of OpenVPN log items to a file on its own new thread.
 */
package com.drarania.android;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.core.OpenVPN;
import com.drarania.android.sfandroidpo.connection.ConnectionState;
import com.drarania.android.sfandroidpo.connection.ConnectionStateListener;
import com.drarania.android.sfandroidpoc.ConnectionManager;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.UIUtils;
import com.drarania.android.webapi.APIFacade;

import de.blinkt.openvpn.core.VpnStatus;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class DraraniaApp extends Application implements ConnectionStateListener {
	private static final String TAG = "DraraniaApp";
	private ConnectionManager connectionManager;

	@Override
	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics());

		DataManager.getInstance().updateLogsFile(getBaseContext());

		// This runs before the read on the next line, so the logged session number already
		// includes this launch's update.
		DataManager.getInstance().addSessionNumber(getBaseContext(), 1L);
		SFLog.i(TAG, Constant.SF_BEGIN_SESSION_KEY + " : "+DataManager.getInstance().getSessionNumber(getBaseContext()));
		SFLog.i(TAG, "======== Start Drarania application ========");
		SFLog.i(TAG, "Application version: "+DataManager.getInstance().getVersionName(getBaseContext()));
		SFLog.i(TAG, "UUID: "+DataManager.getInstance().getUUID(getBaseContext()));
		// Only whether a token exists is logged; its value is replaced by a placeholder.
		SFLog.i(TAG, "Token: "+(DataManager.getInstance().getToken(getBaseContext()) != null ? "<hidden>" : "null"));
		SFLog.i(TAG, "============================================");
		// The application context is used so the manager is not tied to the lifetime of any
		// activity.
		connectionManager = new ConnectionManager(getApplicationContext());
		// After this registration, stateChanged below receives the states the tracker reports.
		connectionManager.getStateTracker().addListener(this);
		APIFacade.getInstance().sendEvent(this, null, Constant.EventType.APP_LAUNCH, false, null);
		// Saves OpenVPN logs on a background thread
		SFLog.setListener(new OpenVPN.SaveLogsListener() {
			@Override
			public void saveLogs(final List<VpnStatus.LogItem> list) {

				// A new thread is started for each batch, so converting and writing the log items
				// does not block the caller of saveLogs.
				Thread t = new Thread() {
					public void run() {
						Log.d(TAG, "============================================");
						Log.d(TAG, "saveLogs start convert list to String [TreadId ="+Thread.currentThread().getId()+"]");
						StringBuilder s = new StringBuilder();
						// Each log item becomes one line of text, resolved against the application
						// context.
						for(VpnStatus.LogItem item: list){
							s.append(item.getString(getApplicationContext()));
							s.append("\n");
						}
						DataManager.getInstance().writeLogsToFile(s.toString(), true);
						Log.d(TAG, "saveLogs stop writeLogsToFile");
					}
				};
				t.start();
			}
		});
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void stateChanged(ConnectionState state) {
		/* Check that state is receives is valid */
		if (state != null) {
			ConnectionState.State st = state.getState();
			if (st != null) {
				Log.d(TAG, "stateChanged [state=" + st + "]");
				/* Show/Hide status bar notification based on the state change */
				if (st == ConnectionState.State.DISABLED || st == ConnectionState.State.ERROR) {
					UIUtils.showNotification(getBaseContext(), false);
				} else if (st == ConnectionState.State.ENABLED) {
					UIUtils.showNotification(getBaseContext(), true);
				}
			}
		}
	}

	@Override
	public void ipAddressDetermined(String ip) {
	}

	/**
	 * Returns the manager built in onCreate; LocationsActivity casts getApplication() to this
	 * class to reach it.
	 */
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	private void prepareSessionFile() {
		Thread thread = new Thread() {
		};
		thread.start();
	}
}
