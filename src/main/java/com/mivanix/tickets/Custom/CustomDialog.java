/*
 * Builds a progress dialog in code, with no layout file: a horizontal row with a spinner and a
 * "loading" text in the app's font and the chosen language.
 */
package com.mivanix.tickets.Custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivanix.tickets.R;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

/**
 * The progress dialog a request shows while it waits for the server; the request's callback dismisses it.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot close it, so only a dismiss call takes it down.
        setCancelable(false);
        // 24 dp turned into pixels with the screen density; at density 2.0 that is 48 px, used
        // around the row and on both sides of the text.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setPadding(padding, 0, padding, 0);
        text.setTypeface(AppPreferences.getTypeface(context));
        // The language index is read from "pref_language", with -1 when none is stored.
        text.setText(new Translator(context, new AppPreferences(context).getInt("pref_language", -1))
                .translate(context.getString(R.string.loading)));
        layout.addView(text);
        setContentView(layout);
    }
}
