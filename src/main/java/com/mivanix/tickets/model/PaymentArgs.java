package com.mivanix.tickets.model;

import org.json.JSONArray;

/**
 * Packs an order's payment arguments for Act_PayMarket's "ext_in" extra, as a JSON array in the caller's order: the
 * order id first, then the user id, a number and three pricing values of the form, and one more text.
 */
public class PaymentArgs {

    public static String build(int orderId, int userId, int number, String firstValue, String secondValue,
                               String thirdValue, String extra) {
        return new JSONArray().put(orderId).put(userId).put(number).put(firstValue).put(secondValue).put(thirdValue)
                .put(extra).toString();
    }

    /** The order id of packed arguments, or 0 when they can't be read. */
    public static int getOrderId(String args) {
        try {
            return new JSONArray(args).optInt(0);
        } catch (Exception e) {
            return 0;
        }
    }
}
