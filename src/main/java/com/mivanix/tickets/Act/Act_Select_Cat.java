/*
 * Lets the user walk down a category tree stored in CategoryDb and pick a category with no
 * children. It starts at the rows whose parent is 0. A tap on a row that has children replaces the
 * shown list with those children, and parentId and the title follow the descent. goBack climbs one
 * level the same way, or leaves the screen at the top. A tap on a childless row opens
 * Act_Send_Tikets for it with request code 2, and when that screen returns RESULT_OK this one
 * passes RESULT_OK on and closes.
 */
package com.mivanix.tickets.Act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.mivanix.tickets.adapter.CategoryAdapter;
import com.mivanix.tickets.db.CategoryDb;
import com.mivanix.tickets.util.AppPreferences;
import com.mivanix.tickets.listener.RecyclerItemClickListener;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Category;
import com.mr2app.multilan.Translator;

import java.util.ArrayList;
import java.util.List;

public class Act_Select_Cat extends AppCompatActivity {

    Context context;
    Typeface appTypeface, iconTypeface;
    RecyclerView recyclerView;
    TextView backIconView, backTextView;
    TextView titleView;
    LinearLayout backLayout;

    AppPreferences prefs;
    Translator translator;
    AppSettings settings;
    CategoryAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Rows on screen. loadCategories swaps this for the query result, and later level changes edit
     * that list's contents rather than reassigning it.
     */
    List<Category> categories = new ArrayList<>();
    /**
     * Id of the category whose children are shown; 0 means the top level.
     */
    int parentId = 0;


    // ##################################################################################
    // Override Methods
    // ##################################################################################
    @Override
    public void onBackPressed() {
        // Back first climbs the category tree, and only leaves the screen at the top level.
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;

        prefs = new AppPreferences(context);
        // Settings JSON is read from preferences, with a built-in default when none is stored. Its
        // colors are hex without the leading '#', which the parseColor calls add.
        settings = new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_BG_COLOR)));
        }
        if (getIntent().hasExtra("ext_act"))
            getIntent().getExtras().getInt("ext_act");
        // The translator must exist before initViews, which translates the title.
        translator = new Translator(this, prefs.getInt("pref_language", 1));
        setContentView(R.layout.act_select_cat);
        // Order matters: initViews finds the RecyclerView that loadCategories attaches its adapter
        // to, and the bar views that applyColors and the final translation work on.
        initViews();
        loadCategories();
        setListeners();
        applyColors();
        translator.translateView(getWindow().getDecorView().getRootView());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is the ticket form opened for a leaf category. When that form reports
        // RESULT_OK, as the order and payment listeners set, this picker closes too and hands
        // RESULT_OK to its own caller.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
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
        backTextView.setTypeface(appTypeface);

        titleView.setText(translator.translate(getResources().getString(R.string.category)));

        backIconView.setTypeface(iconTypeface);
        backIconView.setText(getResources().getString(R.string.font_awesome_back));
        // The back glyph follows layout direction: RTL uses font_awesome_back, and LTR uses the
        // _ltr variant.
        if (new RtlHelper(this).isRtl())
            backIconView.setText(getResources().getString(R.string.font_awesome_back));
        else
            backIconView.setText(getResources().getString(R.string.font_awesome_back_ltr));
        backLayout = (LinearLayout) findViewById(R.id.bar_rl_back);

        recyclerView = findViewById(R.id.select_cat_lstview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // One vertical, top-down list of category rows.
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
                // Each tap queries the tapped row's children to choose between opening the form
                // and going one level down.
                CategoryDb categoryDb = new CategoryDb(context);
                categoryDb.open();
                List<Category> temps = categoryDb.select("parent = " +
                        categories.get(pos).getId());
                categoryDb.close();
                // Example: a tap on category 7 runs "parent = 7". No rows means 7 is a leaf, so
                // the form receives it as JSON and its id as the string "7".
                if (temps.size() == 0) {
                    // Leaf category: open the ticket form for it
                    startActivityForResult(new Intent(Act_Select_Cat.this, Act_Send_Tikets.class)
                            .putExtra("json_cat", Category.toJson(categories.get(pos)))
                            .putExtra("ext_idcat", String.valueOf(categories.get(pos).getId()))
                            , 2);
                } else {
                    // Going down: parentId becomes the tapped id so goBack knows where to climb
                    // from, and the title shows that category's name.
                    parentId = categories.get(pos).getId();
                    titleView.setText(categories.get(pos).getName());
                    // Contents are replaced inside the same list object passed to CategoryAdapter
                    // in loadCategories, then notifyDataSetChanged redraws the rows.
                    categories.removeAll(categories);
                    categories.addAll(temps);
                    adapter.notifyDataSetChanged();
                }
            }
        }));

        // The top bar's back area behaves like the system back key.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    // ##################################################################################
    // Business Methods
    // ##################################################################################
    private void loadCategories() {
        // Runs once from onCreate while parentId is 0, so it loads the top-level rows ("parent =
        // 0") and builds the adapter over that list.
        CategoryDb categoryDb = new CategoryDb(context);
        categoryDb.open();
        categories = categoryDb.select("parent = " + parentId);
        categoryDb.close();
        adapter = new CategoryAdapter(Act_Select_Cat.this, R.layout.cell_adp_cats, categories);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The bar and the status bar share BAR_BG_COLOR, and the three bar texts share BAR_TEXT_COLOR.
     */
    private void applyColors() {
        ((RelativeLayout) findViewById(R.id.bar)).setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_BG_COLOR)));
        ((RelativeLayout) findViewById(R.id.rl_main)).setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.MAIN_BG_COLOR)));
        backTextView.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_TEXT_COLOR)));
        backIconView.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_TEXT_COLOR)));
        titleView.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_TEXT_COLOR)));
    }

    // Goes up one category level, or leaves the screen when already at the top
    void goBack() {

        // At the top level the default back behaviour closes the screen without setting a result.
        if (parentId == 0) {
            super.onBackPressed();
        } else {
            CategoryDb categoryDb = new CategoryDb(context);
            try {
                categoryDb.open();
                // Example: with row 5 (parent 0), row 12 (parent 5) and parentId 12, this reads
                // row 12, then the children of 5, then row 5 for the title. That leaves parentId
                // at 5 and the title set to row 5's name.
                Category parentCat = categoryDb.select(
                        "id_cat = " + parentId).get(0);
                List<Category> temps = categoryDb.select("parent = " +
                        parentCat.getParentId());
                List<Category> upperCats = categoryDb.select("id_cat = ?", String.valueOf(parentCat.getParentId()));
                categoryDb.close();
                categories.removeAll(categories);
                categories.addAll(temps);
                adapter.notifyDataSetChanged();
                // Every sibling was selected by parentCat's parent value, so the first one's
                // parent id equals it.
                parentId = temps.get(0).getParentId();
                // When the grandparent is 0 there is no such row, so the title is first blanked
                // and then set to the translated top-level heading.
                titleView.setText(upperCats.isEmpty() ? "" : upperCats.get(0).getName());
                if (parentId == 0)
                    titleView.setText(translator.translate(getResources().getString(R.string.category)));
            } catch (Exception ex) {
                // Any failure is logged after the database is closed, and parentId keeps its
                // value; one example is no row matching parentId, which makes get(0) throw.
                categoryDb.close();
                ex.printStackTrace();
            }
        }
    }
}
