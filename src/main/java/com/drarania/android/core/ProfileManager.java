package com.drarania.android.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The process's VPN profiles, kept by UUID so the service can find the one it is started with.
 */
public class ProfileManager {
	private static ProfileManager instance;

	private final Map<String, VpnProfile> profiles = new HashMap<String, VpnProfile>();

	public static synchronized ProfileManager getInstance(Context context) {
		if (instance == null) {
			instance = new ProfileManager();
		}
		return instance;
	}

	public synchronized void addProfile(VpnProfile profile) {
		profiles.put(profile.getUUID().toString(), profile);
	}

	public synchronized VpnProfile get(String uuid) {
		return profiles.get(uuid);
	}
}
