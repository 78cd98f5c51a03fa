package com.drarania.android.utils.ui;

/**
 * Lets an indicator show a drawable resource for each ViewPager page.
 */
public interface IconPagerAdapter {
    /**
     * Get View Pager item count.
     */
    int getCount();
    
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);
}
