/*
 * Binds a list of strings to rows that each show a check box or a radio button, chosen by the type
 * string, labelled with the translated item and checked according to the selected list. The
 * constructor fills static fields (typeface, activity, preferences, RTL helper) that
 * DropdownViewHolder reads when it is built, so an adapter must exist before any holder is
 * created, and the latest adapter's values serve every adapter. Selection is tracked by the
 * untranslated strings in the public selected list, which isSelected and the bind step compare by
 * equals.
 */
package com.mivanix.tickets.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import java.util.ArrayList;
import java.util.List;

public class DropdownAdapter extends RecyclerView.Adapter<DropdownViewHolder> {


    /**
     * Held by reference, so getItemCount and binding always read the caller's current list
     * contents.
     */
    private List<String> items;
    static Typeface typeface;
    static AppPreferences prefs;
    static FragmentActivity activity;
    int layoutId;
    static RtlHelper rtl;
    /**
     * Holds untranslated item strings, matched against items by equals and not by position.
     */
    public List<String> selected = new ArrayList<>();
    public String type;
    Translator translator;

    @Override
    public void onBindViewHolder(DropdownViewHolder holder, int position) {
        // The tag keeps the raw item while both controls show its translation, so the untranslated
        // value can still be read from the row.
        holder.rootLayout.setTag(items.get(position));
        holder.checkBox.setText(translator.translate(items.get(position)));
        holder.radioButton.setText(translator.translate(items.get(position)));
        // A null type throws NullPointerException in this String switch, and any value other than
        // "checkbox" or "radio" changes neither control's visibility nor its check state.
        switch (type) {
            case "checkbox":
                holder.checkBox.setVisibility(View.VISIBLE);
                // Both branches set the state, so a recycled row never keeps an old check: with
                // selected ["A"], the row for "A" is checked and every other row is unchecked.
                if (isSelected(items.get(position))) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                break;
            case "radio":
                holder.radioButton.setVisibility(View.VISIBLE);
                for (int i = 0; i < selected.size(); i++) {

                    if (selected.get(i).equals(items.get(position))) {
                        holder.radioButton.setChecked(true);
                    } else {
                        holder.radioButton.setChecked(false);
                    }
                }

                break;
        }
    }


    @Override
    public DropdownViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(activity)
                .inflate(layoutId, viewGroup, false);
        DropdownViewHolder vh = new DropdownViewHolder(itemView);
        return vh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * A linear scan with String.equals, so duplicates in selected change nothing and a null input
     * returns false.
     */
    public Boolean isSelected(String input) {
        for (String item : selected) {
            if (item.equals(input)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters here: activity is set before prefs, which is built from it, and prefs before
     * the translator, which reads pref_language with 1 as its default.
     */
    public DropdownAdapter(Context context, int layoutId, List<String> items, String type) {
        this.items = items;
        // The context must be a FragmentActivity, otherwise this cast throws ClassCastException.
        this.activity = (FragmentActivity) context;
        this.typeface = AppPreferences.getTypeface(context);
        Typeface.createFromAsset(context.getAssets(), "font/fontawesome-webfont.ttf");
        prefs = new AppPreferences(activity);
        AppSettings settings = new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));

        this.layoutId = layoutId;
        this.type = type;
        this.rtl = new RtlHelper(context);

        this.translator = new Translator(context, prefs.getInt("pref_language", 1));

    }


}
