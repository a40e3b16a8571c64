/*
 * ViewPager whose swiping can be switched off and whose paging calls do not throw. With paging
 * disabled, touches are neither intercepted nor consumed, so pages change only through
 * setCurrentItem. Touch handling also declines events while there are no children or the adapter
 * is empty. Any exception in touch handling or setCurrentItem is absorbed instead of propagating.
 */
package com.caltavo.weather.forecast.radar.pro.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            // A failure during the page change is logged instead of reaching the caller.
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets the child receive the gesture, so a horizontal drag never starts a
        // page scroll.
        if (!this.pagingEnabled) {
            return false;
        }
        try {
            // An empty pager has nothing to scroll, so the gesture is left to others rather than
            // reaching the base handler.
            if (getChildCount() == 0) {
                return false;
            }
            if (getAdapter() != null && getAdapter().getCount() == 0) {
                return false;
            }
            return super.onInterceptTouchEvent(ev);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.pagingEnabled) {
            return false;
        }
        try {
            if (getChildCount() == 0) {
                return false;
            }
            if (getAdapter() != null && getAdapter().getCount() == 0) {
                return false;
            }
            return super.onTouchEvent(ev);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void setCurrentItem(int item) {
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Takes effect on the next touch event; setCurrentItem works either way.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
