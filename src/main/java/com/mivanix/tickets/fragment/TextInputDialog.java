package com.mivanix.tickets.fragment;

import java.util.ArrayList;

/**
 * Picks one of a field's options (drop-down and radio fields), shown as radio rows; the current value starts chosen.
 * Confirming gives the listener the chosen option, or "" when none is chosen; cancelling calls onCancel.
 */
public class TextInputDialog extends ChoiceDialog {
    TextInputListener listener;

    public TextInputDialog(String title, String okText, String cancelText, ArrayList<String> options,
                           TextInputListener listener, String current) {
        super(title, okText, cancelText, options, current);
        this.listener = listener;
    }

    public TextInputDialog() {
    }

    @Override
    String getMode() {
        return "radio";
    }

    @Override
    void preselect() {
        if (options.contains(current)) {
            adapter.selected.add(current);
        }
    }

    @Override
    void onOptionTapped(String option) {
        adapter.selected.clear();
        adapter.selected.add(option);
    }

    @Override
    void submit() {
        listener.onSubmit(adapter.selected.isEmpty() ? "" : adapter.selected.get(0));
    }

    @Override
    void cancelled() {
        listener.onCancel();
    }

    public interface TextInputListener {
        void onSubmit(String value);

        void onCancel();
    }
}
