/*
 * Runs the app's main screen: a bottom bar of tab buttons drives a ViewPager of ticket, category,
 * find and profile fragments, and the screen is colored from stored app settings. On launch it may
 * first open a state picker or a category picker. Those pickers report back through
 * onActivityResult, which saves the choice and restarts this screen. The chosen filters live in
 * AppPreferences under pref_filter_selected and pref_category_selected. Two listener objects let
 * the fragments refresh the ticket list and report category moves, and Back climbs the category
 * tree, returns to the tickets tab, or exits on a second press within two seconds.
 */
package com.mivanix.tickets.Act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import com.mivanix.tickets.Custom.MyService;
import com.mivanix.tickets.R;
import com.mivanix.tickets.db.CategoryDb;
import com.mivanix.tickets.database.DbHelper;
import com.mivanix.tickets.fragment.CategoryFragment;
import com.mivanix.tickets.fragment.FindFragment;
import com.mivanix.tickets.fragment.ProfileFragment;
import com.mivanix.tickets.fragment.TicketsFragment;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Category;
import com.mivanix.tickets.state.State;
import com.mivanix.tickets.state.StateRepository;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import java.util.List;

public class Act_Main extends AppCompatActivity {
    AppSettings appSettings;
    AppPreferences preferences;
    LinearLayout ticketsButton;
    LinearLayout catButton;
    LinearLayout findButton;
    LinearLayout profileButton;
    LinearLayout addButton;
    TextView profileText;
    TextView profileIcon;
    TextView ticketsText;
    TextView ticketsIcon;
    TextView findText;
    TextView findIcon;
    TextView catText;
    TextView catIcon;

    TextView addText;
    TextView addIcon;

    TextView titleText;
    RelativeLayout contentLayout;
    Context context;
    Typeface textTypeface;
    Typeface iconFont;
    Translator localizer;
    TicketsFragment ticketsFragment;
    /**
     * Shared by the tickets fragment and the profile fragment, so a filter change made on the
     * profile page can relabel the tickets button and reload the list.
     */
    RefreshListener filterListener;
    CategoryFragment categoryFragment;
    /**
     * Handed to the category fragment, which reports the category the user opened so navigateUp
     * knows where it is in the tree.
     */
    CategorySelectListener categoryListener;
    ViewPager viewPager;

    /**
     * Holds 1 to 4 for the tickets, category, find and profile buttons. Being static, it survives
     * the restart done by startActivity(getIntent()) in the same process, so the relaunched screen
     * reopens the last tab.
     */
    public static int currentTab=1;
    /**
     * Zero means the category page is at the root of the tree; any other value is the id of the
     * category currently shown.
     */
    public int selectedCategoryId=0;
    /**
     * Holds the time until which a second Back press exits, not the time of the last press; zero
     * lets the first press only warn.
     */
    public long lastBackPressTime = 0;


    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both picker paths below return before setContentView, so the views and the pager may
        // stay unset until the picker's result restarts the screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Service Started
        startService(new Intent(this, MyService.class));
        context = this;
        preferences = new AppPreferences(context);
        // The JSON literal is the fallback used when no settings were ever saved, so every color
        // lookup below still finds a hex value to parse.
        appSettings = new AppSettings(preferences.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
        localizer = new Translator(context, preferences.getInt("pref_language", -1));
        // setStatusBarColor only exists from API 21, and it only takes effect when the window is
        // flagged to draw the system bar backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_BG_COLOR)));
        }
        // States
        String state = preferences.getString("pref_filter_selected", "-1");
        // "-1" means no state was ever chosen. If asking is on but the repository has no states,
        // the value stays "-1", which the label code also reads as all states.
        if (state.equals("-1") && appSettings.getBoolean(AppSettings.ASK_STATE, false)) {
            StateRepository stateRepository = new StateRepository(context);
            stateRepository.open();
            List<State> states = stateRepository.select("");
            stateRepository.close();
            if (states.size() > 0) {
                Intent spinner = new Intent(context, Act_Select_State.class);
                startActivityForResult(spinner, 6);
                return;
            }
        } else if (state.equals("-1")) {
            // An empty string is stored as "all states", so later launches skip this branch.
            preferences.putString("pref_filter_selected", "");

        }
        // Categories
        String category = preferences.getString("pref_category_selected", "-2");
        // "-2" means no category was ever stored. When asking is off it becomes "-1", and an
        // existing choice is also reset to "-1" on each launch unless KEEP_CATEGORY is set.
        if (category.equals("-2") && appSettings.getBoolean(AppSettings.ASK_CATEGORY, false)) {
            Intent spinner = new Intent(context, Act_Filter_Cat.class);
            startActivityForResult(spinner, 8);
            return;
        } else if (category.equals("-2")) {
            preferences.putString("pref_category_selected", "-1");
        } else if (!appSettings.getBoolean(AppSettings.KEEP_CATEGORY, false)) {
            preferences.putString("pref_category_selected", "-1");
        }

        setContentView(R.layout.act_main);
        // Translation runs after setContentView, because the layout's views must exist before
        // their texts can be replaced.
        localizer.translateViews(getWindow().getDecorView().getRootView());

        // initViews must come first: setClickListeners and applyColors use the view fields it
        // fills.
        initViews();
        setClickListeners();
        applyColors();

        filterListener = new RefreshListener() {
            @Override
            public void onRefresh() {
                ticketsFragment.refresh();

            }

            @Override
            public void onFilterChanged() {
                // This mirrors the label logic in initViews: an empty filter, or "-1" when none was
                // chosen yet, means "all states", and any other value is shown translated.
                String filteredState = preferences.getString("pref_filter_selected", "-1");
                String emptyStateText;
                if (!filteredState.equals("") && !filteredState.equals("-1")) {
                    emptyStateText = filteredState;
                } else {
                    emptyStateText = context.getResources().getString(R.string.all_state);
                }
                ticketsText.setText(localizer.translate(emptyStateText));
                ticketsFragment.refresh();
            }
        };
        // MainPagerAdapter.getItem reads ticketsFragment and categoryFragment, so both must be set
        // before the pager first builds its pages.
        ticketsFragment = TicketsFragment.newInstance(filterListener);

        categoryListener = new CategorySelectListener() {
            @Override
            public void onCategorySelected(int categoryId) {
                selectedCategoryId = categoryId;
            }
        };
        // The "0" argument starts the category page at the root of the tree, matching
        // selectedCategoryId's starting value of 0.
        categoryFragment = new CategoryFragment(categoryListener, "0");

        // Uses the static currentTab, so a restart lands on the tab that was open before.
        selectTab(currentTab);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Service Stopped
        stopService(new Intent(this, MyService.class));
    }

    private void initViews() {
        new DbHelper(getBaseContext(), 1);
        textTypeface = AppPreferences.getTypeface(context);
        iconFont = Typeface.createFromAsset(getAssets(), "font/fontawesome-webfont.ttf");
        titleText=findViewById(R.id.bar_txtname);
        findText = findViewById(R.id.main_content_txt_find);
        findIcon = findViewById(R.id.main_content_img_find);
        ticketsText=findViewById(R.id.main_content_txt_tickets);
        ticketsIcon= findViewById(R.id.main_content_img_tickets);
        catText = findViewById(R.id.main_content_txt_cat);
        catIcon = findViewById(R.id.main_content_img_cat);
        profileText=findViewById(R.id.main_content_txt_pfile);
        profileIcon= findViewById(R.id.main_content_img_pfile);
        addText = findViewById(R.id.bar_txt_addtikets);
        addIcon = findViewById(R.id.bar_img_addtikets);

        ticketsButton = findViewById(R.id.main_content_btn_tickets);
        catButton = findViewById(R.id.main_content_btn_cat);
        findButton = findViewById(R.id.main_content_btn_find);
        profileButton = findViewById(R.id.main_content_btn_pfile);
        addButton = findViewById(R.id.bar_ln_addtikets);
        contentLayout=findViewById(R.id.main_content);
        contentLayout.setBackgroundColor(Color.parseColor("#" + appSettings.getValue(AppSettings.MAIN_BG_COLOR)));

        findText.setTypeface(textTypeface);
        ticketsText.setTypeface(textTypeface);
        catText.setTypeface(textTypeface);
        profileText.setTypeface(textTypeface);
        addText.setTypeface(textTypeface);
        titleText.setTypeface(textTypeface);

        ticketsIcon.setTypeface(iconFont);
        ticketsIcon.setText(getResources().getString(R.string.font_awesome_tickets));

        catIcon.setTypeface(iconFont);
        catIcon.setText(getResources().getString(R.string.font_awesome_cats));

        findIcon.setTypeface(iconFont);
        findIcon.setText(getResources().getString(R.string.font_awesome_find));

        profileIcon.setTypeface(iconFont);
        profileIcon.setText(getResources().getString(R.string.font_awesome_pfile));

        addIcon.setTypeface(iconFont);
        addIcon.setText(getResources().getString(R.string.font_awesome_plus));

        // Same label rule as onFilterChanged: an empty or "-1" state shows the translated
        // all-states text, and any other value is shown as the state name.
        String filteredState = preferences.getString("pref_filter_selected", "-1");
        String emptyStateText;
        if (!filteredState.equals("") && !filteredState.equals("-1")) {
            emptyStateText = filteredState;
        } else {
            emptyStateText = context.getResources().getString(R.string.all_state);
        }
        ticketsText.setText(localizer.translate(emptyStateText));

        viewPager = findViewById(R.id.main_content_pager);
        // With four pages, a limit of four keeps every page alive once it has been created, so
        // switching tabs does not rebuild fragment views.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
    }


    private void setClickListeners() {
        ticketsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        catButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the category tab always starts again at the root, and selectedCategoryId
                // is reset to match.
                categoryFragment.loadCategories("0");
                selectedCategoryId = 0;
                selectTab(2);
            }
        });
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3);
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(4);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createActivity = new Intent(context, Act_Select_Cat.class);
                // Request code 7 is handled in onActivityResult, which refreshes the list and
                // opens the user's tickets when a ticket was created.
                startActivityForResult(createActivity, 7);
            }
        });
    }

    private void applyColors() {
        ImageView bgImage = null;
        try {
            bgImage = new ImageView(context);
            Picasso.with(context).load(appSettings.getString(AppSettings.IMAGE_URL,"")).into(bgImage);
        } catch (Exception e) {
        }
        RelativeLayout headerbar = findViewById(R.id.bar);
        headerbar.setBackgroundColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_BG_COLOR)));
        LinearLayout navbar = findViewById(R.id.main_content_ln_button);
        navbar.setBackgroundColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_BG_COLOR)));
        LinearLayout stroke = findViewById(R.id.main_content_ln_stroke);
        // The "#33" prefix turns the six-digit tab color into an eight-digit ARGB value with alpha
        // 0x33, giving a faint line in the tab color.
        stroke.setBackgroundColor(Color.parseColor("#33" + appSettings.getValue(AppSettings.TAB_BG_COLOR)));

        findIcon.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
        findText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));

        ticketsText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
        ticketsIcon.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));

        catText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
        catIcon.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));

        profileText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
        profileIcon.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));


        // The add button and title sit on the header bar, so they take the bar text color rather
        // than the tab text color.
        addText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        addIcon.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        titleText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
    }

    /**
     * Tab positions count from 1 and pager pages from 0, so tabs 1 to 3 show pages 0 to 2. An
     * unknown position changes neither the page nor the colors, but it is still stored in
     * currentTab.
     */
    public void selectTab(int position) {
        currentTab=position;
        if (position == 1) {
            viewPager.setCurrentItem(0);
        } else if (position == 2) {
            viewPager.setCurrentItem(1);
        } else if (position == 3) {
            viewPager.setCurrentItem(2);
        } else if (position == 4) {
            viewPager.setCurrentItem(4);
        }
        updateTabColors(position);
    }

    /**
     * The chosen tab gets the full tab text color, and every other tab gets the same color with
     * alpha 0x88 in front. A stored value such as 5d5c5b becomes #5d5c5b for the active tab and
     * #885d5c5b for the dimmed ones.
     */
    void updateTabColors(int position){
        if (position == 1) {
            ticketsText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            ticketsIcon.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            findText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            findIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            catText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            catIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            profileText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            profileIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
        } else if (position == 2) {
            catText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            catIcon.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            findText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            findIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            ticketsText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            ticketsIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            profileText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            profileIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
        } else if (position == 3) {
            findText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            findIcon.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            catText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            catIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            ticketsText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            ticketsIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            profileText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            profileIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
        } else if (position == 4) {
            profileText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            profileIcon.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            catText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            catIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            ticketsText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            ticketsIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            findText.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
            findIcon.setTextColor(Color.parseColor("#88" + appSettings.getValue(AppSettings.TAB_TEXT_COLOR)));
        }
    }

    // Goes one level up in the category tree, or back to the tickets tab at the top level
    void navigateUp(){
        // At the root there is no level to climb, so Back leaves the category page for the tickets
        // tab.
        if (selectedCategoryId==0) {
            selectTab(1);
        }
        else{
            CategoryDb categoryDb = new CategoryDb(getBaseContext());
            try {
                categoryDb.open();
                // Example: with selectedCategoryId 12 and category 12 having parent 5, the
                // fragment loads the children of 5. selectedCategoryId then becomes the parent of
                // the first child, which is 5. If 5's parent is 0, the next Back loads the root
                // and sets the id to 0, and the Back after that goes to tab 1.
                Category selectedCat = categoryDb.select("id_cat = " + selectedCategoryId).get(0);
                int motherId = selectedCat.getParentId();
                List<Category> parentCats = categoryDb.select("parent = " + motherId);
                categoryDb.close();
                categoryFragment.loadCategories(String.valueOf(motherId));
                selectedCategoryId = parentCats.get(0).getParentId();

            } catch (Exception e) {
                categoryDb.close();
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                // The chosen state is saved before the restart, so the relaunched onCreate no
                // longer sees "-1" and does not open the picker again.
                preferences.putString("pref_filter_selected", data.getExtras().getString("state"));
                startActivity(getIntent());
            }
            // This instance finishes whether or not a state was chosen. After a cancel, no new
            // screen is started, so the main screen closes.
            finish();
        } else if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                // After a ticket is created, the list is reloaded and the user's tickets screen
                // opens on top.
                ticketsFragment.refresh();
                startActivity(new Intent(this, Act_MyTicket.class));
            }
        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                // The category picker saves its own choice, so this only restarts the screen. Like
                // request 6, it finishes this instance even on cancel.
                startActivity(getIntent());
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // On the category tab Back only climbs one level; navigateUp switches to the tickets tab
        // once the root is reached.
        if (currentTab == 2) {
            navigateUp();
        }
        else if(currentTab != 1){
            selectTab(1);
        }
        else{
            // The first press shows a warning and opens a two-second window. Example: a press at
            // time T sets lastBackPressTime to T+2000. A press at T+1500 exits, and a press at
            // T+2500 only warns again.
            if (lastBackPressTime < System.currentTimeMillis()) {
                Toast.makeText(this, localizer.translate(getResources().getString(R.string.alert_exit)), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis() + 2000;
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * getItem is used when the pager first builds a page. instantiateItem below then relinks the
     * fragments and listeners, whether the page was just built or restored by the system.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The tickets and category pages reuse the activity's own fragments so the listeners
            // and navigateUp act on the shown instances. The find and profile pages are built new
            // each time getItem is called.
            switch (position) {
                case 0:
                    return ticketsFragment;
                case 1:
                    return categoryFragment;
                case 2:
                    return new FindFragment();
                case 3:
                    return new ProfileFragment(filterListener);
            }
            // Reached only for a position outside 0 to 3, which getCount keeps the pager from
            // asking for.
            return null;
        }

        /**
         * After the system recreated this screen, the pager shows the fragments it restored
         * instead of asking getItem: they take the places and listeners of the ones onCreate made.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            if (page instanceof TicketsFragment) {
                ticketsFragment = (TicketsFragment) page;
                ticketsFragment.callback = filterListener;
            } else if (page instanceof CategoryFragment) {
                categoryFragment = (CategoryFragment) page;
                categoryFragment.listener = categoryListener;
            } else if (page instanceof ProfileFragment) {
                ((ProfileFragment) page).mainCallback = filterListener;
            }
            return page;
        }

        @Override
        public int getCount() {
            // Must match the number of cases handled in getItem.
            return 4;
        }
    }

    /**
     * Implemented in onCreate: onRefresh reloads the ticket list, and onFilterChanged also
     * relabels the tickets button with the current state filter.
     */
    public interface RefreshListener {
        void onRefresh();
        void onFilterChanged();
    }

    /**
     * Implemented in onCreate, where it only records the id in selectedCategoryId for navigateUp
     * to start from.
     */
    public interface CategorySelectListener {
        void onCategorySelected(int id);
    }
}
