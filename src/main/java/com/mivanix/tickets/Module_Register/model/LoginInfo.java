/*
 * Wraps the parsed login JSON and reads the token, user and user id with defaults. Missing keys
 * give "", an empty user object or id 0 instead of exceptions.
 */
package com.mivanix.tickets.Module_Register.model;

import org.json.JSONObject;

/**
 * The server's login answer as stored in "pref_info_login": {"token":"..","user":{"ID":5,"user_login":"..",...}}.
 */
public class LoginInfo {
    private final JSONObject json;

    public LoginInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject getUser() {
        JSONObject user = json.optJSONObject("user");
        return user == null ? new JSONObject() : user;
    }

    public String getToken() {
        return json.optString("token", "");
    }

    public int getUserId() {
        return getUser().optInt("ID", 0);
    }
}
