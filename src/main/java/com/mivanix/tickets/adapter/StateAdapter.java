/*
 * Shows a list of State objects as rows holding their translated names. The constructor stores the
 * context, preferences, text font and icon font in static fields that the static nested holder
 * reads when a row is inflated. It must therefore run before any holder is built, and a later
 * adapter replaces these values for every instance. Each holder is styled once when created, and
 * binding only sets the name text.
 */
package com.mivanix.tickets.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.R;
import com.mivanix.tickets.state.State;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import java.util.List;

public class StateAdapter extends RecyclerView.Adapter<StateAdapter.StateViewHolder> {


    private List<State> items;
    static Typeface font;
    static Typeface iconFont;
    static AppPreferences prefs;
    static Context context;
    int layoutId;
    Translator translator;


    @Override
    public void onBindViewHolder(StateAdapter.StateViewHolder holder, int position) {

        // Only the name changes per bind; the fonts, icon glyph and text direction were fixed when
        // the holder was created.
        holder.text.setText(translator.translate(items.get(position).getName()));

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public StateAdapter.StateViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.from(context)
                .inflate(layoutId, viewGroup, false);

        StateAdapter.StateViewHolder vh = new StateAdapter.StateViewHolder(itemView);
        return vh;
    }


    public static class StateViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        TextView icon;

        StateViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.cell_cats_txt);
            text.setTypeface(font);
            icon = itemView.findViewById(R.id.cell_cats_img);
            icon.setTypeface(iconFont);
            // The icon still gets a chevron glyph below but stays hidden, and nothing in this
            // adapter makes it visible again.
            icon.setVisibility(View.GONE);

            RtlHelper rtl = new RtlHelper(context);
            // Direction comes from pref_direction, falls back to RtlHelper.defaultDirection when
            // unset, and is read again for each new holder.
            rtl.setDirection(prefs.getInt("pref_direction", RtlHelper.defaultDirection));
            if (rtl.isRtl()) {
                // Left chevron for right-to-left, right chevron for left-to-right, set together
                // with the matching text direction.
                icon.setText(context.getResources().getString(R.string.font_awesome_chevron_left));
                text.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                icon.setText(context.getResources().getString(R.string.font_awesome_chevron_right));
                text.setTextDirection(View.TEXT_DIRECTION_LTR);
            }

        }
    }

    public StateAdapter(Context context, int layoutId, List<State> items) {
        this.items = items;
        this.context = context;

        prefs = new AppPreferences(this.context);
        font = AppPreferences.getTypeface(this.context);
        iconFont = Typeface.createFromAsset(this.context.getAssets(), "font/fontawesome-webfont.ttf");
        this.layoutId = layoutId;
        // pref_language falls back to -1 when it is unset.
        translator=new Translator(this.context,prefs.getInt("pref_language", -1));

    }
}
