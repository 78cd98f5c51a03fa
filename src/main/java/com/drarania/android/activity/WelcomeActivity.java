/*
 * Acts as an entry screen that starts registration through RegisterManager and records the current
 * application version on the first launch after an update. It then either shows the welcome pages
 * or moves straight on. On the very first launch a WelcomeAdapter fills the ViewPager with three
 * fragments, and an IconPageIndicator follows the same pager. On any later launch MainActivity is
 * started and this activity finishes.
 */
package com.drarania.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.drarania.android.R;
import com.drarania.android.adapters.WelcomeAdapter;
import com.drarania.android.fragments.Welcome1Fragment;
import com.drarania.android.fragments.Welcome2Fragment;
import com.drarania.android.fragments.Welcome3Fragment;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.RegisterManager;
import com.drarania.android.utils.ui.IconPageIndicator;
import com.drarania.android.utils.ui.PageIndicator;

public class WelcomeActivity extends FragmentActivity {
	private static String TAG = "WelcomeActivity";

	private WelcomeAdapter mTabsAdapter;

	private PageIndicator mIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome);

		Context context = this.getApplicationContext();

		RegisterManager.getInstance(this.getApplicationContext()).startRegistration();

		getActionBar().hide();

		boolean isFirstLaunchOnApplicationUpdate = DataManager.getInstance()
				.isFirstLaunchOnApplicationUpdate(context);

		if (isFirstLaunchOnApplicationUpdate) {

			SFLog.w(TAG, "Is first launch on update");

			// Storing the version here means later launches no longer count as the first after
			// this update.
			DataManager.getInstance().updateStoredApplicationVersion(this);
		}

		if (DataManager.getInstance().isFirstLaunchEver(context)) {

			// Add the welcome tabs
			mTabsAdapter = new WelcomeAdapter(this, (ViewPager) findViewById(R.id.pager));

			// Pages appear in the order added, so their order here sets the swipe order.
			mTabsAdapter.addTab(Welcome1Fragment.class, null);

			mTabsAdapter.addTab(Welcome2Fragment.class, null);

			mTabsAdapter.addTab(Welcome3Fragment.class, null);

			mIndicator = (IconPageIndicator) findViewById(R.id.indicator);
			// The indicator is bound to the same pager the adapter fills, so it shows one icon per
			// welcome page.
			mIndicator.setViewPager((ViewPager) findViewById(R.id.pager));

		} else {

			Intent i = new Intent(this, MainActivity.class);

			startActivity(i);
			// Finishing removes this screen, so back from MainActivity does not return to it.
			finish();

		}

	}

}
