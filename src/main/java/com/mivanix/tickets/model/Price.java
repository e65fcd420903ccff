package com.mivanix.tickets.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A price plan of list pricing, from the settings' "prices": [{"id":..,"title":..}].
 */
public class Price {
    private final String id;
    private final String title;

    public Price(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The plans of AppSettings.getPriceJson(); an unreadable list gives none. */
    public static List<Price> parseList(String priceJson) {
        List<Price> prices = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(priceJson);
            for (int i = 0; i < array.length(); i++) {
                prices.add(new Price(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prices;
    }
}
