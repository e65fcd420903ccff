/*
 * Lets the logged-in user change their password. Two masked fields and a button sit on the layout
 * shared with the profile edit. The button posts the stored token with the old and new passwords,
 * and the server's msg is toasted.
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
 * Changes the logged-in user's password on the server and shows its answer. The form of Act_CoustomEdit is reused.
 */
public class Act_ChengePass extends Act_Base {

    EditText oldPassEdit, newPassEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.act_coustom_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.lay_pfile_changepass));
        int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        oldPassEdit = formField(R.id.form_edt_first, R.string.act_chenge_pass_hint_old, password);
        newPassEdit = formField(R.id.form_edt_second, R.string.act_chenge_pass_hint_new, password);
        // The token and both texts are read when the button is tapped. Unlike the profile form,
        // the passwords are not trimmed, so spaces are sent as typed.
        formButton(R.string.lay_pfile_changepass, v -> request(ApiUrls.changePassUrl(), ApiUrls.changePassParams(
                getLogin().getToken(), oldPassEdit.getText().toString(), newPassEdit.getText().toString())));
    }

    @Override
    protected void onResponse(String response) throws JSONException {
        JSONObject answer = new JSONObject(response);
        toast(answer.optString("msg"));
        // A missing result reads as "", so any answer other than "1" keeps the screen open for
        // another try.
        if (answer.optString("result").equals("1")) {
            finish();
        }
    }
}
