package com.mivanix.tickets.Module_Register.model;

import android.content.Context;
import android.text.InputType;

import com.mivanix.tickets.R;

import org.json.JSONObject;

/**
 * The server's register form as stored in "pref_register_frm": how users log in ("login_type": 1 = in a dialog,
 * 2 = on the login screen) and which identifier signs them up ("mode": 1 = phone number, else email).
 */
public class RegisterForm {
    private final JSONObject json;

    public RegisterForm(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (Exception e) {
            parsed = new JSONObject();
        }
        this.json = parsed;
    }

    public int getLoginType() {
        return json.optInt("login_type", 1);
    }

    public int getMode() {
        return json.optInt("mode", 0);
    }

    public int getInputType() {
        return getMode() == 1 ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
    }

    public String getHint(Context context) {
        return json.optString("hint", context.getString(getMode() == 1 ? R.string.hint_phone : R.string.hint_email));
    }
}
