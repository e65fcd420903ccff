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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.Module_Register.model.LoginInfo;
import com.mivanix.tickets.R;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.listener.RecyclerItemClickListener;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * What the list, content and form screens share, done as Act_Select_Cat and Act_Select_State do it: portrait, the
 * status bar, bar and page in the settings' colours, the app's fonts, the back arrow of the text direction, the
 * translated texts, and the list of act_select_cat (when the layout has one) whose rows answer a tap. A server request
 * made with request() shows the loading dialog and hands its answer to onResponse.
 */
public abstract class Act_Base extends AppCompatActivity {

    protected Context context;
    protected AppPreferences prefs;
    protected AppSettings settings;
    protected Translator translator;
    protected Typeface appTypeface;
    protected TextView titleView;
    protected RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        prefs = new AppPreferences(context);
        settings = new AppSettings(prefs.getString("pref_setting", ""));
        translator = new Translator(this, prefs.getInt("pref_language", 1));
        appTypeface = AppPreferences.getTypeface(context);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color(AppSettings.BAR_BG_COLOR));
        }
        setContentView(getLayoutId());

        titleView = findViewById(R.id.bar_txt_title);
        TextView backTextView = findViewById(R.id.bar_txt_back);
        TextView backIconView = findViewById(R.id.bar_img_back);
        titleView.setTypeface(appTypeface);
        backTextView.setTypeface(appTypeface);
        backIconView.setTypeface(Typeface.createFromAsset(getAssets(), "font/fontawesome-webfont.ttf"));
        backIconView.setText(getString(new RtlHelper(this).isRtl() ? R.string.font_awesome_back : R.string.font_awesome_back_ltr));
        findViewById(R.id.bar_rl_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.bar).setBackgroundColor(color(AppSettings.BAR_BG_COLOR));
        findViewById(R.id.rl_main).setBackgroundColor(color(AppSettings.MAIN_BG_COLOR));
        titleView.setTextColor(color(AppSettings.BAR_TEXT_COLOR));
        backTextView.setTextColor(color(AppSettings.BAR_TEXT_COLOR));
        backIconView.setTextColor(color(AppSettings.BAR_TEXT_COLOR));

        recyclerView = findViewById(R.id.select_cat_lstview);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, (view, position) -> onItemClick(position)));
        }
        translator.translateView(getWindow().getDecorView().getRootView());
    }

    /** The screen's layout: the bar of act_select_cat (bar, bar_rl_back, bar_img_back, bar_txt_back, bar_txt_title) in rl_main. */
    protected int getLayoutId() {
        return R.layout.act_select_cat;
    }

    /** A tap on the row at position of the list. */
    protected void onItemClick(int position) {
    }

    /** The answer of request(); a JSONException in it tells the user the server's answer was not valid. */
    protected void onResponse(String response) throws JSONException {
    }

    protected void setTitleText(String title) {
        titleView.setText(translator.translate(title));
    }

    protected int color(String key) {
        return Color.parseColor("#" + settings.getValue(key));
    }

    /** The translated text of a string resource. */
    protected String text(int id) {
        return translator.translate(getString(id));
    }

    protected void toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** The stored login; with no one logged in, one with no token and no user. */
    protected LoginInfo getLogin() {
        try {
            return new LoginInfo(new JSONObject(prefs.getString("pref_info_login", "")));
        } catch (JSONException e) {
            return new LoginInfo(new JSONObject());
        }
    }

    /** A field of a form layout, in the app's font, with its translated hint. */
    protected EditText formField(int id, int hintId, int inputType) {
        EditText field = findViewById(id);
        // Set after the input type, which gives a password field the monospace face.
        field.setInputType(inputType);
        field.setTypeface(appTypeface);
        field.setHint(text(hintId));
        return field;
    }

    /** The button of a form layout, in the settings' button colours. */
    protected void formButton(int textId, View.OnClickListener listener) {
        Button button = findViewById(R.id.form_btn_ok);
        button.setTypeface(appTypeface);
        button.setText(text(textId));
        button.setTextColor(color(AppSettings.BUTTON_TEXT_COLOR));
        button.setBackgroundColor(color(AppSettings.BUTTON_BG_COLOR));
        button.setOnClickListener(listener);
    }

    /** Posts params to url with the loading dialog showing; the answer goes to onResponse. */
    protected void request(String url, Map<String, String> params) {
        ApiRequest request = new ApiRequest(context, url, params, true);
        request.callback = new ApiRequest.ServerResponseCallback() {
            @Override
            public void onSuccess(String response, int code) {
            }

            @Override
            public void onSuccess(String response, int code, CustomDialog dialog) {
                dialog.dismiss();
                try {
                    onResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    toast(text(R.string.internet_error) + "\n" + text(R.string.ErrorServer));
                }
            }

            @Override
            public void onError(Exception e, int code) {
            }

            @Override
            public void onError(Exception e, int code, CustomDialog dialog) {
                dialog.dismiss();
                toast(text(R.string.internet_error) + "\n" + text(R.string.offline_mode));
            }
        };
        request.execute();
    }
}
