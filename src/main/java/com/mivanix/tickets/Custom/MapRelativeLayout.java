package com.mivanix.tickets.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The frame of a map inside a scrolling page. When a touch starts on it, it tells touchListener, so the page can stop
 * its scroll view from taking the drag away from the map.
 */
public class MapRelativeLayout extends RelativeLayout {
    public MapTouchListener touchListener;

    public MapRelativeLayout(Context context) {
        super(context);
    }

    public MapRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onTouch();
        }
        return super.dispatchTouchEvent(event);
    }

    public interface MapTouchListener {
        void onTouch();
    }
}
