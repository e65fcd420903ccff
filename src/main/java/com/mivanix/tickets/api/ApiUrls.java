package com.mivanix.tickets.api;

import android.content.Context;
import android.net.Uri;

import com.mivanix.tickets.Module_Register.model.LoginInfo;
import com.mivanix.tickets.R;
import com.mivanix.tickets.util.AppPreferences;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's addresses and the parameters of its requests. The base address is pref "pref_server_url", by default the
 * string resource server_url.
 */
public class ApiUrls {

    /** The server's base address, ending in "/". */
    public static String getBaseUrl() {
        Context context = AppPreferences.getAppContext();
        if (context == null) {
            throw new IllegalStateException("No AppPreferences was made yet, so the server address can't be read");
        }
        String base = new AppPreferences(context).getString("pref_server_url", context.getString(R.string.server_url));
        return base.endsWith("/") ? base : base + "/";
    }

    /** The stored login's token, or "" when logged out. */
    static String storedToken() {
        try {
            return new LoginInfo(new JSONObject(new AppPreferences(AppPreferences.getAppContext()).getString("pref_info_login", ""))).getToken();
        } catch (Exception e) {
            return "";
        }
    }

    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return params;
    }

    public static String settingsUrl() {
        return getBaseUrl() + "api/settings";
    }

    public static String registerFormUrl() {
        return getBaseUrl() + "api/register_form";
    }

    public static String categoriesUrl() {
        return getBaseUrl() + "api/categories";
    }

    public static String statesUrl() {
        return getBaseUrl() + "api/states";
    }

    public static String languagesUrl() {
        return getBaseUrl() + "api/languages";
    }

    /** The ticket list: a JSON array of tickets. */
    public static String ticketsUrl() {
        return getBaseUrl() + "api/tickets";
    }

    /** One page of the list; filter holds the state key, "category" and field filters. */
    public static Map<String, String> ticketParams(int page, int pageSize, JSONObject filter) {
        return params("page", String.valueOf(page), "page_size", String.valueOf(pageSize), "filter", filter.toString());
    }

    /** One page of the list in a category ("" = all) whose title or content holds the search text. */
    public static Map<String, String> buildTicketParams(int page, int pageSize, String category, String search) {
        String filter = category.equals("") ? "{}" : "{\"category\":" + JSONObject.quote(category) + "}";
        return params("page", String.valueOf(page), "page_size", String.valueOf(pageSize), "filter", filter, "search", search);
    }

    /** One ticket by id: the ticket JSON. */
    public static String ticketUrl() {
        return getBaseUrl() + "api/ticket";
    }

    public static Map<String, String> ticketIdParams(int id) {
        return params("id", String.valueOf(id));
    }

    /** Creates a ticket for the logged-in user: {"result","msg","order_id","post_id","total"}. */
    public static String getSendUrl() {
        return getBaseUrl() + "api/send_ticket";
    }

    public static Map<String, String> buildTicketParams(String userId, String categoryId, String title, String content,
                                                        JSONObject formData, int specialValue, String catId, String isSpecial,
                                                        String priceType) {
        return params("user_id", userId, "token", storedToken(), "category", categoryId, "title", title, "content", content,
                "fields", formData.toString(), "special", String.valueOf(specialValue), "cat_id", catId,
                "is_special", isSpecial, "price_type", priceType);
    }

    /** Signs up (or finds) the user by email or phone and creates the ticket: as getSendUrl plus "user_exists" and "login". */
    public static String registerTicketUrl() {
        return getBaseUrl() + "api/register_ticket";
    }

    /** A category's form fields: {"fields":[..]}. */
    public static String getFieldsUrl(String catId) {
        return getBaseUrl() + "api/fields?cat=" + Uri.encode(catId);
    }

    /** Reports a ticket: {"msg"}. */
    public static String report() {
        return getBaseUrl() + "api/report";
    }

    public static Map<String, String> reportParams(String ticketId, String issue, String title) {
        return params("ticket_id", ticketId, "issue", issue, "title", title);
    }

    /** Edits the user's own ticket: {"error":"1","data":post id} on success, else {"error":"0","msg"}. */
    public static String getEditTicketUrl() {
        return getBaseUrl() + "api/edit_ticket";
    }

    public static Map<String, String> buildEditParams(String ticketId, String title, String content, JSONObject formValues) {
        return params("id", ticketId, "token", storedToken(), "title", title, "content", content, "fields", formValues.toString());
    }

    /** Adds a picture to a ticket: {"result","url"}. */
    public static String uploadPictureUrl() {
        return getBaseUrl() + "api/upload_picture";
    }

    /** Removes a picture from a ticket: {"result","msg"}. */
    public static String deletePictureUrl() {
        return getBaseUrl() + "api/delete_picture";
    }

    /** The online payment page of an order (an HTML page), with the query buildPayParams makes. */
    public static String getPayUrl(String params) {
        return getBaseUrl() + "pay?" + params;
    }

    public static String buildPayParams(String orderId, String gateway, String token) {
        return "order_id=" + Uri.encode(orderId) + "&gateway=" + Uri.encode(gateway) + "&token=" + Uri.encode(token);
    }

    /** {"result":"1","token","user":{..}} or {"result":"0","msg"}. */
    public static String loginUrl() {
        return getBaseUrl() + "api/login";
    }

    public static Map<String, String> loginParams(String username, String password) {
        return params("username", username, "password", password);
    }

    /** The user's own tickets, whatever their status: a JSON array of tickets. */
    public static String myTicketsUrl() {
        return getBaseUrl() + "api/my_tickets";
    }

    public static Map<String, String> userParams(String token) {
        return params("token", token);
    }

    /** {"result","msg"}. */
    public static String changePassUrl() {
        return getBaseUrl() + "api/change_password";
    }

    public static Map<String, String> changePassParams(String token, String oldPass, String newPass) {
        return params("token", token, "old_pass", oldPass, "new_pass", newPass);
    }

    /** {"result","msg","user":{..}}. */
    public static String editProfileUrl() {
        return getBaseUrl() + "api/edit_profile";
    }

    public static Map<String, String> editProfileParams(String token, String displayName, String email) {
        return params("token", token, "display_name", displayName, "email", email);
    }

    /** Blog posts: a JSON array of {"id","title","content","image","date"}. */
    public static String blogUrl() {
        return getBaseUrl() + "api/blog";
    }

    /** The posts of a blog category; "" gives all. */
    public static Map<String, String> blogParams(String blogCategoryId) {
        return params("blog_cat", blogCategoryId);
    }
}
