/*
 * Shows a list of Language entries in a RecyclerView, each row a name and an image loaded with
 * Picasso. The constructor stores the context, preferences and text typeface in static fields, and
 * the static ViewHolder reads them to style the name and set its text direction, so holders must
 * be created after an adapter exists. Names are shown as given, without translation.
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

import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.R;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.model.Language;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {
    private List<Language> items;
    int layoutId;

    static Context context;
    static Typeface typeface;
    static AppPreferences prefs;

    /**
     * prefs and typeface are static, so each new adapter replaces the values that every later
     * ViewHolder reads.
     */
    public LanguageAdapter(Context mainActivity, int layoutId, List<Language> items) {
        this.items = items;
        this.context = mainActivity;
        prefs = new AppPreferences(context);
        typeface = AppPreferences.getTypeface(mainActivity);
        Typeface fontawesome = Typeface.createFromAsset(mainActivity.getAssets(), "font/fontawesome-webfont.ttf");
        this.layoutId = layoutId;
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.nameText.setText(items.get(position).getName());
        // Reset before loading so a recycled row neither keeps the previous language's image nor
        // stays hidden after an earlier failure.
        holder.image.setImageBitmap(null);
        holder.image.setVisibility(View.VISIBLE);
        try {
            Picasso.with(context)
                    .load(items.get(position).getImage())
                    .into(holder.image);
        } catch (Exception ex) {
            // Reached only if the Picasso call throws at once; the row then shows its name without
            // an image.
            holder.image.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
        TextView nameText;
        ImageView image;

        ViewHolder(View convertView) {
            super(convertView);
            nameText = (TextView) convertView.findViewById(R.id.cell_lan_txt);
            nameText.setTypeface(typeface);
            image= (ImageView) convertView.findViewById(R.id.cell_lan_img);
            RtlHelper rtl = new RtlHelper(context);
            // RtlHelper.defaultDirection is the default argument when no direction preference is
            // stored.
            rtl.setDirection(prefs.getInt("pref_direction", RtlHelper.defaultDirection));
            if (rtl.isRtl()) {
                nameText.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                nameText.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        }
    }
}
