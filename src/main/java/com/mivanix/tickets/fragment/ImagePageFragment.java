/*
 * Shows a single image and opens the full gallery when it is tapped. newInstance stores the image
 * URL, the whole image list, a title and a layout resource in the fragment arguments. onCreateView
 * reads them back to inflate the view, load the image and build the gallery intent.
 */
package com.mivanix.tickets.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import com.mivanix.tickets.Act.Act_Pgallery;
import com.mivanix.tickets.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ImagePageFragment extends Fragment {

    public static String KEY_URL = "url";
    public static String KEY_IMAGES = "imgs";
    public static String KEY_TITLE = "title";
    public static String KEY_RES = "res";

    public static ImagePageFragment newInstance(String url, List<String> images, int res, String title) {
        ImagePageFragment fragment = new ImagePageFragment();

        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putInt(KEY_RES, res);
        args.putString(KEY_TITLE, title);
        // The cast requires the caller to pass an ArrayList; any other List type fails here with
        // ClassCastException.
        args.putStringArrayList(KEY_IMAGES, (ArrayList<String>) images);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout comes from the arguments, so whichever layout the caller passes must contain
        // a view with id iv_icon.
        View rootView = inflater.inflate(getArguments().getInt(KEY_RES), container, false);
        ImageView imageView = rootView.findViewById(R.id.iv_icon);
        imageView.setImageBitmap(null);

        try {
            // Picasso loads asynchronously; any exception thrown by the call is ignored, so the
            // page is still returned without the image.
            Picasso.with(rootView.getContext()).load(getArguments().getString(KEY_URL)).into(imageView);
        } catch (Exception e) {
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = (String) v.getTag();
                Intent intent = new Intent(v.getContext(), Act_Pgallery.class);
                // The gallery receives every image, not just this one, along with the title.
                intent.putStringArrayListExtra("images", getArguments().getStringArrayList(KEY_IMAGES));
                intent.putExtra("title", getArguments().getString(KEY_TITLE));

                startActivity(intent);
            }
        });

        return rootView;
    }
}
