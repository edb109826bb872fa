/*
 * Draws one dot per page of the attached pager, centred horizontally and vertically in the view.
 * setViewPager subscribes the view to the pager; each onPageSelected stores the position and
 * redraws, and every pager event is then forwarded to the optional listener. For a
 * WeatherPagerAdapter the adapter maps pager positions to places, so copy pages never get dots of
 * their own.
 */
package com.talletra.weather.free.app.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.talletra.weather.free.app.adapters.WeatherPagerAdapter;

/**
 * A row of dots, one per pager page (per place on the looped home pager), with the current page's
 * dot filled. It listens to the pager and passes every page event on to its own listener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default radius is 3 dp converted to pixels, e.g. 6 px at density 2; setRadius takes
        // pixels.
        radius = 3 * getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        fillPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager pager) {
        // Detaching from the old pager first keeps it from still moving this indicator; pager
        // itself must not be null.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        // Reads the current page so the right dot is filled before the first page event arrives.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        int page = currentPage;
        if (viewPager.getAdapter() instanceof WeatherPagerAdapter) {
            // the looped home pager: one dot per place, a copy page fills the dot of the page it copies
            WeatherPagerAdapter adapter = (WeatherPagerAdapter) viewPager.getAdapter();
            count = adapter.getAddressCount();
            page = adapter.getRealPosition(currentPage);
        }
        // Dot centres sit 3 radii apart. With radius 6 px and 4 dots the centres span 54 px, so in
        // a 200 px wide view the first is at 73 px and the last at 127 px.
        float step = radius * 3;
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, radius, i == page ? fillPaint : strokePaint);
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
        // Only selection changes the filled dot; scroll progress is just forwarded.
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
