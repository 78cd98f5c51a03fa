/*
 * Checks what the home screen of a registered device shows: the days figure, the tracker count,
 * bandwidth and the rate link; that its timers end with the activity; and the error it shows
 * without a network.
 */
package com.drarania.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.drarania.android.activity.MainActivity;
import com.drarania.android.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends HostTest {
	@Test
	public void homeShowsStatusAndStatisticsAndRates() throws Exception {
		host.registerDevice();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TextView days = (TextView) main.findViewById(R.id.txtTime);
		TextView crunched = (TextView) main.findViewById(R.id.textCrunched);
		String uuid = DataManager.getInstance().getUUID(app);
		assertTrue(host.waitFor(() -> "7".equals(days.getText().toString()), 20000));
		// the trackers figure is the count of events the stand-in holds for this device
		host.idle();
		// The reload broadcast makes the screen read its statistics again; the wait then compares
		// the shown count with the events the backend lists for this UUID.
		main.sendBroadcast(new Intent("com.drarania.android.intent.action.RELOAD_STATISTIC"));
		assertTrue(host.waitFor(() -> crunched.getText().toString().equals(
				"" + Host.backend("/stand-in/device.php?id=" + uuid).getJSONArray("events").length()), 20000));
		assertTrue(((TextView) main.findViewById(R.id.textBand)).getText().toString().endsWith("B"));

		// The rate button opens the store page for the app's package.
		main.findViewById(R.id.btnRate).performClick();
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=com.drarania.android", rate.getDataString());
	}

	@Test
	public void leavingHomeStopsItsTimers() throws Exception {
		host.registerDevice();
		// Auto-connect is off, so opening home launches no tunnel alongside its timers.
		DataManager.getInstance().setAutoConnect(app, false);
		// java.util.Timer names its threads "Timer-" plus a number; threads alive before the
		// screen opens are removed, leaving exactly the two the home screen started.
		Set<Thread> before = timers();
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		host.idle();
		Set<Thread> started = timers();
		started.removeAll(before);
		assertEquals(2, started.size());

		// Destroying the activity must cancel both timers: their threads have to end within 5
		// seconds.
		home.pause().stop().destroy();
		assertTrue(host.waitFor(() -> started.stream().noneMatch(Thread::isAlive), 5000));
	}

	/**
	 * Every live thread whose name starts with "Timer-", taken from a snapshot of all stack
	 * traces.
	 */
	private static Set<Thread> timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void homeWithoutNetworkShowsCouldNotConnect() throws Exception {
		host.registerDevice();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen must show its could-not-connect title within 5
		// seconds.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TextView title = (TextView) main.findViewById(R.id.msgTitle);
		assertTrue(host.waitFor(() -> app.getString(R.string.msg_title_couldNotConnect).equals(title.getText().toString()), 5000));
	}
}
