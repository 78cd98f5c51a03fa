package com.drarania.android;

import android.support.v4.view.ViewPager;

import com.drarania.android.activity.WelcomeActivity;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.ui.IconPageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		Host.resetProcess();
	}

	@Test
	public void launcherStartsAppAndShowsWelcomePages() {
		DraraniaApp app = (DraraniaApp) RuntimeEnvironment.getApplication();
		assertNotNull(app.getConnectionManager());
		assertEquals(1L, DataManager.getInstance().getSessionNumber(app));

		WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		IconPageIndicator indicator = (IconPageIndicator) activity.findViewById(R.id.indicator);
		assertEquals(3, indicator.getChildCount());
		assertEquals(true, indicator.getChildAt(0).isSelected());
	}
}
