/*
 * Stand-in for com.jaygoo.widget.RangeSeekBar, a library no registry serves. Written from this app's calls only
 * (Act_Select_Filter): a bar over a range with two thumbs, the lower and the upper chosen value; dragging a thumb
 * changes its value and tells the listener.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private static final int TRACK_COLOR = 0xffcccccc;
    private static final int SELECTED_COLOR = 0xffce3b3c;
    private static final int THUMB_COLOR = 0xffffffff;
    private static final int THUMB_STROKE_COLOR = 0xff888888;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float min = 0;
    private float max = 100;
    private float low = 0;
    private float high = 100;
    /** The thumb being dragged: 0 none, 1 the lower, 2 the upper. */
    private int dragged;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** The bar's bounds; max must be above min. The chosen values are kept within them. */
    public void setRange(float min, float max) {
        if (max <= min) {
            throw new IllegalArgumentException("The range's max " + max + " must be above its min " + min);
        }
        this.min = min;
        this.max = max;
        setValue(low, high);
    }

    /** The lower and the upper chosen value, each kept within the range. */
    public void setValue(float low, float high) {
        this.low = Math.max(min, Math.min(Math.min(low, high), max));
        this.high = Math.max(this.low, Math.min(Math.max(low, high), max));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, this.low, this.high, false);
        }
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return 10 * density;
    }

    private boolean mirrored() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    /** The x of a value on the bar; in a right-to-left layout the range runs from the right. */
    private float toX(float value) {
        float start = getPaddingLeft() + thumbRadius();
        float width = getWidth() - getPaddingRight() - thumbRadius() - start;
        float fraction = (value - min) / (max - min);
        return start + width * (mirrored() ? 1 - fraction : fraction);
    }

    private float toValue(float x) {
        float start = getPaddingLeft() + thumbRadius();
        float width = getWidth() - getPaddingRight() - thumbRadius() - start;
        float fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - start) / width));
        return min + (max - min) * (mirrored() ? 1 - fraction : fraction);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius() + 16 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float lowX = toX(low);
        float highX = toX(high);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4 * density);
        paint.setColor(TRACK_COLOR);
        canvas.drawLine(toX(min), y, toX(max), y, paint);
        paint.setColor(SELECTED_COLOR);
        canvas.drawLine(lowX, y, highX, y, paint);
        for (float x : new float[]{lowX, highX}) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(THUMB_COLOR);
            canvas.drawCircle(x, y, thumbRadius(), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(THUMB_STROKE_COLOR);
            canvas.drawCircle(x, y, thumbRadius(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; where both sit on one spot, the one the touch pulls away from the other.
                float lowDistance = Math.abs(event.getX() - toX(low));
                float highDistance = Math.abs(event.getX() - toX(high));
                dragged = lowDistance < highDistance || (lowDistance == highDistance && value < low) ? 1 : 2;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, dragged == 1);
                }
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != 0) {
                    moveThumb(value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != 0 && listener != null) {
                    listener.onStopTrackingTouch(this, dragged == 1);
                }
                dragged = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float value) {
        if (dragged == 1) {
            low = Math.min(value, high);
        } else {
            high = Math.max(value, low);
        }
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, low, high, true);
        }
    }

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser);

        void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

        void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
    }
}
