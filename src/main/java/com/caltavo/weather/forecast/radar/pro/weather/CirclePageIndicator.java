/*
 * Draws a centered row of dots for the pager it is attached to and keeps the selected index in
 * step with page selections. setViewPager registers the view as the pager's listener and reads the
 * current item. When the adapter is a WeatherPagerAdapter, onDraw maps that raw position to a real
 * address index. Each pager callback is forwarded to the single external listener, if one is set.
 */
package com.caltavo.weather.forecast.radar.pro.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.adapters.WeatherPagerAdapter;

/**
 * A row of dots under the home pager, one per address, the shown one filled. The two mirror pages
 * of WeatherPagerAdapter count as the address they repeat. It listens to the pager itself and
 * passes every page change on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Raw pager position, mirror pages included; onDraw converts it to a dot index before choosing
     * the filled dot.
     */
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default radius is 3 dp in pixels; at density 2 that is 6 px.
        radius = 3 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(ContextCompat.getColor(context, R.color.home_indicator_page));
        fillPaint.setColor(ContextCompat.getColor(context, R.color.home_indicator_fill));
    }

    public void setViewPager(ViewPager pager) {
        // Removing itself from the old pager first stops a replaced pager from still moving the
        // dots and firing the forwarded callbacks.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        // Reads the current item so the right dot is filled before any page change arrives.
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * Only one listener is kept, so a second call replaces the first.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int selected = currentPage;
        if (adapter instanceof WeatherPagerAdapter) {
            count = ((WeatherPagerAdapter) adapter).getRealCount();
            selected = ((WeatherPagerAdapter) adapter).getRealPosition(currentPage);
        }
        // With zero or one address no dots are drawn at all.
        if (count < 2) {
            return;
        }
        // Dot centers sit three radii apart and the row is centered horizontally. For example, 4
        // dots with radius 6 in a 300 px wide view give a gap of 18, and the first center is at
        // (300 - 54) / 2 = 123.
        float gap = radius * 3;
        float x = (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * gap, y, radius, i == selected ? fillPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only a selection moves the filled dot; scrolling between pages does not redraw the view.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
