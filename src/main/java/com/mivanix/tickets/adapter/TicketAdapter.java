/*
 * Renders Ticket rows in a RecyclerView: title, special badge, a date-and-info line, a price or a
 * translated placeholder, a sold or status label, and an image with a fallback. Tapping a row
 * opens Act_MainAds with the ticket id. The constructor reads preferences into app settings and a
 * translator. The static settings, typeface and prefs are read by the inner ViewHolder to colour
 * and orient the row views once, when each holder is created. onCreateViewHolder also runs each
 * new row through the translator before its first bind, and every bind then reads the current
 * ticket at that position.
 */
package com.mivanix.tickets.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.mivanix.tickets.Act.Act_MainAds;
import com.mivanix.tickets.Custom.DrawableFactory;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.R;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Ticket;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.ViewHolder> {
    private List<Ticket> tickets;
    /**
     * Inflated for each row; it must contain every id ViewHolder looks up, because each found view
     * is styled at once.
     */
    int layoutId;

    /**
     * These fields are read by the ViewHolder, so the constructor must run before the first
     * holder is created. The last adapter constructed sets the statics for every holder; the
     * activity is the adapter's own, so no closed screen is kept.
     */
    FragmentActivity activity;
    static Typeface typeface;
    static AppPreferences prefs;
    /**
     * Built per adapter for the stored language and used for labels, the currency, and
     * translateView on new rows.
     */
    Translator translator;
    static AppSettings setting;

    public TicketAdapter(Context mainActivity, int layoutId, List<Ticket> tickets) {
        this.tickets = tickets;
        // The cast throws ClassCastException unless the context passed in is a FragmentActivity.
        activity = (FragmentActivity) mainActivity;
        typeface = AppPreferences.getTypeface(mainActivity);
        Typeface fontawesome = Typeface.createFromAsset(mainActivity.getAssets(), "font/fontawesome-webfont.ttf");
        prefs = new AppPreferences(activity);
        // The literal is only the fallback used when the "pref_setting" preference is absent.
        setting = new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
        // -1 is the default argument used when "pref_language" is unset.
        translator = new Translator(mainActivity, prefs.getInt("pref_language", -1));

        this.layoutId = layoutId;
        try {
            JSONObject objSet = new JSONObject(prefs.getString("pref_info_login", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The tag hands the row's Ticket to the click listener set at the end of this method.
        holder.rowLayout.setTag(tickets.get(position));
        // Reset on every bind so the status colour never carries over from a recycled row.
        holder.statusText.setTextColor(Color.WHITE);
        holder.ticketsText.setText(tickets.get(position).getTitle());
        // The info field shown is the one named by the DISPLAY_FIELD setting. An empty result
        // counts as "no value" in the branches below.
        String displayValue = tickets.get(position).getInfo().getValue(setting.getString(AppSettings.DISPLAY_FIELD, ""));
        // Computed before the branches below even though the special-ticket cases do not use it.
        String ticketDateString = Ticket.formatDate(tickets.get(position).getDate(), activity);
        // Cleared first; the branches below set it again in every case.
        holder.dateText.setText("");
        // Only a special value of exactly 1 shows the badge; any other value hides it.
        if (tickets.get(position).getSpecial() == 1) {
            holder.specialText.setVisibility(View.VISIBLE);

        } else {
            holder.specialText.setVisibility(View.GONE);

        }
        // special 1 with a value gives "<in> value". special 1 without a value gives "". special 0
        // with a value gives "date <in> value". Any other case, including other special values,
        // shows only the date.
        if (!displayValue.equals("") && tickets.get(position).getSpecial() == 1)
            holder.dateText.setText(String.format("%s %s", translator.translate(activity.getResources().getString(R.string.in)), displayValue));
        else if (displayValue.equals("") && tickets.get(position).getSpecial() == 1)
            holder.dateText.setText("");
        else if (!displayValue.equals("") && tickets.get(position).getSpecial() == 0)
            holder.dateText.setText(String.format("%s %s %s", ticketDateString, translator.translate(activity.getResources().getString(R.string.in)), displayValue));
        else holder.dateText.setText(String.format("%s", ticketDateString));
        // A sold flag of 1 shows the sold label in place of the status label, so after a bind only
        // one of them is visible.
        if (tickets.get(position).getSold() == 1) {
            holder.soldText.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.GONE);
        } else {
            holder.soldText.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);

        }


        // The trimmed price is tested, but formatNumber gets the untrimmed one. Example: "2500" is
        // non-empty, not "0" and digits only, so it shows the formatted number and the translated
        // currency. A value with any non-digit character shows the formatted value with no
        // currency. "", "  " or "0" show the translated cell_adp_tickets_str_p_agree string.
        if (!tickets.get(position).getInfo().getPrice().trim().equals("") && !tickets.get(position).getInfo().getPrice().trim().equals("0")) {
            if (!TextUtils.isDigitsOnly(tickets.get(position).getInfo().getPrice().trim())) {
                holder.priceText.setText(String.format("%s", Ticket.formatNumber(tickets.get(position).getInfo().getPrice())));
            } else {
                holder.priceText.setText(String.format("%s %s", Ticket.formatNumber(tickets.get(position).getInfo().getPrice()), translator.translate(setting.getValue(AppSettings.CURRENCY))));
            }
        }
        else{
            holder.priceText.setText(String.format("%s", translator.translate(activity.getResources().getString(R.string.cell_adp_tickets_str_p_agree))));
        }

        // The status text is set even on sold rows, where the view is hidden.
        holder.statusText.setText(Ticket.getStatusText(tickets.get(position), activity));
        // The bitmap is cleared and the view shown again because a recycled row may still hold
        // another ticket's image or have been hidden by an earlier failed fallback.
        holder.ticketImage.setImageBitmap(null);
        holder.ticketImage.setVisibility(View.VISIBLE);
        String imgUrl = tickets.get(position).getImageUrl();
        try {
            // A failure reported through the callback's onError() and an exception thrown here both fall
            // back to setting.getDefaultImage(). The view is hidden only if that also throws.
            Picasso.with(activity)
                    .load(imgUrl)
                    .into(holder.ticketImage, new Callback() {
                        @Override
                        public void onError() {
                            // fall back to the default image
                            try {
                                Picasso.with(activity)
                                        .load(setting.getDefaultImage())
                                        .into(holder.ticketImage);
                            } catch (Exception ex) {
                                // Reached only when starting the fallback load itself throws.
                                holder.ticketImage.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
        } catch (Exception ex) {
            try {
                Picasso.with(activity)
                        .load(setting.getDefaultImage())
                        .into(holder.ticketImage);
            } catch (Exception ex2) {
                // With both loads failing to start, the row is laid out without an image.
                holder.ticketImage.setVisibility(View.GONE);
            }
        }

        // A new listener is set on every bind. It reads the ticket from the view's tag, not the
        // bound position, which can go stale once rows move.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ticket obj = (Ticket) v.getTag();
                // Only the ticket id goes into the intent, under Act_MainAds.EXTRA_ID.
                activity.startActivity(new Intent(activity, Act_MainAds.class).putExtra(Act_MainAds.EXTRA_ID, obj.getId()));
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(layoutId, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Runs once per inflated row, not on each bind.
        translator.translateView(view);

        return holder;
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
     * A non-static inner class, so each holder also refers to its adapter. Colours, typefaces and
     * directions are applied here once, when the holder is created, and are not refreshed on later
     * binds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView ticketsText, specialText, dateText, priceText, statusText, soldText;
        ImageView ticketImage;
        RelativeLayout rowLayout;


        ViewHolder(View convertView) {
            super(convertView);
            dateText = (TextView) convertView.findViewById(R.id.cell_ticket_txt_date);
            dateText.setTypeface(typeface);
            specialText = (TextView) convertView.findViewById(R.id.cell_ticket_txt_vige);
            specialText.setTypeface(typeface);
            // DrawableFactory builds the badge background from the VIP colour, and the same colour
            // is used for the badge text.
            specialText.setBackgroundDrawable(
                    DrawableFactory.create(2
                            , 1
                            , Color.parseColor("#" + setting.getValue(AppSettings.VIP_TEXT_COLOR))
                            , 0));
            specialText.setTextColor(Color.parseColor("#" + setting.getValue(AppSettings.VIP_TEXT_COLOR)));
            ticketsText = (TextView) convertView.findViewById(R.id.cell_ticket_txt_tickets);
            ticketsText.setTypeface(typeface);
            statusText = (TextView) convertView.findViewById(R.id.cell_ticket_txt_status);
            statusText.setTypeface(typeface);
            priceText = (TextView) convertView.findViewById(R.id.cell_ticket_txt_price);
            priceText.setTypeface(typeface);
            soldText = (TextView) convertView.findViewById(R.id.cell_ticket_txt_sold);
            soldText.setTypeface(typeface);
            // Each colour setting is hex without '#'. A value that parseColor cannot read throws
            // while the holder is being built.
            soldText.setTextColor(Color.parseColor("#" + setting.getValue(AppSettings.SOLD_TEXT_COLOR)));
            rowLayout = (RelativeLayout) convertView.findViewById(R.id.cell_ticket_rlmain);
            // The row background comes from CELL_BG_COLOR and stays the same for sold and special
            // tickets.
            rowLayout.setBackgroundColor(Color.parseColor("#" + setting.getValue(AppSettings.CELL_BG_COLOR)));
            ticketImage = (ImageView) convertView.findViewById(R.id.cell_ticket_img_ticket);
            RtlHelper rtl = new RtlHelper(activity);
            rtl.setDirection(prefs.getInt("pref_direction", RtlHelper.defaultDirection));
            // soldText keeps the text direction from its layout; only the other five labels are
            // switched.
            if (rtl.isRtl()) {
                dateText.setTextDirection(View.TEXT_DIRECTION_RTL);
                specialText.setTextDirection(View.TEXT_DIRECTION_RTL);
                priceText.setTextDirection(View.TEXT_DIRECTION_RTL);
                ticketsText.setTextDirection(View.TEXT_DIRECTION_RTL);
                statusText.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                dateText.setTextDirection(View.TEXT_DIRECTION_LTR);
                specialText.setTextDirection(View.TEXT_DIRECTION_LTR);
                priceText.setTextDirection(View.TEXT_DIRECTION_LTR);
                ticketsText.setTextDirection(View.TEXT_DIRECTION_LTR);
                statusText.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        }
    }
}
