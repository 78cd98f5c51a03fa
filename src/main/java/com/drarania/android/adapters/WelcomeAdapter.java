/*
 * Supplies the welcome pager's pages from two parallel lists of fragment classes and argument
 * bundles, which addTab appends to together. The constructor installs the adapter on the pager, so
 * pages added later appear after notifyDataSetChanged, and IconPageIndicator can read the page
 * count and icons from the pager's adapter.
 */
package com.drarania.android.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.drarania.android.R;
import com.drarania.android.utils.ui.IconPagerAdapter;

import java.util.ArrayList;

/**
 * The welcome pager's pages, in the order they are added. Each page's indicator icon is the
 * welcome page dot.
 */
public class WelcomeAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
	private final FragmentActivity mActivity;
	private final ArrayList<Class<?>> mPages = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();

	public WelcomeAdapter(FragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		pager.setAdapter(this);
	}

	public void addTab(Class<?> fragmentClass, Bundle args) {
		mPages.add(fragmentClass);
		mArgs.add(args);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return Fragment.instantiate(mActivity, mPages.get(position).getName(), mArgs.get(position));
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public int getIconResId(int index) {
		// Every index gets the same drawable; the indicator tells the current page apart by the
		// view's selected state.
		return R.drawable.welcom_page_indicators;
	}
}
