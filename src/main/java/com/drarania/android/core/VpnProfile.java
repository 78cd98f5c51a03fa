/*
 * Holds one VPN connection's settings as plain public fields, which ConfigParser.convertProfile
 * sets, with defaults of port 1194 over UDP. checkProfile validates them, and
 * getStartServiceIntent targets OpenVpnService with only this profile's UUID.
 */
package com.drarania.android.core;

import android.content.Context;
import android.content.Intent;

import com.drarania.android.R;
import com.drarania.android.sfandroidpoc.Constant;

import de.blinkt.openvpn.core.OpenVpnService;

import java.util.UUID;

/**
 * One VPN connection as read from the config file: server, transport, keys and credentials.
 */
public class VpnProfile {
	public static final String EXTRA_PROFILE_UUID = "com.drarania.android.profileUUID";

	/**
	 * Random for each instance and never changed; ProfileManager stores the profile under this
	 * value, and it is the only link the start intent carries.
	 */
	private final UUID mUuid = UUID.randomUUID();
	public String mName = Constant.PROFILE_NAME;
	public String mServerName;
	public String mServerPort = "1194";
	public boolean mUseUdp = true;
	public String mCaFilename;
	public String mClientCertFilename;
	public String mClientKeyFilename;
	public String mUsername;
	public String mPassword;
	public String mCipher;
	public boolean mUseLzo;
	public String mTLSAuthFilename;
	public String mTLSAuthDirection;

	public UUID getUUID() {
		return mUuid;
	}

	/**
	 * R.string.no_error_found, or the string id of the first problem found.
	 */
	public int checkProfile() {
		if (mServerName == null || mServerName.isEmpty()) {
			return R.string.remote_no_server_selected;
		}
		// Checked after the server, so a profile missing both reports the missing server.
		if (mClientCertFilename == null || mClientKeyFilename == null) {
			return R.string.no_keystore_cert_selected;
		}
		return R.string.no_error_found;
	}

	public Intent getStartServiceIntent(Context context) {
		Intent intent = new Intent(context, OpenVpnService.class);
		intent.putExtra(EXTRA_PROFILE_UUID, mUuid.toString());
		return intent;
	}
}
