/*
 * For n addresses the pager holds n + 2 pages: page 0 copies the last address and page n + 1
 * copies the first. onPageScrolled refreshes a resting page once per stop, and
 * onPageScrollStateChanged makes the loop jump when scrolling ends.
 */
package com.talletra.weather.free.app.weather.listeners;

import android.support.v4.view.ViewPager;

import com.talletra.weather.free.app.adapters.WeatherPagerAdapter;
import com.talletra.weather.free.app.models.location.Address;

import java.util.ArrayList;

/**
 * Refreshes the page that comes to rest (its weather, ads and the toolbar title) and, with more
 * than one address, makes the pager loop: resting on the copy of the last address at page 0 jumps
 * to the real last page, resting on the copy of the first at the end jumps to page 1.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private WeatherPagerAdapter pagerAdapter;
    private ArrayList<Address> addresses;
    /**
     * -1 matches no page, so the first page to come to rest is always refreshed.
     */
    private int shownPosition = -1;

    public PageChangeListener(ViewPager viewPager, WeatherPagerAdapter pagerAdapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A page at rest has offset 0; this also comes after the pager's first layout, once the
        // page's fragment has its views.
        if (positionOffset == 0 && position != shownPosition && pagerAdapter.getItem(position).getView() != null) {
            // Remembering the position keeps repeated offset-0 callbacks at the same page from
            // refreshing it again.
            shownPosition = position;
            pagerAdapter.updateFragment(position);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && addresses.size() > 1) {
            int current = viewPager.getCurrentItem();
            if (current == 0) {
                // With 3 addresses (pages 0 to 4), resting on 0 jumps to 3 and resting on 4 jumps
                // to 1; false skips the animation so the jump isn't seen.
                viewPager.setCurrentItem(addresses.size(), false);
            } else if (current == addresses.size() + 1) {
                viewPager.setCurrentItem(1, false);
            }
        }
    }
}
