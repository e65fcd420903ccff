package com.mivanix.tickets.model;

import org.json.JSONObject;

/**
 * Per-field styles from the settings JSON: {"app_setting":{"field_styles":{field key:{"icon":url,"type":"price",
 * "range":"1","min":..,"max":..,"symbol":..,"divider":..}}}}.
 */
public class FieldStyles {

    private static JSONObject style(String settingsJson, String key) {
        try {
            JSONObject style = new JSONObject(settingsJson).getJSONObject("app_setting").getJSONObject("field_styles").optJSONObject(key);
            return style == null ? new JSONObject() : style;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The field's icon URL, or "". */
    public static String getImageUrl(String settingsJson, String key) {
        return style(settingsJson, key).optString("icon", "");
    }

    /** The field's format ("price" for a number shown grouped by thousands), or "". */
    public static String getFieldType(String settingsJson, String key) {
        return style(settingsJson, key).optString("type", "");
    }

    /** True when the filter shows the field as a range bar. */
    public static boolean isRange(String settingsJson, String key) {
        return style(settingsJson, key).optString("range", "").equals("1");
    }

    public static long getRangeMin(String settingsJson, String key) {
        return style(settingsJson, key).optLong("min", 0);
    }

    public static long getRangeMax(String settingsJson, String key) {
        return style(settingsJson, key).optLong("max", 100);
    }

    public static String getRangeSymbol(String settingsJson, String key) {
        return style(settingsJson, key).optString("symbol", "");
    }

    /** The unit the bar counts in (values are shown and sent times it); never 0. */
    public static long getRangeDivider(String settingsJson, String key) {
        long divider = style(settingsJson, key).optLong("divider", 1);
        return divider == 0 ? 1 : divider;
    }
}
