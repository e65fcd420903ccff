/*
 * Stand-in for the maker's multi-language library (com.mr2app.multilan), which no registry serves. Written from
 * this app's calls only. One of the server's languages: {"name":..,"image":url,"words":{app text: translation}}.
 */
package com.mr2app.multilan.model;

import org.json.JSONObject;

public class Language {
    private final JSONObject json;

    public Language(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.optString("name");
    }

    public String getImage() {
        return json.optString("image");
    }

    /** The translation of an app text, or the text itself when the language has none. */
    public String getWord(String text) {
        JSONObject words = json.optJSONObject("words");
        return words == null ? text : words.optString(text, text);
    }
}
