package com.mivanix.tickets.Custom;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.util.AppPreferences;

/**
 * Asks the user to confirm: a message (and a title unless it is "") with an OK and a cancel button. OK calls
 * onConfirm; cancel, back or a touch outside call onCancel.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Activity activity, final ConfirmListener listener, String title, String message, String okText, String cancelText) {
        super(activity);
        if (!title.equals("")) {
            setTitle(title);
        }
        setMessage(message);
        setButton(BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
            }
        });
        setButton(BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
    }

    /** Shows the dialog in the app's font, its buttons in the bar colour of the settings. */
    @Override
    public void show() {
        super.show();
        Typeface typeface = AppPreferences.getTypeface(getContext());
        int color = Color.parseColor("#" + new AppSettings(new AppPreferences(getContext()).getString("pref_setting", ""))
                .getValue(AppSettings.BAR_BG_COLOR));
        TextView messageText = findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setTypeface(typeface);
        }
        getButton(BUTTON_POSITIVE).setTypeface(typeface);
        getButton(BUTTON_POSITIVE).setTextColor(color);
        getButton(BUTTON_NEGATIVE).setTypeface(typeface);
        getButton(BUTTON_NEGATIVE).setTextColor(color);
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
