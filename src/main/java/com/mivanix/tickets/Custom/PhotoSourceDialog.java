/*
 * Builds the dialog from dlg_photo_source. Its texts use the app's font and its two icon views use
 * the Font Awesome font read from the assets. Every text is translated last. The camera and
 * gallery rows each close the dialog, then call the matching listener method.
 */
package com.mivanix.tickets.Custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivanix.tickets.R;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

/**
 * Asks where a ticket picture comes from: the camera or the gallery. A choice closes the dialog and goes to the
 * listener; cancelling tells it nothing.
 */
public class PhotoSourceDialog extends Dialog {

    public PhotoSourceDialog(Activity activity, final PhotoSourceListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_photo_source);
        Typeface typeface = AppPreferences.getTypeface(activity);
        // The font file is read from the assets each time the dialog is built; if the file is
        // missing, createFromAsset throws a RuntimeException.
        Typeface iconTypeface = Typeface.createFromAsset(activity.getAssets(), "font/fontawesome-webfont.ttf");
        ((TextView) findViewById(R.id.dlg_photo_source_txt_title)).setTypeface(typeface);
        ((TextView) findViewById(R.id.dlg_photo_source_txtcamera)).setTypeface(typeface);
        ((TextView) findViewById(R.id.dlg_photo_source_txtgallery)).setTypeface(typeface);
        ((TextView) findViewById(R.id.dlg_photo_source_txt_cancel)).setTypeface(typeface);
        ((TextView) findViewById(R.id.dlg_photo_source_iccamera)).setTypeface(iconTypeface);
        ((TextView) findViewById(R.id.dlg_photo_source_icgallery)).setTypeface(iconTypeface);
        // The whole row takes the tap, not only its icon or text.
        findViewById(R.id.dlg_photo_source_rlcamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the listener opens the camera.
                dismiss();
                listener.onCamera();
            }
        });
        findViewById(R.id.dlg_photo_source_rlgallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Same order as the camera row: close first, then hand over.
                listener.onGallery();
            }
        });
        findViewById(R.id.dlg_photo_source_txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No listener method is called here; only an OnCancelListener set by the caller,
                // if any, hears of it.
                cancel();
            }
        });
        // Translation runs after the typefaces are set, over the whole content view; the language
        // index defaults to 1.
        new Translator(activity, new AppPreferences(activity).getInt("pref_language", 1))
                .translateView(findViewById(android.R.id.content));
    }

    public interface PhotoSourceListener {
        void onCamera();

        void onGallery();
    }
}
