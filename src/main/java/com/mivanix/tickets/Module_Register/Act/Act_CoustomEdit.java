/*
 * Lets the user edit their display name and email. Both fields start from the stored login's user,
 * and the button posts the trimmed texts with the token. On result "1", the server's user object
 * is written into the stored login JSON and the screen closes.
 */
package com.mivanix.tickets.Module_Register.Act;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.mivanix.tickets.Act.Act_Base;
import com.mivanix.tickets.R;
import com.mivanix.tickets.api.ApiUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the logged-in user's display name and email on the server. The user the server answers with replaces the one
 * of the stored login.
 */
public class Act_CoustomEdit extends Act_Base {

    EditText nameEdit, emailEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.act_coustom_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.lay_pfile_edit));
        nameEdit = formField(R.id.form_edt_first, R.string.act_coustom_edit_hint_name, InputType.TYPE_CLASS_TEXT);
        emailEdit = formField(R.id.form_edt_second, R.string.hint_email,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // getUser returns an empty object when the login has no user, so both fields then start
        // empty through optString's default.
        JSONObject user = getLogin().getUser();
        nameEdit.setText(user.optString("display_name"));
        emailEdit.setText(user.optString("user_email"));
        formButton(R.string.act_coustom_edit_save, v -> request(ApiUrls.editProfileUrl(), ApiUrls.editProfileParams(
                getLogin().getToken(), nameEdit.getText().toString().trim(), emailEdit.getText().toString().trim())));
    }

    @Override
    protected void onResponse(String response) throws JSONException {
        JSONObject answer = new JSONObject(response);
        toast(answer.optString("msg"));
        if (answer.optString("result").equals("1")) {
            // The stored login is parsed again and only its "user" key is replaced, so the token
            // and other keys are kept. An unset pref gives "", which is not valid JSON and throws
            // JSONException, as does an answer without a "user" object.
            JSONObject login = new JSONObject(prefs.getString("pref_info_login", ""));
            login.put("user", answer.getJSONObject("user"));
            prefs.putString("pref_info_login", login.toString());
            finish();
        }
    }
}
