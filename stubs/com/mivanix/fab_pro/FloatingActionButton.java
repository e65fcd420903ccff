/*
 * Stand-in for the maker's floating action button library (com.mivanix.fab_pro), which no registry serves. Written
 * from this app's calls only: a round image button in a normal and a pressed colour, with an optional shadow and the
 * label FloatingActionMenu shows beside it.
 */
package com.mivanix.fab_pro;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.ImageButton;
import android.widget.ImageView;

public class FloatingActionButton extends ImageButton {
    private static final int SIZE_DP = 56;
    private final float density;
    private int colorNormal = 0xFF616161;
    private int colorPressed = 0xFF424242;
    private String labelText = "";

    public FloatingActionButton(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setScaleType(ImageView.ScaleType.CENTER);
        updateBackground();
    }

    public void setColorNormal(int color) {
        colorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        colorPressed = color;
        updateBackground();
    }

    public void setLabelText(String text) {
        labelText = text == null ? "" : text;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setShowShadow(boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(show ? 6 * density : 0);
        }
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, circle(colorPressed));
        background.addState(new int[]{}, circle(colorNormal));
        setBackground(background);
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(SIZE_DP * density);
        setMeasuredDimension(size, size);
    }
}
