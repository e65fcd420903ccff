package com.mivanix.tickets.Custom;

import android.content.Context;
import android.view.View;

import com.mivanix.tickets.util.AppPreferences;

/**
 * The layout direction the app shows its texts in. Pref "pref_direction" holds it as "rtl" or "ltr"; without one the
 * app is right to left (its own language is Persian).
 */
public class RtlHelper {
    public static final String RTL = "rtl";
    public static final String LTR = "ltr";
    public static final String DEFAULT_DIRECTION = RTL;
    /** The same default as a View layout direction. */
    public static final int defaultDirection = View.LAYOUT_DIRECTION_RTL;

    private boolean rtl;

    public RtlHelper(Context context) {
        setDirection(new AppPreferences(context).getString("pref_direction", DEFAULT_DIRECTION));
    }

    public void setDirection(String direction) {
        rtl = !LTR.equals(direction);
    }

    public void setDirection(int direction) {
        rtl = direction == View.LAYOUT_DIRECTION_RTL;
    }

    public boolean isRtl() {
        return rtl;
    }
}
