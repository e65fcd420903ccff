package com.mivanix.tickets.Act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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

public class Act_ShowTickets extends AppCompatActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBar;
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
    Translator translator;

    Context context;
    Ticket ticket;
    Typeface iconTypeface;
    Typeface awesomeTypeface;
    AppPreferences preferences;
    AppSettings appSettings;
    JSONObject ticketJson;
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

    String textColor = "#000000";
    String backgroundColor = "#ffffff";

    List<String> imageUrls = new ArrayList<>();
    List<Ticket> favoriteTickets = new ArrayList<>();
    FormField mapField = null;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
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

    int currentPage = 0;
    List<FormField> ticketFields = new ArrayList<>();
    String htmlContent = "";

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

    private void applyToolbarFonts(CollapsingToolbarLayout collapsingToolbarLayout) {
        collapsingToolbarLayout.setCollapsedTitleTypeface(iconTypeface);
        collapsingToolbarLayout.setExpandedTitleTypeface(iconTypeface);
    }

    private void initViews() {
        iconTypeface = AppPreferences.getTypeface(this.context);
        awesomeTypeface = Typeface.createFromAsset(getAssets(), "font/fontawesome-webfont.ttf");
        try {
            this.ticketJson = new JSONObject(preferences.getString("pref_info_login", ""));
            new LoginInfo(this.ticketJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            TicketParser.parseUser(preferences.getString("pref_info_login", "")).getUserId();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        this.pagerContainer = findViewById(R.id.act_show_tickets_rl_pager);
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

        if (FormField.getFieldValue(this.ticket.fields, this.appSettings.getString(AppSettings.KEY_PHONE_FIELD, "")).equals("")) {
            this.callButton.setVisibility(View.GONE);
        }
        this.titleText.setTypeface(iconTypeface);
        this.dateText.setTypeface(iconTypeface);
        this.categoryText.setTypeface(iconTypeface);
        this.callButton.setTypeface(iconTypeface);
        this.reportButton.setTypeface(iconTypeface);
        this.favButton.setTypeface(awesomeTypeface);
        this.favButton.setText(getResources().getString(R.string.font_awesome_fav_O));
        this.shareButton.setTypeface(awesomeTypeface);
        this.shareButton.setText(getResources().getString(R.string.font_awesome_share));
        if (isFavorite(this.ticket).booleanValue()) {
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
        this.collapsingToolbar.setCollapsedTitleTextColor(-1);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbar.setBackgroundColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_BG_COLOR)));
        setSupportActionBar(this.toolbar);
        TextView act_Message_toolbar_title = toolbar.findViewById(R.id.toolbar_txtback);
        act_Message_toolbar_title.setTypeface(iconTypeface);
        act_Message_toolbar_title.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        TextView toolbar_imgback = (TextView) this.toolbar.findViewById(R.id.toolbar_imgback);
        toolbar_imgback.setTextColor(Color.parseColor("#" + appSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        toolbar_imgback.setTypeface(awesomeTypeface);
        this.toolbar.findViewById(R.id.toolbar_lnback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Act_ShowTickets.this.finish();
            }
        });
        this.toolbarTitle = this.toolbar.findViewById(R.id.toolbar_txttitle);
        this.toolbarTitle.setTypeface(iconTypeface);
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
        this.webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent m) {
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setScrollContainer(false);
                if (m.getAction() == 2) {
                    return true;
                }
                return false;
            }
        });
        if (this.preferences.getString("pref_direction", RtlHelper.RTL).equals(RtlHelper.RTL)) {
            toolbar_imgback.setText(getResources().getString(R.string.font_awesome_back));

            this.titleText.setTextDirection(4);
            this.toolbarTitle.setTextDirection(4);
            this.dateText.setTextDirection(4);
            this.categoryText.setTextDirection(4);
            this.callButton.setTextDirection(4);
        } else {
            toolbar_imgback.setText(getResources().getString(R.string.font_awesome_back_ltr));

            titleText.setTextDirection(3);
            toolbarTitle.setTextDirection(3);
            dateText.setTextDirection(3);
            categoryText.setTextDirection(3);
            callButton.setTextDirection(3);
        }
    }

    private void loadDetails() {
        CategoryDb categoryDb = new CategoryDb(context);
        categoryDb.open();
        List<Category> catList = categoryDb.select("name like '" + this.ticket.getCategoryName().replace("'", "''") + "'");
        categoryDb.close();
        if (catList.size() > 0) {
            DetailRequest request = new DetailRequest(context, ApiUrls.getFieldsUrl("" + catList.get(0).getId()));
            request.setListener(new DetailRequest.FetchFieldsListener() {
                @Override
                public void onSuccess(String response, int responseCode) {
                    ticketFields = FormField.parseFields(response);
                    for (FormField formField : ticketFields) {
                        if (formField != null) {
                            if (!formField.getKey().equals("post_title") && !formField.getKey().equals(appSettings.getString(AppSettings.KEY_PHONE_FIELD, ""))) {
                                if (formField.getKey().equals("post_content")) {
                                    htmlContent += buildTicketRow(FieldStyles.getImageUrl(preferences.getString("pref_setting", "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"), formField.getKey()), translator.translate(formField.getTitle()), TextUtils.htmlEncode(ticket.getContent()), preferences.getString("pref_direction", RtlHelper.DEFAULT_DIRECTION), backgroundColor, textColor);
                                } else {
                                    String fieldValue = FormField.getFieldValue(ticket.fields, formField.getKey());
                                    if (formField.getKey().equals(appSettings.getString(AppSettings.KEY_MAP_FIELD, "")) && !fieldValue.trim().equals("")) {
                                        mapField = formField;
                                        formField.value = fieldValue;
                                    } else if (!fieldValue.trim().equals("")) {
                                        if (formField.getKey().equals(appSettings.getString(AppSettings.KEY_DATE_FIELD, Ticket.DEFAULT_DATE_KEY))) {
                                            fieldValue = Ticket.toLocalDigits(fieldValue);
                                        }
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
                    if (ticket.customFields.length() > 0) {
                        htmlContent += String.format("%s%s", translator.translate("اطلاعات آگهی دهنده:"), "<br><br>");
                    }
                    for (int i = 0; i < ticket.customFields.length(); i++) {
                        try {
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
                    htmlContent = HtmlTemplate.wrap(preferences.getString("pref_direction", RtlHelper.DEFAULT_DIRECTION), AppPreferences.getFontName(getBaseContext()), htmlContent, "15");
                    if (mapField != null) {
                        showMap();
                    }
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

    private void initMap() {
        this.mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.content_act_show_tickets_map);
        this.mapFragment.getMapAsync(this);
    }

    private void setListeners() {
        this.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ReportDialog dialog = new ReportDialog(Act_ShowTickets.this, new ReportDialog.ReportListener() {
                    @Override
                    public void onSubmit(String issue, String title, final ReportDialog reportDialog) {
                        ApiRequest request = new ApiRequest(context, ApiUrls.report(), ApiUrls.reportParams("" + ticket.getId(), issue, title), true);
                        request.callback = new ApiRequest.ServerResponseCallback() {
                            @Override
                            public void onSuccess(String response, int responseCode, CustomDialog progressDialog) {
                                progressDialog.dismiss();
                                try {
                                    JSONObject responseJson = new JSONObject(response);
                                    Toast.makeText(context, responseJson.getString("msg"), 0).show();
                                    reportDialog.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, getResources().getString(R.string.error_parsjson), 0).show();
                                }
                            }

                            @Override
                            public void onError(Exception e, int responseCode, CustomDialog progressDialog) {
                                progressDialog.dismiss();
                                Toast.makeText(context, getResources().getString(R.string.server_error), 0).show();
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
        this.appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                toolbarRoot.setBackgroundColor(appBarLayout.getDrawingCacheBackgroundColor());
            }
        });

        this.viewPager.addOnPageChangeListener(this.pageChangeListener);

        this.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CallChoiceDialog(new CallChoiceDialog.ChoiceListener() {
                    @Override
                    public void onCallClick(String phone) {
                        Intent intent = new Intent("android.intent.action.DIAL");
                        intent.setData(Uri.parse("tel:" + phone));
                        startActivity(intent);
                    }

                    @Override
                    public void onSmsClick(String phone) {
                        Uri smsUri = Uri.parse("smsto:" + phone);
                        Intent smsIntent = new Intent("android.intent.action.SENDTO", smsUri);
                        startActivity(smsIntent);
                    }

                    @Override
                    public void onCancel() {

                    }

                }, FormField.getFieldValue(ticket.fields, appSettings.getString(AppSettings.KEY_PHONE_FIELD, ""))).show(getSupportFragmentManager(), null);
            }
        });

        this.shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String postMessage = ticket.getShareText();
                postMessage = postMessage.replaceAll("#038;", "");
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                String shareBody = postMessage;
                sharingIntent.setType("text/plain");
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sharingIntent.putExtra("android.intent.extra.SUBJECT", ticket.getTitle());
                sharingIntent.putExtra("android.intent.extra.TEXT", shareBody);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.ticket_share)));
            }
        });

        this.favButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Another ticket's screen may have changed the stored list since this one opened.
                try {
                    favoriteTickets = Ticket.fromJsonList(preferences.getString("pref_info_fav", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isFavorite(ticket).booleanValue()) {
                    removeFavorite();
                    favButton.setText(getResources().getString(R.string.font_awesome_fav_O));
                } else {
                    favoriteTickets.add(ticket);
                    favButton.setText(getResources().getString(R.string.font_awesome_fav));
                }
                try {
                    preferences.putString("pref_info_fav", Ticket.toJsonArray(favoriteTickets).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadSimilarTickets() {
        progressView.start();
        String selectedCityId = new AppPreferences(this.context).getString("pref_filter_selected", "-1");
        JSONObject filterObj = new JSONObject();
        try {
            filterObj.put("city", selectedCityId);
            filterObj.put("category", this.ticket.getCategoryId());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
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
                    for (int i = 0; i < ticketList.size(); i++) {
                        if (((Ticket) ticketList.get(i)).getId() == ticket.getId()) {
                            ticketList.remove(i);
                            break;
                        }
                    }
                    int count = 10;
                    int size = ticketList.size();
                    if (ticketList.size() < 10) {
                        count = ticketList.size();
                    }
                    // Random start indexes; each repeat of an index takes the next ticket, so picks stay distinct and ordered
                    TreeMap<Integer, Integer> itemsCountByIndex = new TreeMap<>();
                    for (int i = 0; i < count; i++) {
                        int index = (int) (Math.random() * (double) (size - count + 1));
                        if (!itemsCountByIndex.containsKey(index)) {
                            itemsCountByIndex.put(index, 0);
                        }
                        itemsCountByIndex.put(index, itemsCountByIndex.get(index) + 1);
                    }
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
                    Toast.makeText(context, translator.translate(getResources().getString(R.string.internet_error)) + "\n" + translator.translate(getResources().getString(R.string.ErrorServer)), 0).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e, int responseCode, CustomDialog dialog) {

            }

            @Override
            public void onError(Exception e, int responseCode) {
                progressView.stop();
                Toast.makeText(context, translator.translate(getResources().getString(R.string.internet_error)) + "\n" + translator.translate(getResources().getString(R.string.ErrorConnection)), 0).show();
            }
        };
        request.execute();
    }

    private void fillTexts() {
        this.titleText.setText(this.ticket.getTitle());
        this.toolbarTitle.setText(this.ticket.getTitle());
        String dateStr = Ticket.formatDate(this.ticket.getDate(), this.context).trim();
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
        this.categoryText.setText(this.ticket.getCategoryName());
        loadDetails();
    }

    private void setupSlider() {
        try {
            Iterator it = this.ticket.getPictures().iterator();
            while (it.hasNext()) {
                this.imageUrls.add(((PictureItem) it.next()).getUrl());
            }
            if (this.imageUrls.size() == 0 && !this.appSettings.getDefaultImage().trim().equals("")) {
                this.imageUrls.add(this.appSettings.getDefaultImage());
            }
            if (this.imageUrls.size() == 0) {
                this.pagerContainer.setVisibility(View.GONE);
                this.collapsingToolbar.getLayoutParams().height = (int) Ticket.dpToPx(this, 50.0f);
                this.appBar.getLayoutParams().height = -2;
                return;
            }
            SliderAdapter adapter = new SliderAdapter(getSupportFragmentManager());
            Iterator urlIterator = this.imageUrls.iterator();
            while (urlIterator.hasNext()) {
                adapter.addFragment(ImagePageFragment.newInstance((String) urlIterator.next(), this.imageUrls, R.layout.fragment_main_slider, this.ticket.getTitle()));
            }
            this.viewPager.setAdapter(adapter);
            this.pageIndicator.setViewPager(this.viewPager);
            if (this.imageUrls.size() < 2) {
                this.pageIndicator.setVisibility(View.INVISIBLE);
            } else {
                startSlider(4);
            }
            if (this.imageUrls.size() == 0) {
                this.viewPager.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            this.pagerContainer.setVisibility(View.GONE);
        }
    }

    public void startSlider(int seconds) {
        if (this.sliderTimer != null) {
            this.sliderTimer.cancel();
        }
        this.sliderTimer = new Timer();
        this.sliderTimer.schedule(new PageRotateTask(), 0, (long) (seconds * 1000));
    }

    public void showMap() {
        this.mapLayout = findViewById(R.id.content_act_show_rl_map);
        this.mapLayout.setVisibility(View.VISIBLE);
        this.mapLayout.getLayoutParams().height = (getScreenWidth() / 4) * 3;
        TextView mapTitleText = findViewById(R.id.content_act_show_txt_map);
        mapTitleText.setTypeface(iconTypeface);
        mapTitleText.setText(this.mapField.getTitle());
        TextView mapLinkText = findViewById(R.id.content_act_show_txt_maplink);
        mapLinkText.setTypeface(iconTypeface);
        mapLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.google.com/maps/search/?api=1&query=#LAT#,#LNG#".replace("#LAT#,#LNG#", mapField.value.trim())));
                startActivity(intent);
            }
        });
        this.mapLayout.touchListener = new MapRelativeLayout.MapTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        };
        initMap();
    }

    public int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    protected synchronized void buildGoogleApi() {
        this.googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == -1) {
            finish();
        }
    }
    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        String[] latLng = this.mapField.value.split(",");
        if (latLng.length != 2) {
            this.mapLayout.setVisibility(View.GONE);
            return;
        }
        MarkerOptions markerOptions = new MarkerOptions();
        LatLng latLng2 = new LatLng(Double.valueOf(latLng[0]).doubleValue(), Double.valueOf(latLng[1]).doubleValue());
        markerOptions.position(latLng2);
        markerOptions.title(this.translator.translate(this.mapField.getTitle()));
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(300.0f));
        this.mapMarker = this.googleMap.addMarker(markerOptions);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng2, 14.0f));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, "onConnectionFailed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(this, "onConnectionSuspended", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(1);
        this.context = this;
        this.preferences = new AppPreferences(this.context);
        this.directionHelper = new RtlHelper(this.context);
        this.directionHelper.setDirection(this.preferences.getString("pref_direction", RtlHelper.RTL));
        this.appSettings = new AppSettings(this.preferences.getString("pref_setting", "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
        this.translator = new Translator(this, this.preferences.getInt("pref_language", 1));
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(-2147483648);
            window.setStatusBarColor(Color.parseColor("#" + this.appSettings.getValue(AppSettings.BAR_BG_COLOR)));
        }
        if (this.preferences.getString("pref_direction", RtlHelper.RTL).equals(RtlHelper.RTL)) {
            getWindow().getDecorView().setLayoutDirection(1);
        } else {
            getWindow().getDecorView().setLayoutDirection(0);
        }
        setContentView((int) R.layout.act_show_tickets);
        try {
            this.ticket = TicketParser.parseTicket(getIntent().getExtras().getString("ext_json_tickets"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.favoriteTickets = Ticket.fromJsonList(this.preferences.getString("pref_info_fav", ""));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        initViews();
        fillTexts();
        setListeners();
        loadSimilarTickets();
        setupSlider();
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
        if (this.mapMarker != null) {
            this.mapMarker.remove();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions.position(latLng);
        markerOptions.title("موقعیت جاری");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(300.0f));
        this.mapMarker = this.googleMap.addMarker(markerOptions);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
        LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap2) {
        this.googleMap = googleMap2;
        if (this.googleMap != null) {
            this.googleMap.setMyLocationEnabled(false);
            buildGoogleApi();
            this.googleApiClient.connect();
        }
    }

    Boolean isFavorite(Ticket ticket) {
        boolean result = false;
        for (Ticket item : this.favoriteTickets) {
            if (item.getId() == ticket.getId()) {
                result = true;
            }
        }
        return Boolean.valueOf(result);
    }

    private void showSimilarList(final List<Ticket> tickets) {
        if (tickets.size() != 0) {
            View headerView = getLayoutInflater().inflate(R.layout.inflate_liner, null);
            TextView titleText = (TextView) headerView.findViewById(R.id.inflate_liner_txt);
            titleText.setText(translator.translate(getResources().getString(R.string.ticket_similar)));
            titleText.setTypeface(iconTypeface);
            ((Button) headerView.findViewById(R.id.inflate_liner_btnmore)).setVisibility(View.GONE);
            if (this.preferences.getString("pref_direction", RtlHelper.RTL).equals(RtlHelper.RTL)) {
                titleText.setTextDirection(4);
            } else {
                titleText.setTextDirection(3);
            }
            contentLayout.addView(headerView);
            View listView = getLayoutInflater().inflate(R.layout.inflate_recyclerview, null);
            RecyclerView recyclerView = listView.findViewById(R.id.inflate_recyclerview_reclist);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.addItemDecoration(new SpacingItemDecoration(4, 4, 2, 2));
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(1048576);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(1);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(new TicketAdapter2(this, R.layout.cell_adp_ticket, tickets));
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.ItemClickCallback() {
                @Override
                public void onItemClick(View view, int position) {
                    startActivity(new Intent(context, Act_ShowTickets.class).putExtra("ext_json_tickets", ((Ticket) tickets.get(position)).toJson()));
                }
            }));
            contentLayout.addView(listView);
        }
    }

    public String buildTicketRow(String _src, String _key, String _value, String _dir, String _bgcolor, String _txtcolor) {
        return "<div style=\"direction: " + _dir + ";background-color: " + _bgcolor + "; margin-bottom:0px\" >  " +
                "<img src=\"" + _src + "\" style=\"max-height: 24px;max-width: 24px;float: " + (_dir.equals("ltr") ? "left" : "right") + "\" />  " +
                "<span style=\"color:" + _txtcolor + "\">" + _key + " : " + _value + "</span></div><hr>";
    }

    public String buildMetaRow(String _key, String _value, String _dir, String _bgcolor, String _txtcolor) {
        return "<div style=\"direction: " + _dir + ";background-color: " + _bgcolor + "; margin-bottom:0px\" >" +
                "<span style=\"color:" + _txtcolor + "\">" + _key + " : " + _value + "</span></div>";
    }

    public String getNameByMetaUser(String metaUser) {
        for (int i = 0; i < this.appSettings.getMetaUsers().length(); i++) {
            try {
                JSONObject jsonObject = this.appSettings.getMetaUsers().getJSONObject(i);
                if (jsonObject.getString("metauser").equals(metaUser)) {
                    return jsonObject.getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return metaUser;
    }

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

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.toLowerCase().contains("tel:")) {
                startActivity(new Intent("android.intent.action.DIAL", Uri.parse(url)));
            } else {
                if (url.indexOf(".png") <= 0 && url.indexOf(".jpg") <= 0) {
                    if (url.toLowerCase().contains("telegram") || url.toLowerCase().contains("t.me") || url.toLowerCase().contains("tlgrm.me") || url.toLowerCase().contains("tg:")) {
                        if (AppInstallChecker.isInstalled(Act_ShowTickets.this.getApplicationContext(), "org.telegram.messenger")) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            intent.setPackage("org.telegram.messenger");
                            startActivity(intent);
                        } else {
                            try {
                                Intent i = new Intent("android.intent.action.VIEW");
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }
                                catch (Exception e) {
                            }
                        }
                    } else {
                        Intent i2 = new Intent("android.intent.action.VIEW");
                        i2.setData(Uri.parse(url));
                        startActivity(i2);
                    }
                } else {
                    Intent webIntent = new Intent(Act_ShowTickets.this.context, Act_Webview.class);
                    webIntent.putExtra(Act_Webview.EXTRA_URL, url);
                    startActivity(webIntent);
                }
            }
            return true;
        }
    }

    class PageRotateTask extends TimerTask {

        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentPage >= imageUrls.size()) {
                        currentPage = 0;
                    }
                    viewPager.setCurrentItem(currentPage++);
                }
            });
        }
    }
}
