package com.caltavo.weather.forecast.radar.pro.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.caltavo.weather.forecast.radar.pro.adapters.WeatherPagerAdapter;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.weather.AdRegistry;
import com.caltavo.weather.forecast.radar.pro.weather.LockScreenEventListener;

import java.util.ArrayList;

/**
 * Follows the home pager. Each page shown gets its address, which also puts its name in the
 * toolbar, its ads and the minute tick for its clock. Once a swipe settles on one of
 * WeatherPagerAdapter's two mirror pages, the pager jumps without animation to the real page that
 * the mirror repeats, so the pages wrap around.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final ViewPager pager;
    private final WeatherPagerAdapter adapter;
    /** The home screen's list, shared by reference, so its size is always the current one. */
    private final ArrayList<Address> addresses;
    private int shownPosition = -1;

    public PageChangeListener(ViewPager pager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The first layout shows the current page, which may have had no fragment when selected.
        if (positionOffset == 0 && position != shownPosition) {
            onPageSelected(position);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (adapter.getFragment(position) == null) {
            return;
        }
        shownPosition = position;
        adapter.setPageAddress(position);
        adapter.refreshInnerPage(position);
        if (adapter.getFragment(position) instanceof LockScreenEventListener) {
            AdRegistry.timeTickListener = (LockScreenEventListener) adapter.getFragment(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int size = addresses.size();
        // Mirror pages exist only with more than one address: page 0 repeats page size, and page
        // size + 1 repeats page 1.
        if (state != ViewPager.SCROLL_STATE_IDLE || size < 2) {
            return;
        }
        int position = pager.getCurrentItem();
        if (position == 0) {
            pager.setCurrentItem(size, false);
        } else if (position == size + 1) {
            pager.setCurrentItem(1, false);
        }
    }
}
