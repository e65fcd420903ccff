/*
 * Wraps the server's JSON of one ticket and reads each property from it only when asked, with
 * static helpers that turn dates, numbers and digits into display text. The constructor pulls out
 * the field values and advertiser meta so screens can use them directly, and Meta reads the price
 * and field values through the same objects. fromJsonList and toJsonArray convert whole lists,
 * putting back the very JSONObjects the tickets wrap.
 */
package com.mivanix.tickets.model;

import android.content.Context;
import android.text.TextUtils;

import com.mivanix.tickets.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A ticket (an ad) as the server sends it:
 * {"id":..,"title":..,"content":..,"date":"yyyy-MM-dd HH:mm:ss" (UTC),"category":name,"category_id":..,"author":..,
 * "image":url,"pictures":[url..],"price":..,"special":0|1,"sold":0|1,"status":..,"link":url,
 * "fields":{field key: value},"author_meta":[[meta key, value]..]}.
 */
public class Ticket {
    /** The key of the date field when the settings name none. */
    public static final String DEFAULT_DATE_KEY = "date";

    /**
     * Kept as given and not copied; every getter reads it, and toJson and toJsonArray write it
     * back out.
     */
    private final JSONObject json;
    /** The values of the category's form fields, by field key. */
    public JSONObject fields;
    /** The advertiser's meta values, as [meta key, value] pairs. */
    public JSONArray customFields;
    private final Meta meta = new Meta();

    public Ticket(JSONObject json) {
        this.json = json;
        JSONObject values = json.optJSONObject("fields");
        // When the ticket has "fields", this is the same object inside json, so changes to it show
        // in toJson(); an empty one made here is not added to json.
        fields = values == null ? new JSONObject() : values;
        JSONArray authorMeta = json.optJSONArray("author_meta");
        customFields = authorMeta == null ? new JSONArray() : authorMeta;
    }

    public int getId() {
        return json.optInt("id");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getContent() {
        return json.optString("content");
    }

    public String getDate() {
        return json.optString("date");
    }

    public String getCategoryName() {
        return json.optString("category");
    }

    public int getCategoryId() {
        return json.optInt("category_id");
    }

    public String getAuthorName() {
        return json.optString("author");
    }

    public String getImageUrl() {
        return json.optString("image");
    }

    /** 1 for a special (VIP) ticket. */
    public int getSpecial() {
        return json.optInt("special");
    }

    /** 1 for a sold ticket. */
    public int getSold() {
        return json.optInt("sold");
    }

    public Meta getInfo() {
        return meta;
    }

    public String getShareText() {
        return getTitle() + "\n" + json.optString("link");
    }

    /**
     * Each stored picture gets a null bitmap and an empty name, only its URL; a ticket without
     * "pictures" gives an empty list.
     */
    public List<PictureItem> getPictures() {
        List<PictureItem> pictures = new ArrayList<>();
        JSONArray urls = json.optJSONArray("pictures");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            pictures.add(new PictureItem(null, "", urls.optString(i)));
        }
        return pictures;
    }

    public String toJson() {
        return json.toString();
    }

    /** The price and the field values of a ticket row. */
    public class Meta {
        public String getPrice() {
            return json.optString("price");
        }

        /**
         * Reads the current fields object, so it follows a reassignment of the public field; a
         * missing key gives "".
         */
        public String getValue(String fieldKey) {
            return fields.optString(fieldKey, "");
        }
    }

    public static List<Ticket> fromJsonList(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<Ticket> tickets = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            tickets.add(new Ticket(array.getJSONObject(i)));
        }
        return tickets;
    }

    public static JSONArray toJsonArray(List<Ticket> tickets) throws JSONException {
        JSONArray array = new JSONArray();
        for (Ticket ticket : tickets) {
            // Adds the wrapped object itself, so the array and the tickets share their JSON.
            array.put(ticket.json);
        }
        return array;
    }

    /** The server's status text of the ticket (published, waiting for approval). */
    public static String getStatusText(Ticket ticket, Context context) {
        return ticket.json.optString("status");
    }

    /** How long ago the date was, as "3 day_ago"; "" for a date that can't be read. */
    public static String formatDate(String date, Context context) {
        long minutes;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Minutes since the date, read as UTC and compared with the device clock; a future
            // date gives a negative count and so falls into the "now" case.
            minutes = (System.currentTimeMillis() - format.parse(date).getTime()) / 60000;
        } catch (Exception e) {
            return "";
        }
        if (minutes < 1) {
            return context.getString(R.string.now_ago);
        } else if (minutes < 30) {
            return minutes + " " + context.getString(R.string.minute_ago);
        } else if (minutes < 60) {
            return context.getString(R.string.half_hour_ago);
        } else if (minutes < 60 * 24) {
            return minutes / 60 + " " + context.getString(R.string.hour_ago);
        } else if (minutes < 60 * 24 * 7) {
            // For example 2000 minutes is past the 1440 of a day but under the 10080 of a week, so
            // this gives 2000 / 1440 = 1.
            return minutes / (60 * 24) + " " + context.getString(R.string.day_ago);
        } else if (minutes < 60 * 24 * 30) {
            // Months and years below are counted as 30 and 365 days, and the whole-number division
            // drops the rest.
            return minutes / (60 * 24 * 7) + " " + context.getString(R.string.week_ago);
        } else if (minutes < 60 * 24 * 365) {
            return minutes / (60 * 24 * 30) + " " + context.getString(R.string.month_ago);
        }
        return minutes / (60 * 24 * 365) + " " + context.getString(R.string.year_ago);
    }

    /** Groups the digits of a number by thousands ("1200000" gives "1,200,000"); other text stays as it is. */
    public static String formatNumber(String number) {
        // Existing commas are dropped first, so already grouped text is grouped again the same
        // way; negative or decimal numbers fail the digit check and come back unchanged.
        String digits = number.trim().replace(",", "");
        if (digits.equals("") || !TextUtils.isDigitsOnly(digits)) {
            return number;
        }
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before each digit that starts a group of three counted from the right:
            // for "1234567" (length 7) that is at i = 1 and i = 4, giving "1,234,567".
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                grouped.append(',');
            }
            grouped.append(digits.charAt(i));
        }
        return grouped.toString();
    }

    /** The text with its digits in Persian script. */
    public static String toLocalDigits(String text) {
        StringBuilder local = new StringBuilder();
        for (char c : text.toCharArray()) {
            local.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + c - '0') : c);
        }
        return local.toString();
    }

    public static float dpToPx(Context context, float dp) {
        // Multiplies by the display's density factor, so 8 dp at a density of 2 gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
