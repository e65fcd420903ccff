/*
 * Reads the title and picture addresses from the intent, then gives a ViewPager an adapter that
 * builds one ImageView per address as pages come near the current one and removes it when the
 * pager lets it go.
 */
package com.mivanix.tickets.Act;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import com.mivanix.tickets.R;
import com.mivanix.tickets.util.AppPreferences;

import java.util.ArrayList;

/**
 * A ticket's pictures full screen, one a page, swiped, under the ticket's title. Extras: "images" (a string array
 * list of picture addresses) and "title".
 */
public class Act_Pgallery extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_pgallery);
        TextView titleText = findViewById(R.id.act_pgallery_txt_title);
        titleText.setTypeface(AppPreferences.getTypeface(this));
        titleText.setText(getIntent().getStringExtra("title"));
        ArrayList<String> images = getIntent().getStringArrayListExtra("images");
        // A missing "images" extra becomes an empty list, so getCount gives 0 and the pager shows
        // no pages.
        final ArrayList<String> urls = images == null ? new ArrayList<String>() : images;
        ViewPager pager = findViewById(R.id.act_pgallery_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page's view itself as its key, so a page matches
                // only its own view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a fresh view; destroyItem later removes the same view from the
                // container.
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Picasso fills the view in the background; position runs from 0 to getCount() -
                // 1, within urls.
                Picasso.with(container.getContext()).load(urls.get(position)).into(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
