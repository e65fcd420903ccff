package com.mivanix.tickets.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.mivanix.tickets.Module_Register.model.LoginInfo;

import org.json.JSONObject;

/**
 * The app's stored values (SharedPreferences "tickets") and its text typeface.
 */
public class AppPreferences {
    /** The font the app's texts and its HTML pages use, under assets/font. */
    public static final String FONT_NAME = "app_font";
    private static Typeface typeface;
    /** The application context of the last instance, for the few static readers of the settings. */
    static Context appContext;
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("tickets", Context.MODE_PRIVATE);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "font/" + FONT_NAME + ".ttf");
        }
        return typeface;
    }

    public static String getFontName(Context context) {
        return FONT_NAME;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** The logged-in user's id from the stored login, or 0 when logged out. */
    public int getUserId() {
        try {
            return new LoginInfo(new JSONObject(getString("pref_info_login", ""))).getUserId();
        } catch (Exception e) {
            return 0;
        }
    }
}
