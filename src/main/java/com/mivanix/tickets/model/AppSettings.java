package com.mivanix.tickets.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The same settings JSON as AppSettings2, under the names the posting and pricing code reads: prices, pictures and
 * publishing.
 */
public class AppSettings extends AppSettings2 {
    public static final String CURRENCY = "str_currency";
    /** How posting is priced: PRICE_TYPE_CATEGORY, PRICE_TYPE_LIST or PRICE_TYPE_NONE. */
    public static final String PRICE_TYPE_KEY = "price_type";
    public static final String PRICE_TYPE_CATEGORY = "category";
    public static final String PRICE_TYPE_LIST = "list";
    public static final String PRICE_TYPE_NONE = "none";
    public static final String PRICE_ENABLED_KEY = "price_enabled";
    public static final String SHOW_CATEGORY_PRICE = "show_category_price";
    public static final String MAX_PICS_KEY = "max_pics";
    public static final String CONFIRM_PUBLISH = "confirm_publish";

    public AppSettings(String json) {
        super(json);
    }

    /** The posting price of a category in per-category pricing ("0" = free), or "" when it has none. */
    public String getCategoryPrice(int categoryId) {
        JSONObject prices = settings.optJSONObject("cat_prices");
        return prices == null ? "" : prices.optString(String.valueOf(categoryId), "");
    }

    /** The price plans of list pricing: [{"id":..,"title":..}]. */
    public String getPriceJson() {
        JSONArray prices = settings.optJSONArray("prices");
        return prices == null ? "[]" : prices.toString();
    }

    public boolean requireImages() {
        return getBoolean("require_images", false);
    }
}
