package com.drarania.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * A UUID for this install: made once, from ANDROID_ID where the device has one, otherwise at
 * random, and kept in shared preferences so every process sees the same value.
 */
public class DeviceUuidFactory {
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";

	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		synchronized (DeviceUuidFactory.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id != null) {
				uuid = UUID.fromString(id);
			} else {
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				UUID made;
				try {
					made = androidId != null && !androidId.isEmpty()
							? UUID.nameUUIDFromBytes(androidId.getBytes("utf8"))
							: UUID.randomUUID();
				} catch (UnsupportedEncodingException e) {
					made = UUID.randomUUID();
				}
				uuid = made;
				prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
