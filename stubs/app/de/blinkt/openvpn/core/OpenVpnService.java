/*
 * Stand-in for the OpenVpnService of the OpenVPN for Android library, which no registry serves.
 * The tunnel itself (the OpenVPN process and the TUN device) is a device and is not rebuilt here:
 * on a start intent this service checks that the profile and the executable copy of minivpn are in
 * place, then reports the states a tunnel passes through to VpnStatus.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.drarania.android.core.OpenVPNManagement;
import com.drarania.android.core.ProfileManager;
import com.drarania.android.core.VpnProfile;

import java.io.File;

public class OpenVpnService extends VpnService {
	public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

	private final IBinder mBinder = new LocalBinder();
	private OpenVPNManagement mManagement;

	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null && START_SERVICE.equals(intent.getAction())) {
			return mBinder;
		}
		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String uuid = intent == null ? null : intent.getStringExtra(VpnProfile.EXTRA_PROFILE_UUID);
		VpnProfile profile = uuid == null ? null : ProfileManager.getInstance(this).get(uuid);
		File minivpn = new File(getCacheDir(), "minivpn");
		if (profile == null) {
			VpnStatus.updateStateString("FATAL", "No profile found for " + uuid);
		} else if (!minivpn.canExecute()) {
			VpnStatus.updateStateString("FATAL", "No executable minivpn in " + getCacheDir());
		} else {
			mManagement = new TunnelManagement(profile);
			connect(profile);
		}
		return START_NOT_STICKY;
	}

	public OpenVPNManagement getManagement() {
		return mManagement;
	}

	private static void connect(VpnProfile profile) {
		VpnStatus.updateStateString("RESOLVE", profile.mServerName);
		VpnStatus.updateStateString("AUTH", profile.mUsername);
		VpnStatus.updateStateString("CONNECTED", profile.mServerName + ":" + profile.mServerPort
				+ (profile.mUseUdp ? " udp" : " tcp"));
	}

	private class TunnelManagement implements OpenVPNManagement {
		private final VpnProfile profile;
		private String state = "CONNECTED";
		private String message = "";

		TunnelManagement(VpnProfile profile) {
			this.profile = profile;
		}

		private void report(String newState, String newMessage) {
			state = newState;
			message = newMessage;
			VpnStatus.updateStateString(newState, newMessage);
		}

		private void reconnectTunnel(String reason) {
			report("RECONNECTING", reason);
			connect(profile);
			state = "CONNECTED";
		}

		@Override
		public void pause(pauseReason reason) {
			report("NONETWORK", reason.name());
		}

		@Override
		public void resume() {
			reconnectTunnel("resume");
		}

		@Override
		public void networkChange() {
			reconnectTunnel("network change");
		}

		@Override
		public boolean stopVPN() {
			mManagement = null;
			report("NOPROCESS", "stopped");
			stopSelf();
			return true;
		}

		@Override
		public void updateState() {
			VpnStatus.updateStateString(state, message);
		}

		@Override
		public void reconnect() {
			reconnectTunnel("reconnect");
		}
	}
}
