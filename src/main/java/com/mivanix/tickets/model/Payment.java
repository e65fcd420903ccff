package com.mivanix.tickets.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A way to pay for a ticket, from the settings' "payments": {"id": gateway id or store product sku, "title": label,
 * "type": TYPE_ONLINE or TYPE_MARKET}.
 */
public class Payment {
    public static final String TYPE_ONLINE = "online";
    public static final String TYPE_MARKET = "market";

    private final String id;
    private final String title;
    private final String type;

    public Payment(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        type = json.optString("type");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public static List<Payment> parseList(JSONArray payments) {
        List<Payment> list = new ArrayList<>();
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.optJSONObject(i);
            if (payment != null) {
                list.add(new Payment(payment));
            }
        }
        return list;
    }
}
