/*
 * Draws one icon per page of a ViewPager and keeps the current page's icon selected. setViewPager
 * takes over the pager's single page-change listener slot, so other code that wants page events
 * registers through setOnPageChangeListener and has them forwarded. The pager must already have an
 * IconPagerAdapter, because binding rebuilds the icons from it.
 */
package com.drarania.android.utils.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarania.android.R;

/**
 * A row of icons, one for each page of the bound pager, whose adapter must be an
 * IconPagerAdapter. The current page's icon is in the selected state.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator {
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedIndex;

	public IconPageIndicator(Context context) {
		this(context, null);
	}

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.vpiIconPageIndicatorStyle);
		setGravity(Gravity.CENTER);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Rebinding the same pager is ignored; binding a different one first releases the old
		// pager's listener so that pager stops driving this view.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		removeAllViews();
		IconPagerAdapter iconAdapter = (IconPagerAdapter) mViewPager.getAdapter();
		for (int i = 0; i < iconAdapter.getCount(); i++) {
			ImageView icon = new ImageView(getContext());
			icon.setImageResource(iconAdapter.getIconResId(i));
			addView(icon);
		}
		// Clamps the selection to the last page: index 4 with 3 pages becomes 2.
		if (mSelectedIndex >= iconAdapter.getCount()) {
			mSelectedIndex = iconAdapter.getCount() - 1;
		}
		setCurrentItem(mSelectedIndex);
		requestLayout();
	}

	@Override
	public void setCurrentItem(int item) {
		mSelectedIndex = item;
		// Also moves the pager, so this method serves both as a reaction to page changes and as a
		// way to change pages.
		mViewPager.setCurrentItem(item);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == item);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
