package com.mivanix.tickets.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a category's form, as the server sends them: {"fields":[{"key":..,"title":..,"type": "text box",
 * "text area", "drop-down", "radio" or "checkbox","options":[..],"required":"1","filter":"1"}]}.
 */
public class FormField {
    private String key;
    private String title;
    private String type;
    private String options;
    private String required;
    private String filterFlag;
    /** "1" when the form marks the field as required. */
    public String showRequiredMark;
    /** The field's value where a screen keeps it with the definition (the map field's "lat,lng"). */
    public String value = "";

    public FormField(JSONObject json) {
        key = json.optString("key");
        title = json.optString("title");
        type = json.optString("type");
        JSONArray optionList = json.optJSONArray("options");
        options = optionList == null ? "[]" : optionList.toString();
        required = json.optString("required", "0");
        filterFlag = json.optString("filter", "0");
        showRequiredMark = required;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /** The options of a choice field, as a JSON array; FormField.parseOptions reads them. */
    public String getOptions() {
        return options;
    }

    /** "1" for a required field. */
    public String getRequired() {
        return required;
    }

    /** "1" for a field the ticket list can be filtered by. */
    public String getFilterFlag() {
        return filterFlag;
    }

    public static List<FormField> parseFields(String response) {
        List<FormField> fields = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(response).getJSONArray("fields");
            for (int i = 0; i < array.length(); i++) {
                fields.add(new FormField(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fields;
    }

    public static ArrayList<String> parseOptions(String options) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(options);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** A ticket's value of the field as text ("" when it has none); a checkbox's values are joined by ",". */
    public static String getFieldValue(JSONObject values, String key) {
        JSONArray checked = values.optJSONArray(key);
        if (checked == null) {
            return values.optString(key, "");
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < checked.length(); i++) {
            text.append(i > 0 ? "," : "").append(checked.optString(i));
        }
        return text.toString();
    }
}
