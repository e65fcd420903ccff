package com.mivanix.tickets.fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks any of a field's options (checkbox fields), shown as checkbox rows; the options in the current comma-joined
 * text start checked. Confirming gives the listener the checked options in the field's order; cancelling calls
 * onCancel.
 */
public class MultiChoiceDialog extends ChoiceDialog {
    MultiChoiceListener listener;

    public MultiChoiceDialog(String title, String okText, String cancelText, ArrayList<String> options,
                             MultiChoiceListener listener, String current) {
        super(title, okText, cancelText, options, current);
        this.listener = listener;
    }

    public MultiChoiceDialog() {
    }

    @Override
    String getMode() {
        return "checkbox";
    }

    @Override
    void preselect() {
        for (String value : current.split(",")) {
            if (options.contains(value)) {
                adapter.selected.add(value);
            }
        }
    }

    @Override
    void onOptionTapped(String option) {
        if (adapter.isSelected(option)) {
            adapter.selected.remove(option);
        } else {
            adapter.selected.add(option);
        }
    }

    @Override
    void submit() {
        List<String> checked = new ArrayList<>();
        for (String option : options) {
            if (adapter.isSelected(option)) {
                checked.add(option);
            }
        }
        listener.onSubmit(checked);
    }

    @Override
    void cancelled() {
        listener.onCancel();
    }

    public interface MultiChoiceListener {
        void onSubmit(List<String> selected);

        void onCancel();
    }
}
