/*
 * Checks app start on the host. The app object is ready with session number 1, the welcome screen
 * shows three pages with three indicator icons, and paging moves the selection and reaches a
 * listener. A second test waits for the launch event to appear at the backend.
 */
package com.drarania.android;

import android.support.v4.view.ViewPager;

import com.drarania.android.activity.WelcomeActivity;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.ui.IconPageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends HostTest {

	@Test
	public void launcherStartsAppAndShowsWelcomePages() {
		assertNotNull(app.getConnectionManager());
		assertEquals(1L, DataManager.getInstance().getSessionNumber(app));

		WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		IconPageIndicator indicator = (IconPageIndicator) activity.findViewById(R.id.indicator);
		assertEquals(3, indicator.getChildCount());
		assertEquals(true, indicator.getChildAt(0).isSelected());

		// An array, so the anonymous listener can write the position back to the test.
		int[] selected = { -1 };
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected[0] = position;
			}
		});
		// The pager calls the indicator's onPageSelected, which updates the icons and forwards the
		// position to the listener set above.
		pager.setCurrentItem(2);
		assertTrue(indicator.getChildAt(2).isSelected() && !indicator.getChildAt(0).isSelected());
		assertEquals(2, selected[0]);
	}

	@Test
	public void launchEventReachesBackend() throws Exception {
		String uuid = DataManager.getInstance().getUUID(app);
		assertTrue(host.waitFor(() -> Host.backend("/stand-in/device.php?id=" + uuid).getJSONArray("events")
				.toString().contains("app-launch"), 20000));
	}
}
