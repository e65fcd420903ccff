package com.mivanix.tickets.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed reads of the server's settings JSON, stored in pref "pref_setting" as {"app_setting":{...}}. Colours are six
 * hex digits without '#'. A missing or empty key gives the built-in default, so a colour is never empty.
 */
public class AppSettings {
    // Colours
    public static final String BAR_BG_COLOR = "clr_act_bg";
    public static final String BAR_TEXT_COLOR = "clr_act_text";
    public static final String MAIN_BG_COLOR = "clr_main_bg";
    public static final String TAB_BG_COLOR = "clr_tab_bg";
    public static final String TAB_TEXT_COLOR = "clr_tab_text";
    public static final String BUTTON_BG_COLOR = "clr_pbtn_bg";
    public static final String BUTTON_TEXT_COLOR = "clr_pbtn_text";
    public static final String VIP_TEXT_COLOR = "clr_vip_text";
    public static final String SOLD_TEXT_COLOR = "clr_sold_text";
    public static final String CELL_BG_COLOR = "clr_cell_bg";
    public static final String CLR_ITEM_BG = "clr_item_bg";
    public static final String CLR_ITEM_TEXT = "clr_item_text";
    public static final String FIELD_BG_COLOR = "clr_field_bg";
    public static final String FIELD_TEXT_COLOR = "clr_field_text";
    public static final String FIELD_ICON = "clr_field_icon";
    public static final String PRICE_TEXT_COLOR = "clr_price_text";
    public static final String ACCENT_KEY = "clr_accent";
    public static final String ACCENT_DEFAULT = "ce3b3c";
    // Flags ("true" or "false")
    public static final String ASK_STATE = "ask_state";
    public static final String ASK_CATEGORY = "ask_category";
    public static final String KEEP_CATEGORY = "keep_category";
    public static final String SHOW_STATE_FILTER = "show_state_filter";
    public static final String SHOW_CATEGORY_FILTER = "show_category_filter";
    // Texts and field keys
    public static final String IMAGE_URL = "str_imgsplash";
    public static final String SPLASH_DELAY = "str_delay_splash";
    public static final String STATE_FILTER_TITLE = "str_state_title";
    public static final String STATE_FILTER_KEY = "str_state_key";
    public static final String STR_RULE_CONTENT = "str_tools_content";
    public static final String STR_INFO_CONTENT = "str_about_content";
    public static final String CATEGORY_LAYOUT = "category_layout";
    public static final String DISPLAY_FIELD = "str_display_field";
    public static final String KEY_PHONE_FIELD = "str_tell_fields";
    public static final String KEY_MAP_FIELD = "str_map_field";
    public static final String KEY_DATE_FIELD = "str_date_field";
    public static final String EMAIL_KEY = "str_email_hint";
    public static final String SPECIAL_PRICE = "sticky_price";
    // Posting and pricing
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

    static final String DEFAULTS = "{\"sticky_price\":\"100\",\"clr_main_bg\":\"ffffff\",\"clr_act_bg\":\"ce3b3c\","
            + "\"clr_act_text\":\"ffffff\",\"clr_tab_bg\":\"f7f7f7\",\"clr_tab_text\":\"5d5c5b\",\"clr_pbtn_bg\":\"eaeaea\","
            + "\"clr_pbtn_text\":\"000000\",\"clr_vip_text\":\"ce3b3c\",\"clr_sold_text\":\"ce3b3c\",\"clr_cell_bg\":\"ffffff\","
            + "\"clr_item_bg\":\"ffffff\",\"clr_item_text\":\"333333\",\"clr_field_bg\":\"f7f7f7\",\"clr_field_text\":\"000000\","
            + "\"clr_field_icon\":\"5d5c5b\",\"clr_price_text\":\"000000\",\"clr_accent\":\"ce3b3c\"}";

    private JSONObject settings;
    private final JSONObject defaults;

    public AppSettings(String json) {
        JSONObject parsed = null;
        JSONObject builtIn = null;
        try {
            builtIn = new JSONObject(DEFAULTS);
            parsed = new JSONObject(json).optJSONObject("app_setting");
        } catch (Exception e) {
        }
        settings = parsed == null ? new JSONObject() : parsed;
        defaults = builtIn == null ? new JSONObject() : builtIn;
    }

    /** The value of key; when it is missing or empty, the built-in default ("" for keys without one). */
    public String getValue(String key) {
        String value = settings.optString(key, "");
        return value.equals("") ? defaults.optString(key, "") : value;
    }

    /** The value of key; when it is missing or empty, defValue. */
    public String getString(String key, String defValue) {
        String value = settings.optString(key, "");
        return value.equals("") ? defValue : value;
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = settings.optString(key, "");
        return value.equals("") ? defValue : value.equals("true") || value.equals("1");
    }

    public String getDefaultImage() {
        return settings.optString("str_default_image", "");
    }

    /** [{"metauser": key of an advertiser meta value, "name": its label}]. */
    public JSONArray getMetaUsers() {
        JSONArray users = settings.optJSONArray("meta_users");
        return users == null ? new JSONArray() : users;
    }

    /** The payment ways: [{"id": gateway id or store sku, "title": label, "type": "online" or "market"}]. */
    public JSONArray getPayments() {
        JSONArray payments = settings.optJSONArray("payments");
        return payments == null ? new JSONArray() : payments;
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

    public Rule getRule() {
        Rule rule = new Rule();
        rule.enabled = getBoolean("rule_enabled", false);
        rule.title = getString("rule_title", "");
        rule.url = getString("rule_url", "");
        return rule;
    }

    /** The rules entry of the ticket form: shown when enabled, with its label and the page it opens. */
    public static class Rule {
        public boolean enabled;
        public String title;
        public String url;
    }
}
