/*
 * Shows Payment options as a single-choice group of radio buttons. selectedId holds the trimmed id
 * of the chosen option. It starts as the first item's id, and each click replaces it and rebinds
 * every row, so only rows whose id matches show checked. Callers read selectedId to learn the
 * choice. The typeface, translator, RTL helper and preferences sit in static fields that the
 * constructor fills and the static ViewHolder uses.
 */
package com.mivanix.tickets.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.R;
import com.mivanix.tickets.model.Payment;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;
import com.rey.material.widget.RadioButton;

import java.util.List;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {
    private List<Payment> items;
    int layoutId;
    static Context context;
    static Typeface typeface;
    static RtlHelper rtl;
    static Translator translator;
    static AppPreferences prefs;
    /**
     * Stays null when the list is empty; binding then never happens because getItemCount returns
     * zero.
     */
    public String selectedId;

    public PaymentAdapter(Context mainActivity, int layoutId, List<Payment> items) {
        this.items = items;
        this.context = mainActivity;
        this.rtl = new RtlHelper(context);
        this.layoutId = layoutId;
        typeface = AppPreferences .getTypeface(mainActivity);
        prefs = new AppPreferences(context);
        translator = new Translator(context, prefs.getInt("pref_language", -1));
        if (items.size() > 0) {
            // Trimmed so later comparisons against trimmed item ids match.
            selectedId = items.get(0).getId().trim();
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.radio.setText(translator.translate(items.get(position).getTitle()));
        // The tag carries the Payment to the click listener, so a click reads the item the row
        // shows now, not one captured at an earlier bind.
        holder.radio.setTag(items.get(position));
        // Both sides are trimmed, so ids that differ only in surrounding whitespace count as the
        // same option.
        if (selectedId.trim().equals(items.get(position).getId().trim())){
            holder.radio.setChecked(true);
        }else{
            holder.radio.setChecked(false);
        }
        holder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Payment obj = (Payment) v.getTag();
                selectedId = obj.getId().trim();
                // A full rebind is needed because the previously checked row may be any row in the
                // list, and it must be unchecked.
                notifyDataSetChanged();
            }
        });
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
        RadioButton radio;

        ViewHolder(View convertView) {
            super(convertView);
            radio = (RadioButton) convertView.findViewById(R.id.cell_adp_pay_rd);
            radio.setTypeface(typeface);
            // Text and layout direction are both set so the button and its label follow the same
            // direction.
            if (rtl.isRtl()) {
                radio.setTextDirection(View.TEXT_DIRECTION_RTL);
                radio.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                radio.setTextDirection(View.TEXT_DIRECTION_LTR);
                radio.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
    }
}
