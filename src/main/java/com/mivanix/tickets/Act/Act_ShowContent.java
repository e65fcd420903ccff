package com.mivanix.tickets.Act;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.mivanix.tickets.R;

/**
 * Shows a title in the bar and an HTML text under it: the rules, the about text, a blog post.
 */
public class Act_ShowContent extends Act_Base {
    public static final String EXTRA_TITLE = "ext_title";
    public static final String EXTRA_CONTENT = "ext_content";

    @Override
    protected int getLayoutId() {
        return R.layout.act_show_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getIntent().getStringExtra(EXTRA_TITLE));
        TextView contentView = findViewById(R.id.show_content_txt);
        contentView.setTypeface(appTypeface);
        String content = getIntent().getStringExtra(EXTRA_CONTENT);
        contentView.setText(Html.fromHtml(content == null ? "" : content));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
