package com.drarania.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.drarania.android.activity.MainActivity;
import com.drarania.android.core.ProfileManager;
import com.drarania.android.core.VpnProfile;
import com.drarania.android.sfandroidpo.connection.ConnectionState;
import com.drarania.android.sfandroidpo.connection.ConnectionStateListener;
import com.drarania.android.sfandroidpoc.ConnectionManager;
import com.drarania.android.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import de.blinkt.openvpn.core.OpenVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends HostTest {

	private MainActivity openHome() throws Exception {
		host.registerDevice();
		DataManager.getInstance().setAutoConnect(app, false);
		ShadowVpnService.setPrepareResult(null); // consent was given before
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		host.idle();
		return main;
	}

	private String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void powerButtonConnectsAndDisconnects() throws Exception {
		MainActivity main = openHome();
		List<String> ips = new ArrayList<>();
		app.getConnectionManager().getStateTracker().addListener(new ConnectionStateListener() {
			public void stateChanged(ConnectionState state) {
			}

			public void ipAddressDetermined(String ip) {
				ips.add(ip);
			}
		});
		assertEquals("VPN DISABLED", text(main, R.id.txtAbTitle));

		main.findViewById(R.id.btnEnable).performClick();
		assertEquals("VPN CONNECTING", text(main, R.id.txtAbTitle));
		assertTrue(host.waitFor(() -> "ENABLED".equals(text(main, R.id.textStatus)), 20000));
		assertEquals("VPN ENABLED", text(main, R.id.txtAbTitle));
		assertEquals(app.getString(R.string.notification_enable), notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_stat_notify_on, notification().getSmallIcon().getResId());
		assertTrue(host.waitFor(() -> ips.contains("127.0.0.1"), 20000));

		String config = new Scanner(app.openFileInput(DataManager.CERT_FILENAME)).useDelimiter("\\A").next();
		VpnProfile profile = startedProfile();
		assertTrue(config.contains("remote " + profile.mServerName + " 443 udp"));
		assertTrue(config.contains("auth-user-pass " + profile.mUsername + " " + profile.mPassword));
		assertEquals(DataManager.getInstance().getCertificate(app).getCertificate().trim(), profile.mClientCertFilename.trim());
		assertFalse(profile.mUseUdp);

		main.findViewById(R.id.btnEnable).performClick();
		assertTrue(host.waitFor(() -> "DISABLED".equals(text(main, R.id.textStatus)), 20000));
		assertEquals(app.getString(R.string.notification_disable), notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_stat_notify_off, notification().getSmallIcon().getResId());
	}

	private VpnProfile startedProfile() {
		String uuid = host.lastServed(OpenVpnService.class).getStringExtra(VpnProfile.EXTRA_PROFILE_UUID);
		return ProfileManager.getInstance(app).get(uuid);
	}
}
