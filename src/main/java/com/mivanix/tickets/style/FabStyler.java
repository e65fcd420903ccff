/*
 * Reads the stored settings and language once, then restyles every TextView child of the menu;
 * other children are left as they are.
 */
package com.mivanix.tickets.style;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.mivanix.fab_pro.FloatingActionMenu;
import com.mivanix.tickets.Custom.DrawableFactory;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

/**
 * Gives the labels of the tickets tab's menu the app's font, its translated texts and the button colours of the
 * settings.
 */
public class FabStyler {

    public static void apply(Context context, FloatingActionMenu menu) {
        AppPreferences prefs = new AppPreferences(context);
        AppSettings settings = new AppSettings(prefs.getString("pref_setting", ""));
        Translator translator = new Translator(context, prefs.getInt("pref_language", -1));
        // The settings hold colours as hex without '#'; a value parseColor can't read throws
        // before any label is touched.
        int background = Color.parseColor("#" + settings.getValue(AppSettings.BUTTON_BG_COLOR));
        int text = Color.parseColor("#" + settings.getValue(AppSettings.BUTTON_TEXT_COLOR));
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof TextView) {
                TextView label = (TextView) child;
                // The typeface is loaded once and shared by all labels.
                label.setTypeface(AppPreferences.getTypeface(context));
                // Looks up the translation of the text the label shows now.
                label.setText(translator.translate(label.getText().toString()));
                label.setTextColor(text);
                label.setBackground(DrawableFactory.create(1, 4, text, background));
            }
        }
    }
}
