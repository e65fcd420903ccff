package com.mivanix.tickets.Custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Paints an icon in one colour of the settings, e.g. the menu and check box icons: create, setColor("#rrggbb"),
 * setIcon, apply, then getDrawable.
 */
public class DrawableBuilder {
    private final Context context;
    private int color = Color.BLACK;
    private Drawable icon;

    private DrawableBuilder(Context context) {
        this.context = context;
    }

    public static DrawableBuilder create(Context context) {
        return new DrawableBuilder(context);
    }

    /** A colour Color.parseColor reads ("#rrggbb"); a malformed one throws IllegalArgumentException. */
    public void setColor(String color) {
        this.color = Color.parseColor(color);
    }

    public void setIcon(int drawableRes) {
        icon = ContextCompat.getDrawable(context, drawableRes);
    }

    public void setIcon(Drawable drawable) {
        icon = drawable;
    }

    /** Paints the icon's shape in the colour; the icon's own drawable is mutated, so others sharing its image keep theirs. */
    public void apply() {
        icon = icon.mutate();
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public Drawable getDrawable() {
        return icon;
    }
}
