package com.mivanix.tickets.View;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView inside a scrolling page: it takes the whole height of its content, so the page scrolls it and it never
 * scrolls itself.
 */
public class HamiWebView extends WebView {

    public HamiWebView(Context context) {
        super(context);
    }

    public HamiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HamiWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As high as the content wants, bounded only by what a measure spec can hold.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
