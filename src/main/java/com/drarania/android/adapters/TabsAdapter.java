/*
 * Links action bar tabs to pager pages through a shared index. addTab stores the tab's position as
 * its tag and appends the page's fragment class and arguments to two parallel lists, so index i in
 * each list refers to the same page. Choosing a tab reads that tag and moves the pager, and a page
 * change selects the tab at the same index. The constructor registers the adapter with the pager,
 * so it must be built before any tab is added.
 */
package com.drarania.android.adapters;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * Keeps the activity's action bar tabs and the pager's pages in step: choosing a tab shows its
 * page and paging chooses the tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener {
	private final FragmentActivity mActivity;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	/**
	 * Always the same length as mArgs, because addTab appends to both; getItem reads both at one
	 * position.
	 */
	private final ArrayList<Class<?>> mPages = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();

	public TabsAdapter(FragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mActionBar = activity.getActionBar();
		mViewPager = pager;
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab, Class<?> fragmentClass, Bundle args) {
		// The tag is the page's index, which onTabSelected reads back as an Integer.
		tab.setTag(mPages.size());
		tab.setTabListener(this);
		mPages.add(fragmentClass);
		mArgs.add(args);
		mActionBar.addTab(tab);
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
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem((Integer) tab.getTag());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageSelected(int position) {
		mActionBar.selectTab(mActionBar.getTabAt(position));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
