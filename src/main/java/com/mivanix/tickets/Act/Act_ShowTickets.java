/*
 * Shows one ticket (a listing) that arrives as JSON in the launching intent. `onCreate` reads
 * settings, direction and favorites from `AppPreferences`, parses the ticket, then builds the
 * screen in a fixed order: views, texts, listeners, similar tickets, image slider. `loadDetails`
 * fetches the category's field list and renders the ticket's values as HTML rows in a WebView.
 * When the configured map field has a value it also starts a chain: map fragment, then
 * `onMapReady`, then the `GoogleApiClient` connection, then `onConnected`, which places a marker.
 * A `Timer` rotates the slider pages every four seconds, and the favorite button rewrites the
 * stored favorites list.
 */
package com.mivanix.tickets.Act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.Custom.DrawableFactory;
import com.mivanix.tickets.Custom.MapRelativeLayout;
import com.mivanix.tickets.Custom.ReportDialog;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.Custom.SpacingItemDecoration;
import com.mivanix.tickets.Module_Register.model.LoginInfo;
import com.mivanix.tickets.R;
import com.mivanix.tickets.View.HamiWebView;
import com.mivanix.tickets.adapter.SliderAdapter;
import com.mivanix.tickets.adapter.TicketAdapter2;
import com.mivanix.tickets.db.CategoryDb;
import com.mivanix.tickets.fragment.CallChoiceDialog;
import com.mivanix.tickets.fragment.ImagePageFragment;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.helper.AppInstallChecker;
import com.mivanix.tickets.network.DetailRequest;
import com.mivanix.tickets.helper.HtmlTemplate;
import com.mivanix.tickets.api.TicketParser;
import com.mivanix.tickets.indicator.CirclePageIndicator;
import com.mivanix.tickets.listener.RecyclerItemClickListener;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Category;
import com.mivanix.tickets.model.FieldStyles;
import com.mivanix.tickets.model.FormField;
import com.mivanix.tickets.model.PictureItem;
import com.mivanix.tickets.model.Ticket;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map and Play Services callback interfaces itself, so the map fragment and the
 * location client report straight back to this instance. `googleMap`, `googleApiClient`,
 * `mapField` and `mapLayout` are therefore shared between `showMap`, `onMapReady`, `onConnected`
 * and `onLocationChanged`.
 */
public class Act_ShowTickets extends AppCompatActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBar;
    /**
     * Heart icon drawn with the FontAwesome typeface; its glyph switches between filled and
     * outline to mirror `isFavorite` for the shown ticket.
     */
    TextView favButton;
    TextView shareButton;
    TextView titleText;
    TextView dateText;
    TextView categoryText;
    TextView callButton;
    TextView reportButton;
    TextView toolbarTitle;
    RelativeLayout toolbarRoot;
    LinearLayout contentLayout;
    NestedScrollView scrollView;
    HamiWebView webView;
    ProgressView progressView;
    /**
     * Translates UI strings and, in `onCreate`, the whole view tree, using the language index
     * stored under `"pref_language"`.
     */
    Translator translator;

    Context context;
    /**
     * Parsed from the intent extra in `onCreate`; `initViews`, `fillTexts`, `loadDetails` and
     * every listener read it, so those must run after it is set.
     */
    Ticket ticket;
    Typeface textTypeface;
    Typeface awesomeTypeface;
    AppPreferences preferences;
    AppSettings appSettings;
    /**
     * Holds the stored login JSON parsed in `initViews`; if parsing fails it stays null.
     */
    JSONObject loginJson;
    RtlHelper directionHelper;
    MapRelativeLayout mapLayout;

    GoogleApiClient googleApiClient;
    GoogleMap googleMap;
    SupportMapFragment mapFragment;
    Marker mapMarker;
    Toolbar toolbar;
    Timer sliderTimer;
    ViewPager viewPager;
    RelativeLayout pagerContainer;
    CirclePageIndicator pageIndicator;

    /**
     * Hex colors substituted into every HTML row built for the WebView, as text color and row
     * background.
     */
    String textColor = "#000000";
    String backgroundColor = "#ffffff";

    /**
     * Slider image sources: the ticket's picture URLs, or the app's default image when the ticket
     * has none. `PageRotateTask` wraps its page counter at this list's size.
     */
    List<String> imageUrls = new ArrayList<>();
    /**
     * In-memory copy of the favorites stored under `"pref_info_fav"`; the favorite button reloads
     * it before each toggle and writes it back after.
     */
    List<Ticket> favoriteTickets = new ArrayList<>();
    /**
     * Set by `loadDetails` only when the configured map field has a non-blank value, in which case
     * `value` holds that text. `showMap` and `onConnected` depend on it being non-null.
     */
    FormField mapField = null;

    /**
     * Keeps the auto-rotation in step with manual swipes: a new page becomes the timer's position,
     * and the timer restarts so the next automatic change is a full interval away.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // `PageRotateTask` shows `currentPage` and then increments it. Storing the selected
            // page here makes the restarted timer's immediate run re-show this page before moving
            // on.
            currentPage = position;
            startSlider(4);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    /**
     * Index of the page the next timer tick will show; `PageRotateTask` resets it to 0 when it
     * reaches `imageUrls.size()`.
     */
    int currentPage = 0;
    /**
     * Field definitions for the ticket's category, replaced by each successful detail response.
     */
    List<FormField> ticketFields = new ArrayList<>();
    /**
     * Grows row by row in `loadDetails`, then is replaced by the full template-wrapped page before
     * being loaded into the WebView.
     */
    String htmlContent = "";

    /**
     * Removes the shown ticket from `favoriteTickets` by id. If the id occurs more than once, only
     * the last matching entry is removed; a missing id leaves the list unchanged.
     */
    private void removeFavorite() {
        int index = -1;
        for (int i = 0; i < favoriteTickets.size(); i++) {
            if (favoriteTickets.get(i).getId() == ticket.getId()) {
                index = i;
            }
        }
        if (index != -1) {
            favoriteTickets.remove(index);
        }
    }

    /**
     * Both title states of the collapsing toolbar use the app text font, so the title keeps its
     * face while collapsing.
     */
    private void applyToolbarFonts(CollapsingToolbarLayout collapsingToolbarLayout) {
        collapsingToolbarLayout.setCollapsedTitleTypeface(textTypeface);
        collapsingToolbarLayout.setExpandedTitleTypeface(textTypeface);
    }

    /**
     * Finds and styles every fixed view and configures the WebView. It reads `ticket.fields`,
     * `appSettings` and `favoriteTickets`, so `onCreate` must have set all three first. Colors
     * come from `appSettings` hex values prefixed with `"#"` for `Color.parseColor`.
     */
    private void initViews() {
        textTypeface = AppPreferences.getTypeface(this.context);
        awesomeTypeface = Typeface.createFromAsset(getAssets(), "font/fontawesome-webfont.ttf");
        try {
            // An absent login falls back to an empty string, which is not valid JSON; the
            // `JSONException` is only logged, and `loginJson` stays null.
            this.loginJson = new JSONObject(preferences.getString("pref_info_login", ""));
            new LoginInfo(this.loginJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            TicketParser.parseUser(preferences.getString("pref_info_login", "")).getUserId();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        this.pagerContainer = findViewById(R.id.act_show_tickets_rl_pager);
        // Setting the height to the screen width makes the slider square, for example 1080 by 1080
        // pixels on a 1080-pixel-wide screen. The app bar below gets the same height so the images
        // fill it while expanded.
        this.pagerContainer.getLayoutParams().height = getScreenWidth();

        this.viewPager = findViewById(R.id.act_show_tickets_pager);
        this.pageIndicator = findViewById(R.id.act_show_tickets_indicator);

        this.favButton = findViewById(R.id.content_act_show_tickets_imgfav);
        this.shareButton = findViewById(R.id.content_act_show_tickets_imgshare);
        this.reportButton = findViewById(R.id.content_act_show_tickets_imgreport);

        this.titleText = findViewById(R.id.content_act_show_tickets_txttitle);
        this.dateText = findViewById(R.id.content_act_show_tickets_txtdate);
        this.categoryText = findViewById(R.id.content_act_show_tickets_txtcat);
        this.callButton = findViewById(R.id.content_act_show_tickets_txtcall);
        this.callButton.setBackgroundDrawable(DrawableFactory.createButtonDrawable(2, 2, 1, Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_BG_COLOR)) - 10, Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_BG_COLOR))));
        this.callButton.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_TEXT_COLOR)));

        // With no value for the configured phone field there is nothing to dial or text, so the
        // call button is removed from the layout.
        if (FormField.getFieldValue(this.ticket.fields, this.appSettings.getString(AppSettings.KEY_PHONE_FIELD, "")).equals("")) {
            this.callButton.setVisibility(View.GONE);
        }
        this.titleText.setTypeface(textTypeface);
        this.dateText.setTypeface(textTypeface);
        this.categoryText.setTypeface(textTypeface);
        this.callButton.setTypeface(textTypeface);
        this.reportButton.setTypeface(textTypeface);
        this.favButton.setTypeface(awesomeTypeface);
        this.favButton.setText(getResources().getString(R.string.font_awesome_fav_O));
        this.shareButton.setTypeface(awesomeTypeface);
        this.shareButton.setText(getResources().getString(R.string.font_awesome_share));
        // The glyph starts as outline and is switched to filled only when the ticket's id appears
        // in the loaded favorites.
        if (isFavorite(this.ticket)) {
            this.favButton.setText(getResources().getString(R.string.font_awesome_fav));
        } else {
            this.favButton.setText(getResources().getString(R.string.font_awesome_fav_O));
        }
        this.collapsingToolbar = findViewById(R.id.toolbar_layout);
        this.appBar = findViewById(R.id.app_bar);
        this.appBar.getLayoutParams().height = getScreenWidth();
        this.appBar.setExpanded(true, true);
        applyToolbarFonts(this.collapsingToolbar);
        this.collapsingToolbar.setContentScrimColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_BG_COLOR)));
        this.collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbar.setBackgroundColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_BG_COLOR)));
        setSupportActionBar(this.toolbar);
        TextView toolbarBackText = toolbar.findViewById(R.id.toolbar_txtback);
        toolbarBackText.setTypeface(textTypeface);
        toolbarBackText.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        TextView toolbarBackIcon = this.toolbar.findViewById(R.id.toolbar_imgback);
        toolbarBackIcon.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        toolbarBackIcon.setTypeface(awesomeTypeface);
        // The custom back area in the toolbar closes this screen, returning to whatever started
        // it.
        this.toolbar.findViewById(R.id.toolbar_lnback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Act_ShowTickets.this.finish();
            }
        });
        this.toolbarTitle = this.toolbar.findViewById(R.id.toolbar_txttitle);
        this.toolbarTitle.setTypeface(textTypeface);
        this.toolbarTitle.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        this.toolbarRoot = this.toolbar.findViewById(R.id.toolbar_rlmain);
        this.scrollView = findViewById(R.id.content_act_show_tickets_nesscroll);
        this.contentLayout = findViewById(R.id.ln_main);
        this.progressView = findViewById(R.id.pviewlinear);
        this.webView = findViewById(R.id.content_act_show_tickets_webview);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        this.webView.setWebViewClient(new ShowTicketsWebClient());
        // Scroll bars are disabled on every touch, and `ACTION_MOVE` events are consumed so the
        // WebView does not handle drags itself. Taps (down and up events) still reach it, so links
        // in the rendered rows work.
        this.webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent m) {
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setScrollContainer(false);
                if (m.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        // The direction preference defaults to RTL here. It chooses the back arrow glyph and
        // forces the text direction of the title, toolbar title, date, category and call texts to
        // match.
        if (this.preferences.getString("pref_direction", RtlHelper.RTL).equals(RtlHelper.RTL)) {
            toolbarBackIcon.setText(getResources().getString(R.string.font_awesome_back));

            this.titleText.setTextDirection(View.TEXT_DIRECTION_RTL);
            this.toolbarTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
            this.dateText.setTextDirection(View.TEXT_DIRECTION_RTL);
            this.categoryText.setTextDirection(View.TEXT_DIRECTION_RTL);
            this.callButton.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            toolbarBackIcon.setText(getResources().getString(R.string.font_awesome_back_ltr));

            titleText.setTextDirection(View.TEXT_DIRECTION_LTR);
            toolbarTitle.setTextDirection(View.TEXT_DIRECTION_LTR);
            dateText.setTextDirection(View.TEXT_DIRECTION_LTR);
            categoryText.setTextDirection(View.TEXT_DIRECTION_LTR);
            callButton.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
    }

    /**
     * Looks up the ticket's category by name in the local `CategoryDb`, then requests that
     * category's field list. It builds one HTML row per field that has a value, plus the ticket's
     * custom fields, and loads the result into the WebView. If no category matches, nothing is
     * requested and the WebView stays empty.
     */
    private void loadDetails() {
        CategoryDb categoryDb = new CategoryDb(context);
        categoryDb.open();
        // Single quotes in the category name are doubled so a name containing an apostrophe does
        // not end the SQL string literal early. `like` without wildcards matches the name as a
        // whole.
        List<Category> catList = categoryDb.select("name like '" + this.ticket.getCategoryName().replace("'", "''") + "'");
        categoryDb.close();
        // Only the first matching category's id is used to build the fields URL.
        if (catList.size() > 0) {
            DetailRequest request = new DetailRequest(context, ApiUrls.getFieldsUrl("" + catList.get(0).getId()));
            request.setListener(new DetailRequest.FetchFieldsListener() {
                @Override
                public void onSuccess(String response, int responseCode) {
                    // Every field from the response is walked in server order, so the rows appear
                    // in that order. The title and the phone field are skipped because the header
                    // text and the call button already show them.
                    ticketFields = FormField.parseFields(response);
                    for (FormField formField : ticketFields) {
                        if (formField != null) {
                            if (!formField.getKey().equals("post_title") && !formField.getKey().equals(appSettings.getString(AppSettings.KEY_PHONE_FIELD, ""))) {
                                // The content field takes its text from `ticket.getContent()`,
                                // HTML-encoded, rather than from `ticket.fields`. Its icon comes
                                // from `FieldStyles` keyed by field key, using the stored settings
                                // or a fixed default settings JSON.
                                if (formField.getKey().equals("post_content")) {
                                    htmlContent += buildTicketRow(FieldStyles.getImageUrl(preferences.getString("pref_setting", "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"), formField.getKey()), translator.translate(formField.getTitle()), TextUtils.htmlEncode(ticket.getContent()), preferences.getString("pref_direction", RtlHelper.DEFAULT_DIRECTION), backgroundColor, textColor);
                                } else {
                                    String fieldValue = FormField.getFieldValue(ticket.fields, formField.getKey());
                                    // The map field is not rendered as a row; it is kept in
                                    // `mapField` with its value copied in, so `showMap` can use it
                                    // after the rows are built. A blank value is treated as
                                    // absent.
                                    if (formField.getKey().equals(appSettings.getString(AppSettings.KEY_MAP_FIELD, "")) && !fieldValue.trim().equals("")) {
                                        mapField = formField;
                                        formField.value = fieldValue;
                                    } else if (!fieldValue.trim().equals("")) {
                                        // Only the configured date field has its digits converted
                                        // by `Ticket.toLocalDigits`. The key falls back to
                                        // `Ticket.DEFAULT_DATE_KEY` when no date field is
                                        // configured.
                                        if (formField.getKey().equals(appSettings.getString(AppSettings.KEY_DATE_FIELD, Ticket.DEFAULT_DATE_KEY))) {
                                            fieldValue = Ticket.toLocalDigits(fieldValue);
                                        }
                                        // Values with an http or https scheme become anchors,
                                        // whose taps reach `ShowTicketsWebClient`. The trimmed
                                        // value is HTML-encoded once and used for both `href` and
                                        // text. All other values are only HTML-encoded.
                                        if (isWebLink(fieldValue)) {
                                            String encodedValue = TextUtils.htmlEncode(fieldValue.trim());
                                            fieldValue = "<a href=\"" + encodedValue + "\">" + encodedValue + "</a>";
                                        } else {
                                            fieldValue = TextUtils.htmlEncode(fieldValue);
                                        }
                                        Log.i("FIND HANG TIME LATE", "FIND HANG TIME LATE 4");
                                        htmlContent += buildTicketRow(FieldStyles.getImageUrl(preferences.getString("pref_setting", "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"), formField.getKey()), translator.translate(formField.getTitle()), fieldValue, preferences.getString("pref_direction", RtlHelper.DEFAULT_DIRECTION), backgroundColor, textColor);
                                        Log.i("FIND HANG TIME LATE", "FIND HANG TIME LATE 5");
                                    }
                                }
                            }
                        }
                    }
                    // The translated heading is added once, before the custom fields, and only
                    // when there is at least one custom field.
                    if (ticket.customFields.length() > 0) {
                        htmlContent += String.format("%s%s", translator.translate("اطلاعات آگهی دهنده:"), "<br><br>");
                    }
                    // Each custom field is a two-element array: meta key, then value. An entry
                    // that fails to parse is logged and skipped, and the rest are still rendered.
                    for (int i = 0; i < ticket.customFields.length(); i++) {
                        try {
                            // The key is shown through `getNameByMetaUser` and the translator.
                            // Blank values add no row.
                            JSONArray jsonArray = ticket.customFields.getJSONArray(i);
                            String field = jsonArray.getString(0);
                            String value = jsonArray.getString(1);
                            if (!value.trim().equals("")) {
                                htmlContent = htmlContent + buildMetaRow(translator.translate(getNameByMetaUser(field)), TextUtils.htmlEncode(value), preferences.getString("pref_direction", RtlHelper.DEFAULT_DIRECTION), backgroundColor, textColor);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The accumulated rows are wrapped into a full HTML page using the direction,
                    // the app font name and the size argument `"15"`.
                    htmlContent = HtmlTemplate.wrap(preferences.getString("pref_direction", RtlHelper.DEFAULT_DIRECTION), AppPreferences.getFontName(getBaseContext()), htmlContent, "15");
                    // The map section is set up before the HTML is loaded, only when a non-blank
                    // map value was found above.
                    if (mapField != null) {
                        showMap();
                    }
                    // A null base URL with UTF-8 data loads the page inline. Link taps then go
                    // through `shouldOverrideUrlLoading`.
                    webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                }
                @Override
                public void onError(Exception e, int responseCode) {

                }

            });
            request.execute();
        }
    }

    private static boolean isWebLink(String value) {
        String scheme = Uri.parse(value.trim()).getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    /**
     * `getMapAsync` calls `onMapReady` on this activity when the map is available, which then
     * starts the location client.
     */
    private void initMap() {
        this.mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.content_act_show_tickets_map);
        this.mapFragment.getMapAsync(this);
    }

    /**
     * Wires the report, call, share and favorite buttons and the app bar and pager listeners. It
     * must run after `initViews` has found the views.
     */
    private void setListeners() {
        this.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report dialog hands back the chosen issue and title. The request sends them
                // with the ticket id, and the boolean `true` passed to `ApiRequest` comes with
                // callbacks that receive a progress dialog.
                final ReportDialog dialog = new ReportDialog(Act_ShowTickets.this, new ReportDialog.ReportListener() {
                    @Override
                    public void onSubmit(String issue, String title, final ReportDialog reportDialog) {
                        // The report dialog passes itself into `onSubmit` so it can be closed only
                        // after a successful response.
                        ApiRequest request = new ApiRequest(context, ApiUrls.report(), ApiUrls.reportParams("" + ticket.getId(), issue, title), true);
                        request.callback = new ApiRequest.ServerResponseCallback() {
                            @Override
                            public void onSuccess(String response, int responseCode, CustomDialog progressDialog) {
                                progressDialog.dismiss();
                                // The server's `"msg"` text is shown as the toast. If the body is
                                // not JSON with that key, an error toast appears and the report
                                // dialog stays open so the user can retry.
                                try {
                                    JSONObject responseJson = new JSONObject(response);
                                    Toast.makeText(context, responseJson.getString("msg"), Toast.LENGTH_SHORT).show();
                                    reportDialog.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, getResources().getString(R.string.error_parsjson), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(Exception e, int responseCode, CustomDialog progressDialog) {
                                progressDialog.dismiss();
                                Toast.makeText(context, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(String response, int responseCode) {

                            }

                            @Override
                            public void onError(Exception e, int responseCode) {

                            }
                        };
                        request.execute();
                    }
                });
                dialog.show();
            }
        });
        // Copies the app bar's drawing-cache background color to the toolbar's root on every
        // scroll offset change while the bar collapses or expands.
        this.appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                toolbarRoot.setBackgroundColor(appBarLayout.getDrawingCacheBackgroundColor());
            }
        });

        // Registered after `setupSlider`'s timer may already be running, so swipes and timer page
        // changes both go through this listener.
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);

        // Opens a choice of dialing or texting the number held in the configured phone field.
        // `ACTION_DIAL` and `ACTION_SENDTO` only open the dialer or messaging app with the number
        // filled in.
        this.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The `tel:` and `smsto:` schemes are prefixed to the raw field value without
                // further formatting.
                new CallChoiceDialog(new CallChoiceDialog.ChoiceListener() {
                    @Override
                    public void onCallClick(String phone) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phone));
                        startActivity(intent);
                    }

                    @Override
                    public void onSmsClick(String phone) {
                        Uri smsUri = Uri.parse("smsto:" + phone);
                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                        startActivity(smsIntent);
                    }

                    @Override
                    public void onCancel() {

                    }

                }, FormField.getFieldValue(ticket.fields, appSettings.getString(AppSettings.KEY_PHONE_FIELD, ""))).show(getSupportFragmentManager(), null);
            }
        });

        // Shares the ticket's share text as plain text through the system chooser, with the ticket
        // title as subject.
        this.shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String postMessage = ticket.getShareText();
                // Removing `"#038;"` turns each `&#038;` entity in the share text into a bare `&`.
                postMessage = postMessage.replaceAll("#038;", "");
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, ticket.getTitle());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, postMessage);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.ticket_share)));
            }
        });

        // Toggles the shown ticket in the stored favorites and flips the heart glyph to match.
        this.favButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Another ticket's screen may have changed the stored list since this one opened.
                try {
                    // If the stored list cannot be parsed, the in-memory list from `onCreate` or
                    // the previous click is used instead.
                    favoriteTickets = Ticket.fromJsonList(preferences.getString("pref_info_fav", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Membership is by ticket id, so a favorite saved from another copy of the same
                // ticket still counts.
                if (isFavorite(ticket)) {
                    removeFavorite();
                    favButton.setText(getResources().getString(R.string.font_awesome_fav_O));
                } else {
                    favoriteTickets.add(ticket);
                    favButton.setText(getResources().getString(R.string.font_awesome_fav));
                }
                // The whole list is serialized and written back on each toggle, replacing the
                // previous stored value.
                try {
                    preferences.putString("pref_info_fav", Ticket.toJsonArray(favoriteTickets).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests up to 30 tickets in the same category and selected city, drops the current ticket,
     * and shows up to 10 of them in random selection but original order. The progress view spins
     * until either callback runs.
     */
    private void loadSimilarTickets() {
        progressView.start();
        // `"-1"` is sent as the city when no filter has been selected.
        String selectedCityId = new AppPreferences(this.context).getString("pref_filter_selected", "-1");
        JSONObject filterObj = new JSONObject();
        try {
            filterObj.put("city", selectedCityId);
            filterObj.put("category", this.ticket.getCategoryId());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // Page 1 with 30 items per page. Only the two-argument callbacks are implemented for this
        // request; the dialog-taking ones are left empty.
        ApiRequest request = new ApiRequest(this.context, ApiUrls.ticketsUrl(), ApiUrls.ticketParams(1, 30, filterObj), false);
        request.callback = new ApiRequest.ServerResponseCallback() {
            @Override
            public void onSuccess(String response, int responseCode, CustomDialog dialog) {

            }

            @Override
            public void onSuccess(String response, int responseCode) {
                List<Ticket> randTickets = new ArrayList<>();
                progressView.stop();
                try {
                    List<Ticket> ticketList = TicketParser.parseTickets(response);
                    // Only the first entry with the shown ticket's id is removed, so the screen
                    // does not list itself as similar.
                    for (int i = 0; i < ticketList.size(); i++) {
                        if (ticketList.get(i).getId() == ticket.getId()) {
                            ticketList.remove(i);
                            break;
                        }
                    }
                    // `count` is `min(10, size)`. With an empty response both are 0, no pick is
                    // made, and `showSimilarList` receives an empty list and adds nothing.
                    int count = 10;
                    int size = ticketList.size();
                    if (ticketList.size() < 10) {
                        count = ticketList.size();
                    }
                    // Random start indexes; each repeat of an index takes the next ticket, so picks stay distinct and ordered
                    TreeMap<Integer, Integer> itemsCountByIndex = new TreeMap<>();
                    // Each draw is in `[0, size - count]`, so the largest pick index is `(size -
                    // count) + (count - 1) = size - 1`. For example, with `size` 12 and `count`
                    // 10, draws lie in 0 to 2. Three 0s and seven 2s give picks 0, 1, 2, then 5
                    // through 11.
                    for (int i = 0; i < count; i++) {
                        int index = (int) (Math.random() * (size - count + 1));
                        if (!itemsCountByIndex.containsKey(index)) {
                            itemsCountByIndex.put(index, 0);
                        }
                        itemsCountByIndex.put(index, itemsCountByIndex.get(index) + 1);
                    }
                    // `offset` counts picks made so far and the keys ascend, so `key + offset`
                    // strictly increases. This is why no ticket is picked twice and the picks stay
                    // in list order.
                    int offset = 0;
                    Iterator<Integer> it = itemsCountByIndex.keySet().iterator();
                    while (it.hasNext()) {
                        Integer key = it.next();
                        int itemCount = itemsCountByIndex.get(key);
                        for (int j = 0; j < itemCount; j++) {
                            randTickets.add(ticketList.get(key + offset));
                            offset++;
                        }
                    }
                    showSimilarList(randTickets);
                } catch (Exception e) {
                    // Any failure while parsing or picking shows a combined internet and server
                    // error toast; the similar section is then not added.
                    Toast.makeText(context, translator.translate(getResources().getString(R.string.internet_error)) + "\n" + translator.translate(getResources().getString(R.string.ErrorServer)), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e, int responseCode, CustomDialog dialog) {

            }

            @Override
            public void onError(Exception e, int responseCode) {
                // A failed request stops the spinner and shows a connection error; nothing else on
                // the screen changes.
                progressView.stop();
                Toast.makeText(context, translator.translate(getResources().getString(R.string.internet_error)) + "\n" + translator.translate(getResources().getString(R.string.ErrorConnection)), Toast.LENGTH_SHORT).show();
            }
        };
        request.execute();
    }

    /**
     * Fills the title, toolbar title, date and category texts, then starts `loadDetails`. It must
     * run after `initViews` because it writes into the views found there.
     */
    private void fillTexts() {
        this.titleText.setText(this.ticket.getTitle());
        this.toolbarTitle.setText(this.ticket.getTitle());
        // `formatDate` yields a relative-time phrase. The branches below check it against each
        // relative-time resource string, from year down to now, and replace the first one found
        // with its translation.
        String dateStr = Ticket.formatDate(this.ticket.getDate(), this.context).trim();
        // If no unit string is found, `dateText` keeps whatever text the layout gave it.
        if (dateStr.trim().contains(this.context.getResources().getString(R.string.year_ago))) {
            this.dateText.setText(dateStr.trim().replace(this.context.getResources().getString(R.string.year_ago), this.translator.translate(this.context.getResources().getString(R.string.year_ago))));
        } else if (dateStr.trim().contains(this.context.getResources().getString(R.string.month_ago))) {
            this.dateText.setText(dateStr.trim().replace(this.context.getResources().getString(R.string.month_ago), this.translator.translate(this.context.getResources().getString(R.string.month_ago))));
        } else if (dateStr.trim().contains(this.context.getResources().getString(R.string.week_ago))) {
            this.dateText.setText(dateStr.trim().replace(this.context.getResources().getString(R.string.week_ago), this.translator.translate(this.context.getResources().getString(R.string.week_ago))));
        } else if (dateStr.trim().contains(this.context.getResources().getString(R.string.day_ago))) {
            this.dateText.setText(dateStr.trim().replace(this.context.getResources().getString(R.string.day_ago), this.translator.translate(this.context.getResources().getString(R.string.day_ago))));
        } else if (dateStr.trim().contains(this.context.getResources().getString(R.string.hour_ago))) {
            this.dateText.setText(dateStr.trim().replace(this.context.getResources().getString(R.string.hour_ago), this.translator.translate(this.context.getResources().getString(R.string.hour_ago))));
        } else if (dateStr.trim().contains(this.context.getResources().getString(R.string.half_hour_ago))) {
            this.dateText.setText(dateStr.trim().replace(this.context.getResources().getString(R.string.half_hour_ago), this.translator.translate(this.context.getResources().getString(R.string.half_hour_ago))));
        } else if (dateStr.trim().contains(this.context.getResources().getString(R.string.minute_ago))) {
            this.dateText.setText(dateStr.trim().replace(this.context.getResources().getString(R.string.minute_ago), this.translator.translate(this.context.getResources().getString(R.string.minute_ago))));
        } else if (dateStr.trim().contains(this.context.getResources().getString(R.string.now_ago))) {
            this.dateText.setText(dateStr.trim().replace(this.context.getResources().getString(R.string.now_ago), this.translator.translate(this.context.getResources().getString(R.string.now_ago))));
        }
        // The category name is shown as stored in the ticket; `loadDetails` then uses the same
        // name to find the category's id.
        this.categoryText.setText(this.ticket.getCategoryName());
        loadDetails();
    }

    /**
     * Builds the image slider from the ticket's pictures, or the default image, and collapses the
     * header area when there is no image. Any exception while doing so just hides the slider
     * container.
     */
    private void setupSlider() {
        try {
            Iterator<PictureItem> it = this.ticket.getPictures().iterator();
            while (it.hasNext()) {
                this.imageUrls.add(it.next().getUrl());
            }
            // The default image is used only when the ticket has no pictures and the configured
            // default is not blank.
            if (this.imageUrls.size() == 0 && !this.appSettings.getDefaultImage().trim().equals("")) {
                this.imageUrls.add(this.appSettings.getDefaultImage());
            }
            // With no image at all, the slider is hidden, the collapsing layout shrinks to 50dp,
            // and the app bar wraps its content. Returning here means no adapter or timer is
            // created.
            if (this.imageUrls.size() == 0) {
                this.pagerContainer.setVisibility(View.GONE);
                this.collapsingToolbar.getLayoutParams().height = (int) Ticket.dpToPx(this, 50.0f);
                this.appBar.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                return;
            }
            // One page fragment per URL. Each fragment also gets the full URL list and the ticket
            // title.
            SliderAdapter adapter = new SliderAdapter(getSupportFragmentManager());
            Iterator<String> urlIterator = this.imageUrls.iterator();
            while (urlIterator.hasNext()) {
                adapter.addFragment(ImagePageFragment.newInstance(urlIterator.next(), this.imageUrls, R.layout.fragment_main_slider, this.ticket.getTitle()));
            }
            this.viewPager.setAdapter(adapter);
            this.pageIndicator.setViewPager(this.viewPager);
            // A single image hides the indicator, leaving its space, and does not start rotation.
            // Two or more start a four-second rotation.
            if (this.imageUrls.size() < 2) {
                this.pageIndicator.setVisibility(View.INVISIBLE);
            } else {
                startSlider(4);
            }
            if (this.imageUrls.size() == 0) {
                this.viewPager.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure hides the whole slider container but leaves the app bar at the square
            // height set in `initViews`.
            this.pagerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels any running timer before creating a new one, so at most one rotation timer exists.
     * For example, `seconds` 4 gives a 4000 ms period.
     */
    public void startSlider(int seconds) {
        if (this.sliderTimer != null) {
            this.sliderTimer.cancel();
        }
        this.sliderTimer = new Timer();
        // A zero delay makes the first `PageRotateTask` run right away, showing `currentPage`
        // immediately and advancing the counter.
        this.sliderTimer.schedule(new PageRotateTask(), 0, seconds * 1000);
    }

    /**
     * Shows the map section for `mapField`. It sets the title and a link that opens the
     * coordinates in a maps search, then starts the map fragment whose callbacks place the marker.
     * It requires `mapField` to be non-null.
     */
    public void showMap() {
        this.mapLayout = findViewById(R.id.content_act_show_rl_map);
        this.mapLayout.setVisibility(View.VISIBLE);
        // Dividing before multiplying gives three quarters of the width rounded down per quarter.
        // For example, a width of 1080 gives 270 × 3 = 810, and a width of 1081 also gives 810.
        this.mapLayout.getLayoutParams().height = (getScreenWidth() / 4) * 3;
        TextView mapTitleText = findViewById(R.id.content_act_show_txt_map);
        mapTitleText.setTypeface(textTypeface);
        mapTitleText.setText(this.mapField.getTitle());
        TextView mapLinkText = findViewById(R.id.content_act_show_txt_maplink);
        mapLinkText.setTypeface(textTypeface);
        mapLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed field value replaces the `#LAT#,#LNG#` placeholder as-is, so the
                // link works when the value is written as "latitude,longitude".
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=#LAT#,#LNG#".replace("#LAT#,#LNG#", mapField.value.trim())));
                startActivity(intent);
            }
        });
        // While the map is touched, the scroll view is told not to intercept, so dragging pans the
        // map instead of scrolling the page.
        this.mapLayout.touchListener = new MapRelativeLayout.MapTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        };
        // Called last, after the section is visible and sized, so the fragment's async callback
        // finds the layout ready.
        initMap();
    }

    /**
     * Width in pixels of the default display; callers use it for the square slider and the map's
     * height.
     */
    public int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Builds the location client with this activity as both connection and failure callback;
     * `onMapReady` connects it right after.
     */
    protected synchronized void buildGoogleApi() {
        this.googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 2 with `RESULT_OK` closes this screen as well.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            finish();
        }
    }
    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        // Runs once the location client connects, which happens only after `onMapReady`. That
        // order guarantees `googleMap` is set, and `mapField` is set because `showMap` ran first.
        String[] latLng = this.mapField.value.split(",");
        // A value without exactly one comma cannot be read as a coordinate pair, so the whole map
        // section is hidden. For example, `"35.7,51.4"` splits into two parts and passes.
        if (latLng.length != 2) {
            this.mapLayout.setVisibility(View.GONE);
            return;
        }
        MarkerOptions markerOptions = new MarkerOptions();
        // Each part goes to `Double.parseDouble`, which ignores surrounding spaces, so `"35.7,
        // 51.4"` also parses.
        LatLng latLng2 = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        markerOptions.position(latLng2);
        markerOptions.title(this.translator.translate(this.mapField.getTitle()));
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        this.mapMarker = this.googleMap.addMarker(markerOptions);
        // Zoom level 14 frames the marker at street level.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng2, 14.0f));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures and suspensions only show a toast; the map stays as it was, without a marker.
        Toast.makeText(this, "onConnectionFailed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(this, "onConnectionSuspended", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.context = this;
        this.preferences = new AppPreferences(this.context);
        this.directionHelper = new RtlHelper(this.context);
        // Direction, settings and the translator are set up before `setContentView`, because the
        // layout direction must be on the decor view before the layout inflates into it. A fixed
        // default settings JSON is used when none is stored.
        this.directionHelper.setDirection(this.preferences.getString("pref_direction", RtlHelper.RTL));
        this.appSettings = new AppSettings(this.preferences.getString("pref_setting", "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
        this.translator = new Translator(this, this.preferences.getInt("pref_language", 1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#" + this.appSettings.getValue(AppSettings.BAR_BG_COLOR)));
        }
        // The RTL or LTR decor direction set here also decides the mirroring of the inflated
        // layout; `initViews` then sets text directions to match.
        if (this.preferences.getString("pref_direction", RtlHelper.RTL).equals(RtlHelper.RTL)) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // From here on, views exist and `findViewById` in the setup steps below can find them.
        setContentView(R.layout.act_show_tickets);
        try {
            // The ticket arrives as JSON under `"ext_json_tickets"`, the same key
            // `showSimilarList` uses when opening another ticket. A parse failure is only logged.
            this.ticket = TicketParser.parseTicket(getIntent().getExtras().getString("ext_json_tickets"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Favorites are loaded before `initViews` because the heart glyph is chosen there from
            // this list.
            this.favoriteTickets = Ticket.fromJsonList(this.preferences.getString("pref_info_fav", ""));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // The order matters: `fillTexts` writes into views found by `initViews`, and `setupSlider`
        // changes the collapsing toolbar and app bar sizes that `initViews` set.
        initViews();
        fillTexts();
        setListeners();
        loadSimilarTickets();
        // The slider is built after the similar-ticket request is sent; that request's callback
        // runs later, on response.
        setupSlider();
        // The whole view tree is passed to the translator last, after all views have their texts.
        this.translator.translate(getWindow().getDecorView().getRootView());
    }

    @Override
    protected void onDestroy() {
        // The slider's timer and the map's location client would outlive the screen.
        if (this.sliderTimer != null) {
            this.sliderTimer.cancel();
        }
        if (this.googleApiClient != null) {
            this.googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the previous marker, either the field's marker from `onConnected` or an earlier
        // one from here, with one at the reported position.
        if (this.mapMarker != null) {
            this.mapMarker.remove();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions.position(latLng);
        markerOptions.title("موقعیت جاری");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        this.mapMarker = this.googleMap.addMarker(markerOptions);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
        // Unsubscribes from further updates right after placing the marker, so at most one
        // position is shown per subscription.
        LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap2) {
        // `setMyLocationEnabled(false)` keeps the map's own location dot off, so only the markers
        // placed here appear.
        this.googleMap = googleMap2;
        if (this.googleMap != null) {
            // The location client is built and connected only when a map instance was delivered;
            // `onConnected` then relies on `googleMap` being set.
            this.googleMap.setMyLocationEnabled(false);
            buildGoogleApi();
            this.googleApiClient.connect();
        }
    }

    /**
     * Compares by id and scans the whole list, returning true if any entry matches.
     */
    boolean isFavorite(Ticket ticket) {
        boolean result = false;
        for (Ticket item : this.favoriteTickets) {
            if (item.getId() == ticket.getId()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds a translated "similar" header and a vertical list of the given tickets to the bottom of
     * the content layout. An empty list adds nothing.
     */
    private void showSimilarList(final List<Ticket> tickets) {
        // The header and list are appended once per successful response; they are added after the
        // fixed content already in `contentLayout`.
        if (tickets.size() != 0) {
            View headerView = getLayoutInflater().inflate(R.layout.inflate_liner, null);
            TextView titleText = headerView.findViewById(R.id.inflate_liner_txt);
            titleText.setText(translator.translate(getResources().getString(R.string.ticket_similar)));
            titleText.setTypeface(textTypeface);
            headerView.findViewById(R.id.inflate_liner_btnmore).setVisibility(View.GONE);
            if (this.preferences.getString("pref_direction", RtlHelper.RTL).equals(RtlHelper.RTL)) {
                titleText.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                titleText.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            contentLayout.addView(headerView);
            View listView = getLayoutInflater().inflate(R.layout.inflate_recyclerview, null);
            RecyclerView recyclerView = listView.findViewById(R.id.inflate_recyclerview_reclist);
            // Nested scrolling is off so the outer scroll view moves the list together with the
            // rest of the page.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.addItemDecoration(new SpacingItemDecoration(4, 4, 2, 2));
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(new TicketAdapter2(this, R.layout.cell_adp_ticket, tickets));
            // A tap opens a new instance of this screen for the tapped ticket, passing its JSON
            // under the key `onCreate` reads.
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.ItemClickCallback() {
                @Override
                public void onItemClick(View view, int position) {
                    startActivity(new Intent(context, Act_ShowTickets.class).putExtra("ext_json_tickets", tickets.get(position).toJson()));
                }
            }));
            contentLayout.addView(listView);
        }
    }

    /**
     * Returns one field row: an icon floated to the left when the direction is exactly `"ltr"` and
     * to the right otherwise, then "key : value", followed by `<hr>`. Values are inserted as
     * given, so callers HTML-encode them first.
     */
    public String buildTicketRow(String _src, String _key, String _value, String _dir, String _bgcolor, String _txtcolor) {
        return "<div style=\"direction: " + _dir + ";background-color: " + _bgcolor + "; margin-bottom:0px\" >  " +
                "<img src=\"" + _src + "\" style=\"max-height: 24px;max-width: 24px;float: " + (_dir.equals("ltr") ? "left" : "right") + "\" />  " +
                "<span style=\"color:" + _txtcolor + "\">" + _key + " : " + _value + "</span></div><hr>";
    }

    /**
     * Like `buildTicketRow` but without the icon and without the trailing `<hr>`; it is used for
     * the ticket's custom fields.
     */
    public String buildMetaRow(String _key, String _value, String _dir, String _bgcolor, String _txtcolor) {
        return "<div style=\"direction: " + _dir + ";background-color: " + _bgcolor + "; margin-bottom:0px\" >" +
                "<span style=\"color:" + _txtcolor + "\">" + _key + " : " + _value + "</span></div>";
    }

    /**
     * Maps a meta key to its display name using the settings' meta-user list, and falls back to
     * the key itself when no entry matches.
     */
    public String getNameByMetaUser(String metaUser) {
        for (int i = 0; i < this.appSettings.getMetaUsers().length(); i++) {
            try {
                JSONObject jsonObject = this.appSettings.getMetaUsers().getJSONObject(i);
                // The first entry whose `"metauser"` equals the key wins. Entries missing either
                // key are logged and skipped.
                if (jsonObject.getString("metauser").equals(metaUser)) {
                    return jsonObject.getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return metaUser;
    }

    /**
     * Routes every link tapped in the rendered ticket rows to an activity or another app, so the
     * WebView never navigates away from the ticket page itself.
     */
    private class ShowTicketsWebClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Checks run in order: a phone link, then a link without `.png` or `.jpg`, then images.
         * Returning true on every path tells the WebView not to load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL containing `"tel:"`, in any letter case, opens the dialer with the number
            // filled in rather than placing the call.
            if (url.toLowerCase().contains("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            } else {
                // `indexOf <= 0` is true when the extension is absent, or at position 0. Such URLs
                // go to external apps, while URLs containing `.png` or `.jpg` later in the string
                // open in `Act_Webview`.
                if (url.indexOf(".png") <= 0 && url.indexOf(".jpg") <= 0) {
                    // Telegram-looking URLs are matched by substrings, including `"t.me"` and
                    // `"tg:"`, in lower case.
                    if (url.toLowerCase().contains("telegram") || url.toLowerCase().contains("t.me") || url.toLowerCase().contains("tlgrm.me") || url.toLowerCase().contains("tg:")) {
                        // When the Telegram package is installed, the view intent is pinned to it;
                        // otherwise the generic intent is tried, and a failure to find a handler
                        // is swallowed.
                        if (AppInstallChecker.isInstalled(Act_ShowTickets.this.getApplicationContext(), "org.telegram.messenger")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setPackage("org.telegram.messenger");
                            startActivity(intent);
                        } else {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }
                                catch (Exception e) {
                            }
                        }
                    } else {
                        Intent i2 = new Intent(Intent.ACTION_VIEW);
                        i2.setData(Uri.parse(url));
                        startActivity(i2);
                    }
                } else {
                    // Image URLs open in this app's own web view screen, with the URL passed under
                    // `Act_Webview.EXTRA_URL`.
                    Intent webIntent = new Intent(Act_ShowTickets.this.context, Act_Webview.class);
                    webIntent.putExtra(Act_Webview.EXTRA_URL, url);
                    startActivity(webIntent);
                }
            }
            return true;
        }
    }

    /**
     * Timer task that advances the slider. It runs on the timer's thread and hands the page change
     * to the UI thread, because `ViewPager` may only be touched there.
     */
    class PageRotateTask extends TimerTask {

        public void run() {
            // The counter is read and changed inside the UI-thread runnable, the same thread where
            // `onPageSelected` writes it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Wraps to the first page once the counter passes the last image. For example,
                    // with 3 images the pages shown cycle 0, 1, 2, 0.
                    if (currentPage >= imageUrls.size()) {
                        currentPage = 0;
                    }
                    // Post-increment shows `currentPage` and then points it at the next page for
                    // the following tick.
                    viewPager.setCurrentItem(currentPage++);
                }
            });
        }
    }
}
