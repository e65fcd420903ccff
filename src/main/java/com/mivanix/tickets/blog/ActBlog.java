package com.mivanix.tickets.blog;

import android.content.Intent;
import android.os.Bundle;

import com.mivanix.tickets.Act.Act_Base;
import com.mivanix.tickets.Act.Act_ShowContent;
import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.LanguageAdapter;
import com.mivanix.tickets.api.ApiUrls;
import com.mr2app.multilan.model.Language;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The blog posts from the server, newest first: all of them, or those of the blog category in the extra "cat_id".
 * A row is a picture and a title, the row LanguageAdapter shows for a language; a tap shows the post.
 */
public class ActBlog extends Act_Base {

    JSONArray posts = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.blog));
        String blogCategoryId = getIntent().getStringExtra("cat_id");
        request(ApiUrls.blogUrl(), ApiUrls.blogParams(blogCategoryId == null ? "" : blogCategoryId));
    }

    @Override
    protected void onResponse(String response) throws JSONException {
        posts = new JSONArray(response);
        List<Language> rows = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            rows.add(new Language(new JSONObject().put("name", post.optString("title")).put("image", post.optString("image"))));
        }
        recyclerView.setAdapter(new LanguageAdapter(context, R.layout.cell_adp_lan, rows));
        if (rows.isEmpty()) {
            toast(text(R.string.lay_no_result));
        }
    }

    @Override
    protected void onItemClick(int position) {
        JSONObject post = posts.optJSONObject(position);
        startActivity(new Intent(context, Act_ShowContent.class)
                .putExtra(Act_ShowContent.EXTRA_TITLE, post.optString("title"))
                .putExtra(Act_ShowContent.EXTRA_CONTENT, post.optString("content")));
    }
}
