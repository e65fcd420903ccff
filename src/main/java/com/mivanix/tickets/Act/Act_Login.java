package com.mivanix.tickets.Act;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.Custom.LoginDialog;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.R;
import com.mivanix.tickets.model.AppSettings2;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

/**
 * Logs the user in on the server with a user name and password, as LoginDialog does, stores the login in
 * "pref_info_login" and closes with RESULT_OK. The profile tab shows the login when it resumes.
 */
public class Act_Login extends AppCompatActivity {

    Context context;
    AppPreferences prefs;
    AppSettings2 settings;
    Translator translator;
    Typeface appTypeface, iconTypeface;
    TextView titleView, backTextView, backIconView;
    LinearLayout backLayout;
    View form;
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        prefs = new AppPreferences(context);
        settings = new AppSettings2(prefs.getString("pref_setting", ""));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#" + settings.getValue(AppSettings2.BAR_BG_COLOR)));
        }
        setContentView(R.layout.act_login);
        translator = new Translator(this, prefs.getInt("pref_language", -1));
        translator.translateView(getWindow().getDecorView().getRootView());
        initViews();
        setListeners();
        applyColors();
    }

    private void initViews() {
        appTypeface = AppPreferences.getTypeface(context);
        iconTypeface = Typeface.createFromAsset(getAssets(), "font/fontawesome-webfont.ttf");
        titleView = findViewById(R.id.bar_txt_title);
        backTextView = findViewById(R.id.bar_txt_back);
        backIconView = findViewById(R.id.bar_img_back);
        backLayout = findViewById(R.id.bar_rl_back);
        titleView.setTypeface(appTypeface);
        backTextView.setTypeface(appTypeface);
        backIconView.setTypeface(iconTypeface);
        if (new RtlHelper(this).isRtl())
            backIconView.setText(getResources().getString(R.string.font_awesome_back));
        else
            backIconView.setText(getResources().getString(R.string.font_awesome_back_ltr));

        form = findViewById(R.id.login_form);
        LoginDialog.initForm(context, form);
        loginButton = findViewById(R.id.login_btn_login);
        loginButton.setTypeface(appTypeface);
    }

    private void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialog.login(context, form, new LoginDialog.LoginListener() {
                    @Override
                    public void onError(String msg, CustomDialog dialog) {
                        dialog.dismiss();
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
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

    private void applyColors() {
        ((RelativeLayout) findViewById(R.id.bar)).setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings2.BAR_BG_COLOR)));
        ((RelativeLayout) findViewById(R.id.rl_main)).setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings2.MAIN_BG_COLOR)));
        backTextView.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings2.BAR_TEXT_COLOR)));
        backIconView.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings2.BAR_TEXT_COLOR)));
        titleView.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings2.BAR_TEXT_COLOR)));
        loginButton.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings2.BUTTON_BG_COLOR)));
        loginButton.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings2.BUTTON_TEXT_COLOR)));
    }
}
