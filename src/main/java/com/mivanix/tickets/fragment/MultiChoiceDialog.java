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
import java.util.List;

/**
 * Picks any of a field's options (checkbox fields), shown as checkbox rows; the options in the current comma-joined
 * text start checked. Confirming gives the listener the checked options in the field's order; cancelling calls
 * onCancel. Arguments come through the constructor, hence the lint suppression.
 */
@SuppressLint("ValidFragment")
public class MultiChoiceDialog extends DialogFragment {
    String title, okText, cancelText, current;
    ArrayList<String> options;
    MultiChoiceListener listener;

    public MultiChoiceDialog(String title, String okText, String cancelText, ArrayList<String> options,
                             MultiChoiceListener listener, String current) {
        this.title = title;
        this.okText = okText;
        this.cancelText = cancelText;
        this.options = options;
        this.listener = listener;
        this.current = current;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frg_choice_options, container, false);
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

        final DropdownAdapter adapter = new DropdownAdapter(getActivity(), R.layout.cell_adp_dropdown, options, "checkbox");
        for (String value : current.split(",")) {
            if (options.contains(value)) {
                adapter.selected.add(value);
            }
        }
        RecyclerView list = v.findViewById(R.id.frg_choice_options_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        list.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                String option = options.get(position);
                if (adapter.isSelected(option)) {
                    adapter.selected.remove(option);
                } else {
                    adapter.selected.add(option);
                }
                adapter.notifyDataSetChanged();
            }
        }));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> checked = new ArrayList<>();
                for (String option : options) {
                    if (adapter.isSelected(option)) {
                        checked.add(option);
                    }
                }
                listener.onSubmit(checked);
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().cancel();
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancel();
    }

    public interface MultiChoiceListener {
        void onSubmit(List<String> selected);

        void onCancel();
    }
}
