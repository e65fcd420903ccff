/*
 * Fills ticket rows for a RecyclerView from a list of Ticket objects, styled by an AppSettings
 * object parsed from the stored pref_setting JSON. The constructor sets the static font,
 * preferences and settings before any holder exists, and the inner holder reads them together with
 * the adapter's context to apply fonts, colors and text direction once per inflated row. Each bind
 * then writes the per-ticket texts, toggles the badges and starts an image load. If the image
 * fails, the load falls back to the default picture from settings, and if even that cannot start,
 * the image is hidden.
 */
package com.mivanix.tickets.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.mivanix.tickets.Custom.DrawableFactory;
import com.mivanix.tickets.R;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Ticket;
import com.mivanix.tickets.util.AppPreferences;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mr2app.multilan.Translator;

import java.util.List;

/**
 * Ticket rows show the title, a date and place line, special and sold badges, a price, and an
 * image that falls back to a default picture.
 */
public class TicketAdapter2 extends RecyclerView.Adapter<TicketAdapter2.TicketViewHolder> {


    /**
     * Held by reference; getItemCount and every bind read it by position.
     */
    private List<Ticket> tickets;
    /**
     * The statics are shared with every holder; the latest constructor call wins for all
     * instances. The context is the adapter's own, so no closed screen is kept.
     */
    static Typeface font;
    static AppPreferences prefs;
    /**
     * Used for inflation, string resources, Picasso and the RtlHelper built by each holder.
     */
    Context context;
    int layoutId;
    /**
     * Read by holders for colors and by binding for the display field, currency and default image.
     */
    static AppSettings settings;
    Translator translator;


    @Override
    public void onBindViewHolder(TicketAdapter2.TicketViewHolder holder, final int position) {

        // A recycled holder may still be hidden from an earlier failed image, so visibility is
        // restored before this row is filled.
        holder.image.setVisibility(View.VISIBLE);
        holder.titleText.setText(tickets.get(position).getTitle());
        // The value of the field that DISPLAY_FIELD names. A missing setting gives "" as the key.
        String displayValue = tickets.get(position).getInfo().getValue(settings.getString(AppSettings.DISPLAY_FIELD, ""));
        // Computed on every bind, even when a branch below shows no date.
        String ticketDateString = Ticket.formatDate(tickets.get(position).getDate(), context);
        holder.dateText.setText("");

        // Only special 1 shows the badge; any other value hides it.
        if (tickets.get(position).getSpecial() == 1) {
            holder.specialText.setVisibility(View.VISIBLE);

        } else {
            holder.specialText.setVisibility(View.GONE);
        }
        // Special 1 with a value shows "in X", and special 1 without one shows nothing. Special 0
        // with a value shows "date in X". Everything else, including other special values, shows
        // the date alone.
        if (!displayValue.equals("") && tickets.get(position).getSpecial() == 1) {

            holder.dateText.setText(String.format("%s %s", translator.translate(context.getResources().getString(R.string.in)), displayValue));
        } else if (displayValue.equals("") && tickets.get(position).getSpecial() == 1) {
            holder.dateText.setText("");
        } else if (!displayValue.equals("") && tickets.get(position).getSpecial() == 0) {
            holder.dateText.setText(String.format("%s %s %s", ticketDateString, translator.translate(context.getResources().getString(R.string.in)), displayValue));
        } else {
            holder.dateText.setText(String.format("%s", ticketDateString));
        }

        // Only sold 1 shows the sold label.
        if (tickets.get(position).getSold() == 1) {
            holder.soldText.setVisibility(View.VISIBLE);

        } else {
            holder.soldText.setVisibility(View.GONE);
        }

        // Trimming means " 0 " and "" both show the translated agreement text, while "00" is not
        // equal to "0" and goes on to the number branches.
        if (tickets.get(position).getInfo().getPrice().trim().equals("") || tickets.get(position).getInfo().getPrice().trim().equals("0")) {
            holder.priceText.setText(String.format("%s", translator.translate(context.getResources().getString(R.string.cell_adp_tickets_str_p_agree))));
        } else {
            // When this check on the trimmed price is false, the formatted price stands alone.
            // Otherwise the CURRENCY text follows it.
            if (!TextUtils.isDigitsOnly(tickets.get(position).getInfo().getPrice().trim())) {
                // For example "1,500" is not digits-only and shows only the formatted number,
                // while "1500" gets the currency text after it.
                holder.priceText.setText(String.format("%s", Ticket.formatNumber(tickets.get(position).getInfo().getPrice())));
            } else {
                holder.priceText.setText(String.format("%s %s", Ticket.formatNumber(tickets.get(position).getInfo().getPrice()), translator.translate(translator.translate(settings.getValue(AppSettings.CURRENCY)))));
            }
        }
        // Clearing first keeps a recycled row from showing the previous ticket's picture while the
        // new one loads.
        holder.image.setImageBitmap(null);
        holder.image.setVisibility(View.VISIBLE);
        String tempimage = tickets.get(position).getImageUrl();
        try {
            // Picasso loads asynchronously; onError runs later on a failed load, while the outer
            // catch handles exceptions thrown while the request is being started.
            Picasso.with(context).load(tempimage).into(holder.image, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    try {
                        // The catch only sees exceptions thrown while starting this second load,
                        // not a later failure of the default image itself.
                        Picasso.with(context).load(settings.getDefaultImage()).into(holder.image);
                    } catch (Exception e) {
                        holder.image.setVisibility(View.GONE);
                    }

                }
            });
        } catch (Exception ex) {
            try {
                // Same fallback as in onError, used when the first request could not even be
                // started.
                Picasso.with(context).load(settings.getDefaultImage()).into(holder.image);
            } catch (Exception e) {
                holder.image.setVisibility(View.GONE);
            }

        }


    }

    @Override
    public TicketAdapter2.TicketViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without attaching; the RecyclerView adds the view itself.
        final View itemView = LayoutInflater.from(context)
                .inflate(layoutId, viewGroup, false);
        TicketAdapter2.TicketViewHolder vh = new TicketAdapter2.TicketViewHolder(itemView);
        // Static texts in the new row go through the translator once per created holder, not on
        // every bind.
        translator.translate(itemView);
        return vh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    /**
     * An inner, non-static class so that it can read the adapter's context field as well as the
     * static font, prefs and settings.
     */
    public class TicketViewHolder extends RecyclerView.ViewHolder {

        TextView dateText;
        TextView specialText;
        TextView titleText;
        TextView priceText;
        TextView soldText;
        RelativeLayout rootLayout;
        ImageView image;

        TicketViewHolder(View itemView) {

            super(itemView);
            dateText = itemView.findViewById(R.id.cell_ticket_txt_date);
            // Color.parseColor needs the setting to be a hex color without the hash, such as
            // "ce3b3c" from the fallback JSON, becoming "#ce3b3c"; an unparseable value throws
            // IllegalArgumentException while the holder is being built.
            dateText.setTypeface(font);
            specialText = itemView.findViewById(R.id.cell_ticket_txt_vige);
            specialText.setTypeface(font);
            // The special badge uses one setting for both its border drawable and its text, so
            // they always match.
            specialText.setBackgroundDrawable(DrawableFactory.create(2, 1, Color.parseColor("#" + settings.getValue(AppSettings.VIP_TEXT_COLOR)), 0));
            specialText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.VIP_TEXT_COLOR)));
            priceText = itemView.findViewById(R.id.cell_ticket_txt_price);
            priceText.setTypeface(font);
            titleText = itemView.findViewById(R.id.cell_ticket_txt_tickets);
            titleText.setTypeface(font);
            soldText = itemView.findViewById(R.id.cell_ticket_txt_state);
            soldText.setTypeface(font);
            soldText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.SOLD_TEXT_COLOR)));
            rootLayout = itemView.findViewById(R.id.cell_ticket_rlmain);
            rootLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CELL_BG_COLOR)));
            // The outer and inner row layouts get the same cell background color.
            itemView.findViewById(R.id.cell_ticket_rl1).setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CELL_BG_COLOR)));
            image = itemView.findViewById(R.id.cell_ticket_img_ticket);


            // Direction is read from pref_direction, falling back to RtlHelper.defaultDirection,
            // once for each holder, so a changed preference only affects rows inflated after it.
            RtlHelper rtl = new RtlHelper(context);
            rtl.setDirection(prefs.getInt("pref_direction", RtlHelper.defaultDirection));
            // All five text views share one direction; the image and layouts are left as inflated.
            if (rtl.isRtl()) {
                dateText.setTextDirection(View.TEXT_DIRECTION_RTL);
                specialText.setTextDirection(View.TEXT_DIRECTION_RTL);
                priceText.setTextDirection(View.TEXT_DIRECTION_RTL);
                titleText.setTextDirection(View.TEXT_DIRECTION_RTL);
                soldText.setTextDirection(View.TEXT_DIRECTION_RTL);

            } else {
                dateText.setTextDirection(View.TEXT_DIRECTION_LTR);
                specialText.setTextDirection(View.TEXT_DIRECTION_LTR);
                priceText.setTextDirection(View.TEXT_DIRECTION_LTR);
                titleText.setTextDirection(View.TEXT_DIRECTION_LTR);
                soldText.setTextDirection(View.TEXT_DIRECTION_LTR);

            }

        }

    }

    /**
     * Order matters: prefs must exist before settings and the translator, which both read from it,
     * and all statics must be set before the first onCreateViewHolder.
     */
    public TicketAdapter2(Context context, int layoutId, List<Ticket> tickets) {
        this.tickets = tickets;
        this.context = context;
        this.font = AppPreferences.getTypeface(this.context);
        prefs = new AppPreferences(this.context);
        // This JSON is the fallback when pref_setting is absent.
        settings = new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
        // pref_language falls back to -1 when it is unset.
        this.translator = new Translator(this.context, prefs.getInt("pref_language", -1));
        this.layoutId = layoutId;

    }
}
