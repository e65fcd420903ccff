/*
 * Wraps a plain Dialog instead of extending one, and builds its view from dialog_report. One radio
 * button is added in code for each entry of R.array.report_issues, and the last one reveals a
 * field for a written reason. Send reads the reason through getIssue and passes it, the trimmed
 * text and this wrapper to the listener. The listener must call dismiss itself. Cancel dismisses
 * at once. show also widens the window to full width.
 */
package com.mivanix.tickets.Custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanix.tickets.R;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

/**
 * Reports a ticket: the user picks a reason (issue) from the list, or picks "other" and writes it, adds a text
 * (title) and sends. The dialog stays open until the caller dismisses it, once the server has taken the report.
 */
public class ReportDialog {
    private final Dialog dialog;
    private final RadioGroup issueGroup;
    private final EditText issueEdit;
    private final EditText textEdit;
    private final String[] issues;
    private final Translator translator;

    public ReportDialog(final Activity activity, final ReportListener listener) {
        AppPreferences preferences = new AppPreferences(activity);
        Typeface typeface = AppPreferences.getTypeface(activity);
        AppSettings settings = new AppSettings(preferences.getString("pref_setting", ""));
        translator = new Translator(activity, preferences.getInt("pref_language", 1));
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = activity.getLayoutInflater().inflate(R.layout.dialog_report, null);
        // Direction comes from RtlHelper, which is right to left unless "pref_direction" holds
        // "ltr".
        root.setLayoutDirection(new RtlHelper(activity).isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        ((TextView) root.findViewById(R.id.dialog_report_txt_title)).setTypeface(typeface);
        issueGroup = root.findViewById(R.id.dialog_report_rg_issues);
        issueEdit = root.findViewById(R.id.dialog_report_edt_issue);
        issueEdit.setTypeface(typeface);
        textEdit = root.findViewById(R.id.dialog_report_edt_text);
        textEdit.setTypeface(typeface);
        issues = activity.getResources().getStringArray(R.array.report_issues);
        for (int i = 0; i < issues.length; i++) {
            RadioButton option = new RadioButton(activity);
            // Ids start at 1: button i gets i + 1, so with 4 reasons the ids are 1 to 4, and id 4
            // is "other". getCheckedRadioButtonId gives -1 when nothing is checked, which matches
            // no reason.
            option.setId(i + 1);
            option.setText(issues[i]);
            option.setTypeface(typeface);
            issueGroup.addView(option);
        }
        // The last reason is "other": the user writes it.
        issueGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The written-reason field shows only when the checked id equals the count of
                // reasons, that is, on the last button.
                issueEdit.setVisibility(checkedId == issues.length ? View.VISIBLE : View.GONE);
            }
        });
        Button send = root.findViewById(R.id.dialog_report_btn_send);
        send.setTypeface(typeface);
        send.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_BG_COLOR)));
        send.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_TEXT_COLOR)));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String issue = getIssue();
                if (issue.equals("")) {
                    // getIssue gives "" when no reason is picked or when "other" is left blank;
                    // the dialog stays open.
                    Toast.makeText(activity, translator.translate(activity.getString(R.string.report_issue_empty)), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The text is trimmed and may be empty; it is sent anyway.
                listener.onSubmit(issue, textEdit.getText().toString().trim(), ReportDialog.this);
            }
        });
        Button cancel = root.findViewById(R.id.dialog_report_btn_cancel);
        cancel.setTypeface(typeface);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Translates every text of the view, including the radio buttons added above, before it
        // becomes the dialog's content.
        translator.translateView(root);
        dialog.setContentView(root);
    }

    /** The chosen reason as shown to the user, the written one for "other"; "" when none. */
    private String getIssue() {
        int checked = issueGroup.getCheckedRadioButtonId();
        // For "other" the user's own words are returned trimmed and untranslated.
        if (checked == issues.length) {
            return issueEdit.getText().toString().trim();
        }
        // An id from 1 to count - 1 maps to issues[id - 1] passed through the translator; for
        // example, id 2 gives issues[1]. Any other id, such as -1, gives "".
        return checked >= 1 && checked < issues.length ? translator.translate(issues[checked - 1]) : "";
    }

    public void show() {
        dialog.show();
        // After dialog.show(), the window's width is set to match the screen and its height to fit
        // the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface ReportListener {
        void onSubmit(String issue, String title, ReportDialog dialog);
    }
}
