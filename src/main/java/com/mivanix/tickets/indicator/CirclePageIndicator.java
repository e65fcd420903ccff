/*
 * Draws a row of circles, one for each page of an attached ViewPager, and redraws when a page is
 * selected. Nothing shows until setViewPager runs. That call registers this view as the pager's
 * listener, moving it off any earlier pager, and takes the current page. onDraw reads the page
 * count on each draw and centres the row in the padded area.
 */
package com.mivanix.tickets.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One circle per page of a ViewPager, in a centred row; the current page's circle is filled, the others are rings. It
 * follows the pager's page changes.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    // White with a dark edge reads on light and dark pictures alike.
    private static final int FILL_COLOR = 0xffffffff;
    private static final int STROKE_COLOR = 0x99000000;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The radius is 4 dp in pixels, and the ring's stroke is 1 dp.
        radius = 4 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(FILL_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(STROKE_COLOR);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    private int pageCount() {
        // No pager or no adapter counts as zero pages, and zero pages draw nothing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float spacing = radius * 3;
        // Centres the row by splitting the leftover width equally on each side of the span from
        // the first centre to the last. For example, with a width of 200 px, no padding and
        // density 2, the radius is 8 and the spacing 24. Three pages then span 48, so startX is 76
        // and the centres fall at 76, 100 and 124.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - spacing * (count - 1)) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float x = startX + spacing * i;
            if (i == currentPage) {
                canvas.drawCircle(x, y, radius, fillPaint);
            }
            // The ring is drawn over every circle, the filled one included, so the current page
            // keeps its dark edge.
            canvas.drawCircle(x, y, radius, strokePaint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    /**
     * The filled circle jumps on selection rather than sliding along with a drag.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
