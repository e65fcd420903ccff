/*
 * Shows the states from StateRepository in a list and returns the tapped one to the caller. The
 * whole list is loaded once. A tap sets RESULT_OK with a "state" extra, which holds the state's
 * name, or an empty string for the first row, and then closes the screen. The screen reuses the
 * category picker's layout, top bar and color settings. Its title joins a translated prompt with
 * the configured state filter title.
 */
package com.mivanix.tickets.Act;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.StateAdapter;
import com.mivanix.tickets.util.AppPreferences;
import com.mivanix.tickets.listener.RecyclerItemClickListener;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.state.StateRepository;
import com.mr2app.multilan.Translator;

import java.util.ArrayList;
import java.util.List;

public class Act_Select_State extends AppCompatActivity {

    Context context;
    Typeface appTypeface, iconTypeface;
    RecyclerView recyclerView;
    TextView backIconView, backTextView;
    TextView titleView;
    LinearLayout backLayout;

    AppPreferences prefs;
    Translator translator;
    AppSettings settings;
    StateAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Filled by loadStates; the click callback reads names from it by row position.
     */
    List<com.mivanix.tickets.state.State> states = new ArrayList<>();


    // ##################################################################################
    // Override Methods
    // ##################################################################################
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;

        prefs = new AppPreferences(context);
        // Settings come from the stored JSON, or from the built-in default when "pref_setting" is
        // absent. Their colors are hex without '#'.
        settings = new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
        // Status bar coloring needs API 21, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_BG_COLOR)));
        }
        // This is the category picker's layout, so view ids such as select_cat_lstview and
        // bar_txt_title are shared with it.
        setContentView(R.layout.act_select_cat);
        translator = new Translator(this, prefs.getInt("pref_language", 1));
        // The window is translated right after inflation, before initViews sets any text. Text set
        // later, such as the title, is therefore passed through translate on its own.
        translator.translateView(getWindow().getDecorView().getRootView());
        // initViews must run before loadStates and applyColors, which use the RecyclerView and bar
        // views it finds.
        initViews();
        loadStates();
        setListeners();
        applyColors();
    }

    // ##################################################################################
    // Initial Methods
    // ##################################################################################
    private void initViews() {
        appTypeface = AppPreferences.getTypeface(context);
        iconTypeface = Typeface.createFromAsset(getAssets(), "font/fontawesome-webfont.ttf");

        //Init Top Bar.
        titleView = (TextView) findViewById(R.id.bar_txt_title);
        backTextView = (TextView) findViewById(R.id.bar_txt_back);
        backIconView = (TextView) findViewById(R.id.bar_img_back);

        titleView.setTypeface(appTypeface);
        // The title reads "<select text> <state title>". Without STATE_FILTER_TITLE the second part is
        // empty, leaving a trailing space.
        titleView.setText(
                String.format("%s %s",
                        translator.translate(context.getResources().getString(R.string.frg_pfile_select)),
                        translator.translate(settings.getString(AppSettings.STATE_FILTER_TITLE, ""))));
        backTextView.setTypeface(appTypeface);
        backIconView.setTypeface(iconTypeface);
        backIconView.setText(getResources().getString(R.string.font_awesome_back));
        // RTL layouts get font_awesome_back, and LTR layouts get font_awesome_back_ltr.
        if (new RtlHelper(this).isRtl())
            backIconView.setText(getResources().getString(R.string.font_awesome_back));
        else
            backIconView.setText(getResources().getString(R.string.font_awesome_back_ltr));
        backLayout = (LinearLayout) findViewById(R.id.bar_rl_back);

        // Same list setup as the category picker: fixed size, 20 cached row views and a vertical
        // LinearLayoutManager.
        recyclerView = findViewById(R.id.select_cat_lstview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

    }

    // ##################################################################################
    // Listener Methods
    // ##################################################################################
    private void setListeners() {

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View v, int pos) {
                // The first row returns an empty state
                if (pos == 0) {
                    // The result is put on the intent that started this screen, so any extras the
                    // caller sent come back with it.
                    setResult(RESULT_OK, getIntent().putExtra("state", ""));
                } else {
                    // Other rows return the name at the same position; for example, row 3 returns
                    // states.get(3).getName().
                    setResult(RESULT_OK, getIntent().putExtra("state", states.get(pos).getName()));
                }
                finish();
            }
        }));

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This class does not override back, so the bar's back area finishes with the
                // default canceled result and no "state" extra.
                onBackPressed();
            }
        });
    }

    // ##################################################################################
    // Business Methods
    // ##################################################################################
    private void loadStates() {
        StateRepository stateRepository = new StateRepository(context);
        stateRepository.open();
        // An empty selection string is passed, and the list is read once and never reloaded.
        states = stateRepository.select("");
        stateRepository.close();
        // The adapter reuses the category cell layout.
        adapter = new StateAdapter(context, R.layout.cell_adp_cats, states);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The bar and status bar share BAR_BG_COLOR, the back text, back icon and title share
     * BAR_TEXT_COLOR, and the list background uses MAIN_BG_COLOR.
     */
    private void applyColors() {
        ((RelativeLayout) findViewById(R.id.bar)).setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_BG_COLOR)));
        backTextView.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_TEXT_COLOR)));
        backIconView.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_TEXT_COLOR)));
        titleView.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_TEXT_COLOR)));
        ((RelativeLayout) findViewById(R.id.rl_main)).setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.MAIN_BG_COLOR)));
    }

}
