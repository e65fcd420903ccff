/*
 * Binds a list of Category rows into a RecyclerView. Each row shows the translated name, sometimes
 * followed by a price suffix, an arrow glyph when the category has children in the local category
 * database, and an image loaded with Picasso. The constructor fills static fields (context,
 * preferences, typefaces, translator) that the static ViewHolder reads while it is built, so an
 * adapter must be constructed before its holders are created. Settings are parsed once per adapter
 * from the "pref_setting" preference, and each bind runs one child lookup through hasChildren.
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
import com.mivanix.tickets.db.CategoryDb;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Category;
import com.mivanix.tickets.model.Ticket;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private List<Category> items;
    int layoutId;
    AppSettings config;
    static Context context;
    static AppPreferences prefs;


    static Typeface textTypeface;
    static Typeface iconTypeface;
    static Translator translator;
    /**
     * When false, onBindViewHolder shows the bare translated name even if a price suffix was
     * computed; callers can change it after construction.
     */
    public Boolean showPrice = true;


    public CategoryAdapter(Context mainActivity, int layoutId, List<Category> Items) {
        this.items = Items;
        // The field is static despite the this-qualifier, so the context of the most recently
        // built adapter is the one every ViewHolder uses.
        this.context = mainActivity;
        textTypeface = AppPreferences.getTypeface(mainActivity);
        // The icon font supplies the chevron glyphs that ViewHolder places in the arrow view.
        iconTypeface = Typeface.createFromAsset(mainActivity.getAssets(), "font/fontawesome-webfont.ttf");
        this.layoutId = layoutId;
        prefs = new AppPreferences(mainActivity);
        config = new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
        // -1 is the default argument used when "pref_language" is unset.
        translator = new Translator(mainActivity, prefs.getInt("pref_language", -1));

    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        String priceSuffix = "";
        // Computed once per bind because both the suffix branches and the arrow visibility depend
        // on it.
        boolean isParent = hasChildren(items.get(position).getId());

        // price suffix only for leaf categories when prices are set per category
        if (config.getValue(AppSettings.PRICE_TYPE_KEY).equals(AppSettings.PRICE_TYPE_CATEGORY) && !config.getCategoryPrice(items.get(position).getId()).equals("")) {

            // Only leaf categories get a suffix. A price of "0" gives the translated free label,
            // as in " (<free> ) ", and any other non-empty price gives the formatted number and
            // translated currency in parentheses. A parent category keeps an empty suffix whatever
            // its price.
            if (config.getCategoryPrice(items.get(position).getId()).equals("0") && !isParent) {
                priceSuffix = " (" + String.format("%s", translator.translate(context.getResources().getString(R.string.act_send_tickets_str_txtfree))) + ") ";
            } else if (!config.getCategoryPrice(items.get(position).getId()).equals("") && !isParent) {
                priceSuffix = " (" + String.format("%s %s", Ticket.formatNumber(config.getCategoryPrice(items.get(position).getId())), translator.translate(config.getValue(AppSettings.CURRENCY))) + ") ";
            }
        }
        // The suffix is appended only when showPrice is true, a suffix was built and
        // SHOW_CATEGORY_PRICE reads as true through Boolean.valueOf, which gives false for null or
        // anything other than a case-insensitive "true".
        if (showPrice) {
            if (!priceSuffix.equals("") && Boolean.valueOf(config.getValue(AppSettings.SHOW_CATEGORY_PRICE))) {
                holder.nameText.setText(translator.translate(items.get(position).getName()) + priceSuffix);
            } else {
                holder.nameText.setText(translator.translate(items.get(position).getName()));
            }
        } else {
            holder.nameText.setText(translator.translate(items.get(position).getName()));

        }
        if (isParent) {
            holder.arrowText.setVisibility(View.VISIBLE);

        } else {
            holder.arrowText.setVisibility(View.GONE);
        }
        // Clearing the bitmap stops a recycled row from showing the previous category's picture
        // while the new load runs. Visibility is reset because an earlier bind may have hidden the
        // view.
        holder.image.setImageBitmap(null);
        holder.image.setVisibility(View.VISIBLE);
        try {
            Picasso.with(context)
                    .load(items.get(position).getImage())
                    .into(holder.image);
        } catch (Exception ex) {
            // Reached only when the Picasso call throws at once; the row then shows no image.
            holder.image.setVisibility(View.GONE);
        }


    }


    /**
     * Opens a new CategoryDb, selects the rows whose parent column equals the given id, closes it,
     * and reports whether any row came back. Each call opens and closes the database again.
     */
    public boolean hasChildren(int parent) {
        CategoryDb ctg = new CategoryDb(context);
        ctg.open();
        List<Category> items = ctg.select("parent = " + parent);
        ctg.close();
        if (items.size() > 0) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);


        ViewHolder holder = new ViewHolder(view);

        return holder;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Uses the adapter's static typefaces, context and prefs, so it depends on the constructor
     * having run first.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView arrowText;
        ImageView image;
        ViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.cell_cats_txt);
            nameText.setTypeface(textTypeface);
            arrowText = (TextView) view.findViewById(R.id.cell_cats_img);
            arrowText.setTypeface(iconTypeface);
            image = (ImageView) view.findViewById(R.id.cell_cats_imgcat);
            RtlHelper rtl = new RtlHelper(context);
            // The direction preference picks both the chevron glyph and the name's text direction:
            // RTL shows the left chevron, LTR the right one.
            rtl.setDirection(prefs.getInt("pref_direction", RtlHelper.defaultDirection));
            if (rtl.isRtl()) {
                //arrow
                arrowText.setText(context.getResources().getString(R.string.font_awesome_chevron_left));
                nameText.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                arrowText.setText(context.getResources().getString(R.string.font_awesome_chevron_right));
                nameText.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        }
    }
}
