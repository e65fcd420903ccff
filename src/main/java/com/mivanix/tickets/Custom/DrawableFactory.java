package com.mivanix.tickets.Custom;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Backgrounds drawn from the settings' colours: the outlined badge of a ticket row and a filled button. Sizes are in
 * dp.
 */
public class DrawableFactory {

    /** A rounded rectangle with a strokeWidth outline of strokeColor, filled with fillColor (0 = transparent). */
    public static Drawable create(int strokeWidth, int cornerRadius, int strokeColor, int fillColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(dp(cornerRadius));
        shape.setStroke(Math.round(dp(strokeWidth)), strokeColor);
        shape.setColor(fillColor);
        return shape;
    }

    /**
     * A button filled with normalColor and outlined in pressedColor, filled with pressedColor while pressed, inset by
     * inset on every side.
     */
    public static Drawable createButtonDrawable(int strokeWidth, int cornerRadius, int inset, int pressedColor, int normalColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, create(strokeWidth, cornerRadius, pressedColor, pressedColor));
        states.addState(new int[]{}, create(strokeWidth, cornerRadius, pressedColor, normalColor));
        return new InsetDrawable(states, Math.round(dp(inset)));
    }

    private static float dp(int value) {
        return value * Resources.getSystem().getDisplayMetrics().density;
    }
}
