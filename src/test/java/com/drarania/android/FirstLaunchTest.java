/*
 * Runs a first launch from WelcomeActivity through registration and the written config file to
 * MainActivity, then checks a second launch skips the welcome pages.
 */
package com.drarania.android;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.drarania.android.activity.MainActivity;
import com.drarania.android.activity.WelcomeActivity;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.RegisterManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstLaunchTest extends HostTest {
	@Test
	public void firstLaunchRegistersDeviceWritesConfigAndProceedsToMain() throws Exception {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		assertTrue(host.waitFor(() -> RegisterManager.getInstance(app).getState() == RegisterManager.RegisterState.DONE, 20000));

		String uuid = DataManager.getInstance().getUUID(app);
		String password = DataManager.getInstance().getCertificate(app).getPassword();
		// Asks the backend whether this UUID and the saved password are accepted as a pair.
		assertTrue(Host.backend("/v2/device/update.php?id=" + uuid + "&device_password=" + password).getBoolean("success"));
		String config = read(app.openFileInput(DataManager.CERT_FILENAME));
		assertTrue(config.contains("auth-user-pass " + uuid + " " + password));
		// The config must embed the CA from the app's assets and the saved client certificate
		// inside a <cert> block.
		assertTrue(config.contains(read(app.getAssets().open("ca.crt")).trim()));
		assertTrue(config.contains("<cert>\n" + DataManager.getInstance().getCertificate(app).getCertificate()));

		ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
		// The pager is moved to index 2 and the looper idled before the proceed button is clicked.
		pager.setCurrentItem(2);
		host.idle();
		welcome.findViewById(R.id.btnProceed).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// A second launch finds the first-launch flag cleared, forwards to MainActivity at once
		// and finishes itself.
		WelcomeActivity second = Robolectric.setupActivity(WelcomeActivity.class);
		assertFalse(DataManager.getInstance().isFirstLaunchEver(app));
		assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertTrue(second.isFinishing());
	}

	/**
	 * Reads a whole stream as one Scanner token; an empty stream throws NoSuchElementException.
	 */
	private static String read(InputStream in) {
		return new Scanner(in).useDelimiter("\\A").next();
	}
}
