/*
 * Answers whether a named feature is on by looking for it in the "features" array of the stored
 * server settings; without an app context or readable settings, every feature counts as off.
 */
package com.mivanix.tickets.config;

import com.mivanix.tickets.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's optional features ("F-multi-lang", "F-register"), as the server's settings list them under "features".
 */
public class FeatureFlags {

    public static boolean isEnabled(String feature) {
        if (AppPreferences.getAppContext() == null) {
            return false;
        }
        try {
            // An empty or malformed "pref_setting", or a missing "app_setting" or "features",
            // throws here and ends in false.
            JSONArray features = new JSONObject(new AppPreferences(AppPreferences.getAppContext()).getString("pref_setting", ""))
                    .getJSONObject("app_setting").getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                if (features.getString(i).equals(feature)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
