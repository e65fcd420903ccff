/*
 * Shows a list of PictureItem photos. Each row has a close-glyph label that passes the row's item
 * to the Listener given to the constructor. An item with an in-memory bitmap is shown directly,
 * and any other item is loaded from its URL with Picasso. The constructor sets the static context
 * and icon typeface, which the static ViewHolder reads.
 */
package com.mivanix.tickets.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.mivanix.tickets.R;
import com.mivanix.tickets.model.PictureItem;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
    private List<PictureItem> items;
    /**
     * Receives the PictureItem whose delete label was tapped; the adapter does not change its own
     * list in response.
     */
    private Listener listener;
    int layoutId;
    static Context context;
    static Typeface typeface;

    public PhotoAdapter(Context mainActivity, int layoutId, List<PictureItem> items, Listener listener) {
        this.items = items;
        this.context = mainActivity;
        // The only typeface kept is the icon font, which draws the close glyph on the delete
        // label.
        Typeface fontawesome = Typeface.createFromAsset(mainActivity.getAssets(), "font/fontawesome-webfont.ttf");
        this.layoutId = layoutId;
        typeface=fontawesome;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PhotoAdapter.ViewHolder holder, int position) {
        // Set on every bind so a recycled label reports the item it shows now, not the one it was
        // first bound to.
        holder.deleteText.setTag(items.get(position));
        // Cleared first so a recycled row never shows the previous photo while the URL load is
        // pending.
        holder.image.setImageBitmap(null);
        if (items.get(position).getBitmap() != null) {
            // A load the row's earlier photo started would replace this bitmap when it ends.
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageBitmap(items.get(position).getBitmap());
        } else {
            try {
                Picasso.with(context)
                        .load(items.get(position).getUrl())
                        .into(holder.image);
            } catch (Exception ex) {
                // The broken-image drawable appears only when the Picasso call itself throws.
                holder.image.setImageResource(R.drawable.img_broken);
            }
        }
        // A fresh listener on each bind reads the item from the tag, so it needs no captured
        // position.
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PictureItem obj = (PictureItem) v.getTag();
                listener.onSelect(obj);
            }
        });
    }

    @Override
    public PhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView deleteText;
        ImageView image;

        ViewHolder(View convertView) {
            super(convertView);
            deleteText = (TextView) convertView.findViewById(R.id.txtdel);
            deleteText.setTypeface(typeface);
            deleteText.setText(context.getResources().getString(R.string.font_awesome_close));
            image = (ImageView) convertView.findViewById(R.id.img);
        }
    }

    /**
     * Callback for a tap on a row's delete label; onSelect receives that row's PictureItem.
     */
    public interface Listener {
        void onSelect(PictureItem item);
    }
}
