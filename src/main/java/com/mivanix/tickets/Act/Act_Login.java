package com.mivanix.tickets.Act;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.Custom.LoginDialog;
import com.mivanix.tickets.R;
import com.mivanix.tickets.model.AppSettings;

/**
 * Logs the user in on the server with a user name and password, as LoginDialog does, stores the login in
 * "pref_info_login" and closes with RESULT_OK. The profile tab shows the login when it resumes.
 */
public class Act_Login extends Act_Base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View form = findViewById(R.id.login_form);
        LoginDialog.initForm(context, form);
        Button loginButton = findViewById(R.id.login_btn_login);
        loginButton.setTypeface(appTypeface);
        loginButton.setBackgroundColor(color(AppSettings.BUTTON_BG_COLOR));
        loginButton.setTextColor(color(AppSettings.BUTTON_TEXT_COLOR));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialog.login(context, form, new LoginDialog.LoginListener() {
                    @Override
                    public void onError(String msg, CustomDialog dialog) {
                        dialog.dismiss();
                        toast(msg);
                    }

                    @Override
                    public void onSuccess(String uid, CustomDialog dialog) {
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_login;
    }
}
