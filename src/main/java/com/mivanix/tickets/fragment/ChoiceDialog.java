/*
 * Lays out a dialog with a translated title and buttons over a list of options, and leaves the
 * choosing rules to subclasses through five hooks. The adapter is built with the subclass's mode,
 * and preselect fills its selected options from current. Each row tap goes to onOptionTapped and
 * redraws the list. OK calls submit and then closes the dialog, while cancelling from the button
 * or the back key ends in cancelled.
 */
package com.mivanix.tickets.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.DropdownAdapter;
import com.mivanix.tickets.listener.RecyclerItemClickListener;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import java.util.ArrayList;

/**
 * A list of a field's options in DropdownAdapter rows with OK and cancel, the base of TextInputDialog (one choice) and
 * MultiChoiceDialog (several). Arguments come through the constructor, hence the lint suppression; the system
 * recreates a shown dialog with the no-argument one, without them, and it then closes.
 */
@SuppressLint("ValidFragment")
abstract class ChoiceDialog extends DialogFragment {
    String title, okText, cancelText, current;
    ArrayList<String> options;
    DropdownAdapter adapter;

    ChoiceDialog(String title, String okText, String cancelText, ArrayList<String> options, String current) {
        this.title = title;
        this.okText = okText;
        this.cancelText = cancelText;
        this.options = options;
        this.current = current;
    }

    ChoiceDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system rebuilds has no options, since the no-argument constructor sets
        // nothing, so it closes at once rather than build a list from null.
        if (options == null) {
            dismiss();
        }
    }

    /** "radio" or "checkbox": the rows' control. */
    abstract String getMode();

    /** Marks the options of the current value as chosen. */
    abstract void preselect();

    /** A tap on an option's row. */
    abstract void onOptionTapped(String option);

    /** OK: hands the chosen options to the listener. */
    abstract void submit();

    /** Cancel: tells the listener. */
    abstract void cancelled();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frg_choice_options, container, false);
        // The title bar is dropped here, before the view is returned, because a window feature can
        // only be requested before the window's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Translator translator = new Translator(getActivity(), new AppPreferences(getActivity()).getInt("pref_language", 1));
        Typeface typeface = AppPreferences.getTypeface(getActivity());
        TextView titleText = v.findViewById(R.id.frg_choice_options_txt_title);
        titleText.setTypeface(typeface);
        titleText.setText(translator.translate(title));
        TextView ok = v.findViewById(R.id.frg_choice_options_txt_ok);
        ok.setTypeface(typeface);
        ok.setText(translator.translate(okText));
        TextView cancel = v.findViewById(R.id.frg_choice_options_txt_cancel);
        cancel.setTypeface(typeface);
        cancel.setText(translator.translate(cancelText));

        adapter = new DropdownAdapter(getActivity(), R.layout.cell_adp_dropdown, options, getMode());
        // preselect writes into adapter.selected, so it must come after the adapter exists and
        // before the list shows it.
        preselect();
        RecyclerView list = v.findViewById(R.id.frg_choice_options_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        list.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                onOptionTapped(options.get(position));
                // The whole list is redrawn because one tap can change two rows, as when a radio
                // choice moves from one option to another.
                adapter.notifyDataSetChanged();
            }
        }));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
                // dismiss does not go through onCancel, so after OK the listener gets only
                // submit's call, never cancelled.
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() rather than dismiss() routes through onCancel, so this button and the
                // back key both end in cancelled().
                getDialog().cancel();
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog fills the screen's width and is only as tall as its content; this is applied
        // each time it starts.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelled();
    }
}
