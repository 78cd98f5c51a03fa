/*
 * Drives the home screen's connect button, the VPN consent result, network changes and the
 * settings switches under Robolectric, with host.waitFor handing started services to their classes
 * and idling the main looper between checks. Most tests register the device, open MainActivity and
 * poll the status text for up to 20 seconds. A started tunnel is checked through the config file
 * DataManager writes under CERT_FILENAME and through the profile whose UUID Host last handed to
 * OpenVpnService.
 */
package com.drarania.android;

import android.app.Activity;
import android.app.Notification;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.drarania.android.activity.MainActivity;
import com.drarania.android.activity.SettingsActivity;
import com.drarania.android.core.ProfileManager;
import com.drarania.android.core.VpnProfile;
import com.drarania.android.sfandroidpo.connection.ConnectionState;
import com.drarania.android.sfandroidpo.connection.ConnectionStateListener;
import com.drarania.android.sfandroidpoc.ConnectionManager;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends HostTest {

	/**
	 * Opens the home screen of a registered device with auto-connect off, so the tunnel starts
	 * only from the button, and with VpnService.prepare answering null, so no consent screen comes
	 * up; the idle lets the screen's first work settle before a click.
	 */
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

	/**
	 * The notification posted under id 1, or null when none is.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void powerButtonConnectsAndDisconnects() throws Exception {
		MainActivity main = openHome();
		List<String> ips = new ArrayList<>();
		// Collects each IP address the state tracker reports; state changes are ignored.
		app.getConnectionManager().getStateTracker().addListener(new ConnectionStateListener() {
			public void stateChanged(ConnectionState state) {
			}

			public void ipAddressDetermined(String ip) {
				ips.add(ip);
			}
		});
		assertEquals("VPN DISABLED", text(main, R.id.txtAbTitle));

		// The title switches to CONNECTING within the click itself; ENABLED follows only once
		// host.waitFor has handed the start to the tunnel service.
		main.findViewById(R.id.btnEnable).performClick();
		assertEquals("VPN CONNECTING", text(main, R.id.txtAbTitle));
		assertTrue(host.waitFor(() -> "ENABLED".equals(text(main, R.id.textStatus)), 20000));
		assertEquals("VPN ENABLED", text(main, R.id.txtAbTitle));
		assertEquals(app.getString(R.string.notification_enable), notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_stat_notify_on, notification().getSmallIcon().getResId());
		assertTrue(host.waitFor(() -> ips.contains("127.0.0.1"), 20000));

		// The "\\A" delimiter makes the whole file one token, so next() returns the entire config.
		String config = new Scanner(app.openFileInput(DataManager.CERT_FILENAME)).useDelimiter("\\A").next();
		VpnProfile profile = startedProfile();
		assertTrue(config.contains("remote " + profile.mServerName + " 443 udp"));
		assertTrue(config.contains("auth-user-pass " + profile.mUsername + " " + profile.mPassword));
		// The profile holds the saved certificate text itself in mClientCertFilename; both sides
		// are trimmed so a trailing newline does not fail the match.
		assertEquals(DataManager.getInstance().getCertificate(app).getCertificate().trim(), profile.mClientCertFilename.trim());
		assertFalse(profile.mUseUdp);

		// A second click on the same button disconnects, and the notification switches to the off
		// text and icon.
		main.findViewById(R.id.btnEnable).performClick();
		assertTrue(host.waitFor(() -> "DISABLED".equals(text(main, R.id.textStatus)), 20000));
		assertEquals(app.getString(R.string.notification_disable), notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_stat_notify_off, notification().getSmallIcon().getResId());
	}

	@Test
	public void missingConfigShowsErrorAndAllowsRetry() throws Exception {
		MainActivity main = openHome();
		// Without the config file the start fails: the screen shows an error, clears the launching
		// flag and enables the button again for a retry.
		app.deleteFile(DataManager.CERT_FILENAME);
		main.findViewById(R.id.btnEnable).performClick();
		assertTrue(host.waitFor(() -> "CONNECTION ERROR".equals(text(main, R.id.msgTitle)), 20000));
		assertFalse(app.getConnectionManager().isLaunchingVPN());
		assertTrue(main.findViewById(R.id.btnEnable).isEnabled());

		// Writing the file again from the stored certificate is enough for the next click to
		// connect.
		DataManager.getInstance().generateCertificateFile(app, DataManager.CERT_FILENAME, DataManager.getInstance().getCertificate(app));
		main.findViewById(R.id.btnEnable).performClick();
		assertTrue(host.waitFor(() -> "ENABLED".equals(text(main, R.id.textStatus)), 20000));
	}

	@Test
	public void consentOkStartsTunnelAndCancelClosesScreen() throws Exception {
		// The prepare result is not cleared here, so the click starts the consent activity for
		// result instead of the tunnel.
		host.registerDevice();
		DataManager.getInstance().setAutoConnect(app, false);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ConnectionManager cm = app.getConnectionManager();
		main.findViewById(R.id.btnEnable).performClick();
		assertTrue(host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 20000));
		Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertFalse(cm.isVPNAuthorized());

		shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
		assertTrue(cm.isVPNAuthorized());
		assertTrue(host.waitFor(() -> "ENABLED".equals(text(main, R.id.textStatus)), 20000));

		// Authorization is reset first, so the assert shows a cancel does not grant it; a cancel
		// also finishes the home screen.
		cm.setVPNAuthorized(false);
		shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
		assertFalse(cm.isVPNAuthorized());
		assertTrue(main.isFinishing());
	}

	/** The home screen opens without a network, then the network comes back. */
	private MainActivity networkReturns(boolean autoConnect) throws Exception {
		// Hides the active network while the home screen opens, so nothing can launch yet, then
		// restores the saved NetworkInfo and broadcasts CONNECTIVITY_ACTION so the screen's
		// receiver sees the network return.
		host.registerDevice();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(DataManager.PREFS_AUTO_CONNECT, autoConnect).commit();
		ShadowVpnService.setPrepareResult(null);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		host.idle();
		assertFalse(app.getConnectionManager().isLaunchingVPN());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return main;
	}

	@Test
	public void autoConnectOnWhenNetworkReturns() throws Exception {
		MainActivity main = networkReturns(true);
		assertTrue(host.waitFor(() -> "ENABLED".equals(text(main, R.id.textStatus)), 20000));
	}

	@Test
	public void noAutoConnectWhenSwitchedOff() throws Exception {
		MainActivity main = networkReturns(false);
		// The extra idle gives any launch the broadcast set off time to show; with auto-connect
		// off none starts and no intent reaches OpenVpnService.
		host.idle();
		assertFalse(app.getConnectionManager().isLaunchingVPN());
		assertEquals(null, host.lastServed(OpenVpnService.class));
	}

	@Test
	public void unansweredStartTimesOutAndDisconnects() throws Exception {
		MainActivity main = openHome();
		main.findViewById(R.id.btnEnable).performClick();
		// the host never hands the start to the tunnel service, so it never answers
		long end = System.currentTimeMillis() + Constant.CONNECTION_ESTABLISH_TIMEOUT + 15000;
		while (!"CONNECTION TIMEOUT".equals(text(main, R.id.msgTitle)) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		assertEquals("CONNECTION TIMEOUT", text(main, R.id.msgTitle));
		assertEquals("Can't connect to the server. Try again.", text(main, R.id.msgText));
		assertFalse(app.getConnectionManager().isLaunchingVPN());
		assertEquals("DISABLED", text(main, R.id.textStatus));
	}

	@Test
	public void settingsSwitchesForceTcpAndHideNotification() throws Exception {
		host.registerDevice();
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		PreferenceScreen screen = settings.getPreferenceScreen();
		assertEquals(3, screen.getPreferenceCount());
		assertTrue(DataManager.getInstance().isAutoConnect(app));
		// Clicking each of the three rows once flips every switch, so whatever their order,
		// auto-connect ends off, force TCP on and the notification icon off.
		for (int i = 0; i < 3; i++) {
			settings.getListView().performItemClick(null, i, i);
		}
		assertFalse(DataManager.getInstance().isAutoConnect(app));
		assertTrue(DataManager.getInstance().isForceTcp(app));
		assertFalse(DataManager.getInstance().isShowNotificationIcon(app));

		// Gives SFLog the context getLogStr needs to render items.
		SFLog.initLogBuffer(app);
		ShadowVpnService.setPrepareResult(null);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btnEnable).performClick();
		assertTrue(host.waitFor(() -> "ENABLED".equals(text(main, R.id.textStatus)), 20000));
		assertFalse(startedProfile().mUseUdp);
		// The skip line may already have left SFLog's buffer, which is handed to its listener and
		// replaced once full, so the buffer and the saved logs are searched together.
		assertTrue(host.waitFor(() -> (SFLog.getLogStr() + LogsTest.logsFile()).contains("Test UDP skipped"), 5000));
		assertNull(notification());
	}

	/**
	 * Reads the profile UUID extra from the intent Host last handed to OpenVpnService and looks it
	 * up; it needs a served start, since lastServed is null otherwise.
	 */
	private VpnProfile startedProfile() {
		String uuid = host.lastServed(OpenVpnService.class).getStringExtra(VpnProfile.EXTRA_PROFILE_UUID);
		return ProfileManager.getInstance(app).get(uuid);
	}
}
