/*
 * Inflates a title-less choice dialog for one phone number and hands each tap to the listener
 * given in the constructor. onCreate dismisses an instance without a listener before any view work
 * is needed. onCreateView styles the title, the two labels and the icon glyphs, then wires the
 * three taps: cancel, text and call. onStart stretches the dialog window to full width once it
 * exists. The dialog keeps the number and listener only in fields, so both exist only on the
 * instance built through the two-argument constructor.
 */
package com.mivanix.tickets.fragment;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mivanix.tickets.R;
import com.mivanix.tickets.util.AppPreferences;

/**
 * Offers calling or texting one number. The choice goes to ChoiceListener, and the dialog closes
 * afterwards. Arguments come through the constructor, hence the lint suppression; the system
 * recreates a shown dialog with the no-argument one, without them, and it then closes.
 */
@SuppressLint("ValidFragment")
public class CallChoiceDialog extends DialogFragment {

    /**
     * Receives every tap; the three click handlers call it without a null check, which is why
     * onCreate closes a dialog that has none.
     */
    public ChoiceListener listener;
    String phoneNumber;
    AppPreferences prefs;
    Typeface titleTypeface;
    Typeface iconTypeface;

    /**
     * Held as fields and filled in onCreateView; the click handlers and the rest of the class read
     * them only through their own listeners.
     */
    TextView callText, smsText;
    TextView smsIcon, callIcon;
    RelativeLayout callLayout, smsLayout;

    public CallChoiceDialog(ChoiceListener listener, String number) {
        this.listener = listener;
        phoneNumber = number;
    }

    public CallChoiceDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated dialog comes from the empty constructor and has neither listener nor number,
        // so it is closed at once rather than offering taps that would hit a null listener.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frg_choice_call, container, false);
        // Requested here, before the dialog sets the returned view as its content, because a
        // window feature can only be requested before content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        prefs = new AppPreferences(getContext());
        titleTypeface = AppPreferences.getTypeface(getActivity());
        // The icon views show font glyphs as text, so they need this asset font to draw as icons.
        iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "font/fontawesome-webfont.ttf");

        TextView title = v.findViewById(R.id.frg_choice_call_txt_title);
        title.setTypeface(titleTypeface);

        callText = v.findViewById(R.id.frg_choice_call_txtcall);
        callText.setTypeface(titleTypeface);
        // A null number would be shown as the word "null", since string concatenation turns null
        // into that text.
        callText.setText("تماس " + phoneNumber);
        callIcon = v.findViewById(R.id.frg_choice_call_iccall);
        callIcon.setTypeface(iconTypeface);

        smsText = v.findViewById(R.id.frg_choice_call_txtsms);
        smsText.setTypeface(titleTypeface);
        smsText.setText("پیامک " + phoneNumber);
        smsIcon = v.findViewById(R.id.frg_choice_call_icsms);
        smsIcon.setTypeface(iconTypeface);

        smsLayout = v.findViewById(R.id.frg_choice_call_rlsms);
        callLayout = v.findViewById(R.id.frg_choice_call_rlcall);

        TextView cancle = v.findViewById(R.id.frg_choice_call_txt_cancle);
        cancle.setTypeface(titleTypeface);

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog before the listener hears of it, while the text and
                // call handlers notify the listener first and close afterwards.
                getDialog().cancel();
                listener.onCancel();
            }
        });

        smsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSmsClick(phoneNumber);
                getDialog().cancel();
            }
        });

        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCallClick(phoneNumber);
                getDialog().cancel();
            }
        });


        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog, for example when the fragment is shown embedded, there is no window to
        // resize.
        if (getDialog() == null)
            return;

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Full width with height fitted to the content; set in onStart because the dialog window
        // is only laid out once it is shown.
        getDialog().getWindow().setLayout(width, height);
    }

    /**
     * Implemented by the host; onCancel carries no number, while the other two receive the number
     * this dialog was built with.
     */
    public interface ChoiceListener {
        void onCancel();

        void onSmsClick(String number);

        void onCallClick(String number);

    }

}
