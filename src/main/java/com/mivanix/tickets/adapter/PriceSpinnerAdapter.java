/*
 * Supplies Price entries to a spinner and shows each title in the app typeface. Both the closed
 * view and the drop-down rows inflate a new adp_cell_singleprice row on every call and do not
 * reuse convertView. Only the closed view is tinted with the PRICE_TEXT_COLOR setting. Items come
 * from the list passed to the constructor, and getItemId returns the position.
 */
package com.mivanix.tickets.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivanix.tickets.R;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Price;
import com.mivanix.tickets.util.AppPreferences;

import java.util.List;

public class PriceSpinnerAdapter extends ArrayAdapter<Price> {
    private Context context;
    List<Price> items;
    static Typeface typeface;
    AppSettings setting;

    public PriceSpinnerAdapter(Context context, int textViewResourceId, List<Price> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        AppPreferences prefs = new AppPreferences(context);
        typeface = AppPreferences .getTypeface(context);
        // Settings are parsed from "pref_setting", with the inline JSON literal as the default
        // argument.
        this.setting =new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows keep the layout's own text colour; only getView applies the price colour.
        View row = LayoutInflater.from(context).inflate(R.layout.adp_cell_singleprice, parent, false);
        final TextView txt = (TextView) row.findViewById(R.id.txt);
        txt.setText(items.get(position).getTitle());
        txt.setTypeface(typeface);
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.adp_cell_singleprice, parent, false);
        final TextView txt = (TextView) row.findViewById(R.id.txt);
        txt.setText(items.get(position).getTitle());
        txt.setTypeface(typeface);
        // The setting holds hex without a leading '#', so one is added, e.g. "000000" becomes
        // "#000000". Color.parseColor throws IllegalArgumentException on a value it cannot read.
        txt.setTextColor(Color.parseColor("#" + setting.getValue(AppSettings.PRICE_TEXT_COLOR)));
        return row;
    }

    @Override
    public Price getItem(int position) {
        // Returns from the same list that getCount measures, so both stay consistent with each
        // other.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the slot, not the Price, when the list changes.
        return position;
    }
}
