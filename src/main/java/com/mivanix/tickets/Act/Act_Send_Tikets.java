/*
 * Runs the screen where a user fills in and submits a ticket for the category passed in the
 * launching intent. onCreate loads the stored settings and colours, then calls initViews,
 * loadFields, initListeners and applyColors in that order. loadFields fetches the category's field
 * definitions, and buildFormFields turns each one into a view that writes its value into the
 * shared formData JSON under the field's key, while camera and gallery results fill the pictures
 * list. The send buttons take one of two paths: with no stored login, validateAndSend checks the
 * email and posts through TicketRequest; otherwise prepareSend and sendTicket post through
 * ApiRequest. A map field asks for coarse location, shows a map, and stores the chosen point in
 * formData as "lat,lng".
 */
package com.mivanix.tickets.Act;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.Custom.DrawableBuilder;
import com.mivanix.tickets.Custom.MapRelativeLayout;
import com.mivanix.tickets.Custom.PaymentDialog;
import com.mivanix.tickets.Custom.PhotoSourceDialog;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.Module_Register.model.LoginInfo;
import com.mivanix.tickets.Module_Register.model.RegisterForm;
import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.PhotoAdapter;
import com.mivanix.tickets.adapter.PriceSpinnerAdapter;
import com.mivanix.tickets.config.FeatureFlags;
import com.mivanix.tickets.fragment.MultiChoiceDialog;
import com.mivanix.tickets.fragment.TextInputDialog;
import com.mivanix.tickets.util.AppPreferences;
import com.mivanix.tickets.image.ImageLoader;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Category;
import com.mivanix.tickets.model.FieldStyles;
import com.mivanix.tickets.model.FormField;
import com.mivanix.tickets.model.PaymentArgs;
import com.mivanix.tickets.model.PictureItem;
import com.mivanix.tickets.model.Price;
import com.mivanix.tickets.model.Ticket;
import com.mivanix.tickets.model.Validator;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.network.DetailRequest;
import com.mivanix.tickets.network.TicketRequest;
import com.mr2app.multilan.Translator;
import com.rey.material.widget.ProgressView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map callback, location-client callback and location listener, so
 * onMapReady, onConnected and onLocationChanged all work on the same googleMap, apiClient and
 * mapMarker fields.
 */
public class Act_Send_Tikets extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    TextView categoryLabel;
    /**
     * Request code for the camera intent; the gallery chooser uses the literal 2, and
     * onActivityResult tells the two apart by these codes.
     */
    final static int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * onActivityResult reads the "state" extra of a result with this request code into stateText.
     */
    final static int REQUEST_SELECT_STATE = 6;
    LinearLayout formContainer;
    GoogleApiClient apiClient;
    RelativeLayout loaderLayout;
    ProgressView progressView;
    Spinner priceSpinner;
    RelativeLayout priceLayout;
    Typeface fontTypeface;
    TextView barAddText, barAppName;
    TextView barAddIcon;
    RelativeLayout barLayout;
    LinearLayout barBackLayout, barSendLayout;
    Snackbar snackbar;
    MapRelativeLayout mapLayout;
    /**
     * The one marker shown on the map; every placement path removes the previous marker before
     * adding a new one, so at most one stays visible.
     */
    Marker mapMarker;

    AppPreferences prefs;
    RtlHelper rtl;
    Translator translator;
    AppSettings settings;
    Context context;
    RegisterForm registerForm;
    LoginInfo loginInfo;

    TextView freeLabel;
    Typeface iconTypeface;
    TextView freeIcon;
    RecyclerView picList;
    LinearLayoutManager layoutManager;
    RelativeLayout freeLayout;
    RelativeLayout specialLayout;
    RelativeLayout ruleLayout;
    TextView ruleLabel;
    ImageView ruleIcon;
    TextView specialLabel;
    ImageView specialIcon;
    Button sendButton;
    /**
     * Numeric twin of specialChecked, 1 when the special option is ticked and 0 otherwise; it is
     * what both send paths pass as the special value.
     */
    public int specialValue = 0;
    RelativeLayout picButtonLayout;
    TextView picIcon;
    TextView picLabel;
    ScrollView scrollView;
    CardView loginCard;
    EditText titleEdit, desEdit, emailEdit;

    String stateText = "";
    /**
     * Values of the dynamic form fields keyed by field key; title and content are never stored
     * here. Text fields store strings, checkbox fields store a JSONArray, and the map field stores
     * "lat,lng".
     */
    JSONObject formData = new JSONObject();
    PhotoAdapter.Listener photoListener;
    PhotoAdapter photoAdapter;
    /**
     * Pictures attached to the ticket, filled from camera and gallery results and trimmed by the
     * adapter's remove callback; the add button caps its size at the max-pictures setting.
     */
    List<PictureItem> pictures = new ArrayList<>();
    boolean specialChecked = false;
    /**
     * Starts false and becomes true either through the rule checkbox or in initViews when the rule
     * is disabled; both send paths refuse to post while it is false.
     */
    boolean ruleAccepted = false;
    public Category category = null;
    /**
     * Price options for list pricing, filled in buildFormFields; an index into this list matches a
     * position in priceSpinner.
     */
    List<Price> prices = new ArrayList<>();
    /**
     * Field definitions from the server; it stays empty until the fields request succeeds, so
     * findMissingRequired finds nothing to check before that.
     */
    List<FormField> fields = new ArrayList<>();
    SupportMapFragment mapFragment;
    GoogleMap googleMap;
    LocationRequest locationRequest;
    /**
     * The field shown as the map; showMapField sets it before any map or location callback can
     * run, and those callbacks use its title for the marker.
     */
    FormField selectedField;
    public Bitmap lastBitmap;

    String mainColor, barTextColor, inputBgColor, inputTextColor, pageBgColor;
    /**
     * Defaults to 1 and is replaced by the stored login's user id in sendTicket; the market
     * payment arguments also use it.
     */
    int userId = 1;
    /**
     * Set from the "total" of a send response and only overwritten when a response carries that
     * key; a value above zero opens the payment dialog.
     */
    Double totalPrice = 0d;
    /**
     * Finds views and fills the static texts. It uses prefs, settings, translator and
     * the colour strings set in onCreate, so it must run after them and before initListeners and
     * applyColors.
     */
    private void initViews() {
        // The register form settings decide, when the register feature is on and the form's mode
        // is 1, the email field's input type, its hint and how validateAndSend checks it.
        registerForm = new RegisterForm(prefs.getString("pref_register_frm", ""));
        // The category arrives as a JSON string extra; getExtras() is used without a null check,
        // so this screen must be started with extras.
        String jsonCategory=getIntent().getExtras().getString("json_cat");
        category = Category.fromJson(jsonCategory);
        fontTypeface = AppPreferences.getTypeface(context);
        // Icon font used to draw glyph characters in the bar icon, picture icon and free icon text
        // views.
        iconTypeface = Typeface.createFromAsset(getAssets(), "font/fontawesome-webfont.ttf");
        loaderLayout = findViewById(R.id.act_send_tickets_rl_loader);
        progressView = findViewById(R.id.act_send_tickets_pview);
        // The progress animation runs until the fields request in loadFields returns, which stops
        // it.
        progressView.start();
        priceSpinner = findViewById(R.id.act_send_tickets_spn_siprice);
        priceLayout = findViewById(R.id.act_send_tickets_rl_siprice);
        formContainer = findViewById(R.id.act_send_tickets_Lnmain);
        loginCard = findViewById(R.id.card_view_email);
        categoryLabel = findViewById(R.id.act_send_tickets_txt_valuecat);
        categoryLabel.setTypeface(fontTypeface);
        scrollView = findViewById(R.id.act_send_tickets_scroll);
        mapLayout = findViewById(R.id.act_send_tickets_rl_map);
        // Price suffix for the category label; it stays empty unless pricing is per category.
        String tmb="";
        // In per-category pricing the category id is a key in settings whose value is the
        // price, and "0" means free. The suffix is shown only when prices are enabled.
        if (settings.getValue(AppSettings.PRICE_TYPE_KEY).equals(AppSettings.PRICE_TYPE_CATEGORY)) {
            if (settings.getCategoryPrice(category.getId()).equals("0")) {
                tmb = String.format(" (%s) ", String.format("%s", translator.translate(context.getResources().getString(R.string.act_send_tickets_str_txtfree))));

            } else {
                tmb = String.format(" (%s %s) ", Ticket.formatNumber(settings.getCategoryPrice(category.getId())), settings.getValue(AppSettings.CURRENCY));
            }
        }

        // Boolean.valueOf is true only for the text "true", ignoring case, so a missing or other
        // value hides the price suffix.
        if (Boolean.valueOf(settings.getValue(AppSettings.PRICE_ENABLED_KEY)) == true) {
            categoryLabel.setText(category.getName() + tmb);
        } else {
            categoryLabel.setText(category.getName());
        }

        barAddText = findViewById(R.id.bar_txt_addtikets);
        barAppName = findViewById(R.id.bar_txt_appname);
        barAddIcon = findViewById(R.id.bar_img_addtikets);
        barAddText.setTypeface(fontTypeface);
        barAppName.setTypeface(fontTypeface);
        barAddIcon.setTypeface(iconTypeface);
        barAddIcon.setText(getResources().getString(R.string.font_awesome_ok));
        barBackLayout = findViewById(R.id.bar_rl_back);
        barSendLayout = findViewById(R.id.bar_ln_sendtikets);
        picLabel = findViewById(R.id.act_send_tickets_txtpic);
        picLabel.setTypeface(fontTypeface);
        titleEdit = findViewById(R.id.act_send_tickets_edt_title);
        titleEdit.setTypeface(fontTypeface);
        titleEdit.setSingleLine(true);
        emailEdit = findViewById(R.id.act_send_tickets_edt_email);
        emailEdit.setTypeface(fontTypeface);

        // With the register feature on and register mode 1, the login field takes the register
        // form's input type and hint; otherwise its hint comes from the settings' email label or
        // the default hint resource.
        if (FeatureFlags.isEnabled("F-register") &&
                registerForm.getMode() == 1) {
            emailEdit.setInputType(registerForm.getInputType());
            emailEdit.setHint(registerForm.getHint(context));
        } else {
            emailEdit.setHint(settings.getString(AppSettings.EMAIL_KEY, getResources().getString(R.string.hint_email)));
        }
        // The icon URL for the "post_title" style is read from the stored settings JSON, or from
        // the built-in default settings JSON when nothing is stored yet.
        String imageUrl=FieldStyles.getImageUrl(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"),
                "post_title");
        // When the icon loads, it is sized to 24dp and placed on the start side of the title
        // field, at the right for right-to-left and at the left otherwise, and the hint is set to
        // the text passed to the loader.
        ImageLoader loadImageTask = new ImageLoader(
                context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View current_view, String imageText, String imgeUrl) {
                if (current_view instanceof EditText) {
                    EditText tv = (EditText) current_view;
                    Drawable iconDrawable = new BitmapDrawable(getResources(), bitmap);
                    iconDrawable.setBounds(0, 0, (int) Ticket.dpToPx(context, 24),
                            (int) Ticket.dpToPx(context, 24));
                    // The drawable is built before the null check; a null bitmap drops it, so the
                    // title field shows no icon.
                    if (bitmap == null) {
                        iconDrawable = null;
                    }
                    // The direction here comes from the "pref_direction" preference with its
                    // default, not from the rtl field built in onCreate.
                    RtlHelper rtlHelper = new RtlHelper(context);
                    rtlHelper.setDirection(prefs.getString("pref_direction",
                            RtlHelper.DEFAULT_DIRECTION));
                    if (rtlHelper.isRtl()) {
                        tv.setCompoundDrawables(null, null, iconDrawable, null);
                    } else {
                        tv.setCompoundDrawables(iconDrawable, null, null, null);
                    }
                    tv.setHint(imageText);
                }
            }

            @Override
            public void onImageFailed(View current_view, String imageText, String imgeUrl) {
                EditText tv = (EditText) current_view;
                tv.setHint(imageText);
            }
        }, titleEdit, "\u0639\u0646\u0648\u0627\u0646 \u0622\u06af\u0647\u06cc", "");
        loadImageTask.load(imageUrl);
        // The same fixed hint text passed to the loader is set at once, so the title field has a
        // hint before the icon load finishes or fails.
        titleEdit.setHint("\u0639\u0646\u0648\u0627\u0646 \u0622\u06af\u0647\u06cc");
        desEdit = findViewById(R.id.act_send_tickets_edt_des);
        desEdit.setTypeface(fontTypeface);

        ImageView des_editImg = findViewById(R.id.act_send_tickets_img_des);


        // The image beside the description is hidden when its bitmap is null or the load fails,
        // and shown with the bitmap otherwise.
        ImageLoader loadImageTask2 = new ImageLoader(
                context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View current_view, String imageText, String imgeUrl) {
                if (current_view instanceof ImageView) {
                    ImageView field_img = (ImageView) current_view;
                    if (bitmap==null) {
                        field_img.setVisibility(View.GONE);
                    }

                    field_img.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onImageFailed(View current_view, String imageText, String imgeUrl) {
                current_view.setVisibility(View.GONE);
            }
        }, des_editImg, "", "");

        loadImageTask2.load(FieldStyles.getImageUrl(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"),
                "post_content"));

        // The joined title and max-pictures text holds a "@#" placeholder that is replaced by the
        // max-pictures setting.
        String addPhotoBaseStr = translator.translate(getResources().getString(R.string.dialog_add_pic_strtitle)) + " " + translator.translate(getResources().getString(R.string.dialog_add_pic_strmaxpic));
        String sPeice;
        sPeice = addPhotoBaseStr.replace("@#", settings.getValue(AppSettings.MAX_PICS_KEY));

        picLabel.setText(sPeice);

        ruleLayout = findViewById(R.id.act_send_tickets_rlrule);
        ruleLabel = findViewById(R.id.act_send_tickets_txtrule);
        ruleLabel.setTypeface(fontTypeface);
        // A disabled rule hides its row and counts as accepted, so both send paths pass the rule
        // check without user action.
        if (settings.getRule().enabled == false) {
            ruleLayout.setVisibility(View.GONE);
            ruleAccepted = true;
        } else {
            ruleLabel.setText(settings.getRule().title);
        }

        picIcon = findViewById(R.id.act_send_tickets_icpic);
        picIcon.setTypeface(iconTypeface);
        picIcon.setText(getResources().getString(R.string.font_awesome_gallery));
        ruleIcon = findViewById(R.id.act_send_tickets_icrule);
        picButtonLayout = findViewById(R.id.act_send_tickets_rlpic);

        specialLabel = findViewById(R.id.act_send_tickets_txtspiceal);
        specialLabel.setTypeface(fontTypeface);
        // The "#" in the special-option text is replaced by the special price setting as it
        // stands, unformatted.
        String txtSpecial = translator.translate(getResources().getString(R.string.act_send_tickets_str_txtspecial2));
        String sSpecialPrice = txtSpecial.replace("#", settings.getValue(AppSettings.SPECIAL_PRICE));
        specialLabel.setText(sSpecialPrice);
        specialIcon = findViewById(R.id.act_send_tickets_icspiceal);
        freeLabel = findViewById(R.id.act_send_tickets_txtfree);
        freeLabel.setTypeface(fontTypeface);
        freeIcon = findViewById(R.id.act_send_tickets_icfree);
        freeIcon.setTypeface(iconTypeface);
        freeIcon.setText(getResources().getString(R.string.font_awesome_ok));
        picList = findViewById(R.id.act_send_tickets_lstpic);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        picList.setLayoutManager(layoutManager);
        sendButton = findViewById(R.id.act_send_tickets_btnsend);
        sendButton.setTypeface(fontTypeface);
        specialLayout = findViewById(R.id.act_send_tickets_rlspiceal);
        freeLayout = findViewById(R.id.act_send_tickets_rlfree);
        barLayout = findViewById(R.id.bar);


        freeLabel.setTextColor(Color.parseColor("#" + mainColor));
        freeIcon.setTextColor(Color.parseColor("#" + mainColor));
        categoryLabel.setTextColor(Color.parseColor("#" + mainColor));

        // The special option always starts unticked; specialChecked and specialValue must stay in
        // step because the send paths read both.
        specialChecked = false;
        specialValue = 0;
        int maxPrice = 0;
        // The special price must parse as a whole number above zero, and prices must be enabled,
        // for the special row to show. For example "2000" shows it, while "20.5" or an empty value
        // throws, falls back to 0 and hides it.
        try {
            maxPrice = Integer.parseInt(settings.getValue(AppSettings.SPECIAL_PRICE));

        } catch (Exception er) {
            maxPrice = 0;
        }
        if (maxPrice > 0 && Boolean.valueOf(settings.getValue(AppSettings.PRICE_ENABLED_KEY)) == true) {
            specialLayout.setVisibility(View.VISIBLE);
        } else {
            specialLayout.setVisibility(View.GONE);
        }

        // Text direction follows the rtl helper; the login field is also aligned to the matching
        // side, since its gravity is set explicitly.
        if (rtl.isRtl()) {
            titleEdit.setTextDirection(View.TEXT_DIRECTION_RTL);
            desEdit.setTextDirection(View.TEXT_DIRECTION_RTL);
            picLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
            picIcon.setTextDirection(View.TEXT_DIRECTION_RTL);
            emailEdit.setTextDirection(View.TEXT_DIRECTION_RTL);
            emailEdit.setGravity(Gravity.RIGHT);

        } else {
            titleEdit.setTextDirection(View.TEXT_DIRECTION_LTR);
            desEdit.setTextDirection(View.TEXT_DIRECTION_LTR);
            picLabel.setTextDirection(View.TEXT_DIRECTION_LTR);
            picIcon.setTextDirection(View.TEXT_DIRECTION_LTR);
            emailEdit.setTextDirection(View.TEXT_DIRECTION_LTR);
            emailEdit.setGravity(Gravity.LEFT);

        }

        // The login card shows only when no login is stored; the same empty check in the send
        // listeners picks validateAndSend over prepareSend.
        if (prefs.getString("pref_info_login", "").equals("")) {
            loginCard.setVisibility(View.VISIBLE);
        } else {
            loginCard.setVisibility(View.GONE);
            titleEdit.requestFocus();
        }

    }

    /**
     * Fetches the field definitions for the category id in the "ext_idcat" extra, which is a
     * separate extra from the category JSON. On success it hides the loader and builds the form;
     * on error it stops the spinner and shows a toast, but the loader layout stays visible and
     * fields stays empty.
     */
    private void loadFields() {
        DetailRequest detailRequest = new DetailRequest(context,
                ApiUrls.getFieldsUrl(getIntent().getExtras().getString("ext_idcat")));
        detailRequest.setListener(new DetailRequest.FetchFieldsListener() {
            @Override
            public void onSuccess(String response, int responseCode) {
                progressView.stop();
                loaderLayout.setVisibility(View.GONE);
                fields = FormField.parseFields(response);
                buildFormFields();
            }

            @Override
            public void onError(Exception e, int responseCode) {
                progressView.stop();
                Toast.makeText(context, translator.translate(getResources().getString(R.string.internet_error)) + "\n"
                        + translator.translate(getResources().getString(R.string.ErrorConnection)), Toast.LENGTH_SHORT).show();
            }
        });
        detailRequest.execute();
    }

    /**
     * Called only after coarse location is granted, or directly below API 23; getMapAsync later
     * calls onMapReady on this activity.
     */
    private void initMap() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.act_send_tickets_map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Runs on the fields response. It fills the price spinner, reloads the stored login, and adds
     * one view per field into formContainer in the order the server sent them.
     */
    private void buildFormFields() {
        prices = Price.parseList(settings.getPriceJson());
        PriceSpinnerAdapter priceSpinnerAdapter = new PriceSpinnerAdapter(
                context, R.layout.adp_cell_singleprice, prices);
        priceSpinner.setAdapter(priceSpinnerAdapter);

        // An empty or malformed stored login throws JSONException, which is only printed, so
        // loginInfo keeps its previous value, which is null on first use.
        try {
            loginInfo = new LoginInfo(new JSONObject(
                    prefs.getString("pref_info_login", "")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Title and content have fixed edit texts, so they get no dynamic view and no formData
        // entry. Every other key is set to "" first, so findMissingRequired can read it before the
        // user touches it.
        for (FormField field : fields) {
            if (field.getKey().equals("post_title") || field.getKey().equals("post_content")) {
                continue;
            }
            try {
                formData.put(field.getKey(), "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The field whose key matches the map-field setting is shown as the map instead of a
            // view of its own type, and the loop moves on.
            if (field.getKey().equals(settings.getString(AppSettings.KEY_MAP_FIELD, ""))) {
                showMapField(field);
                continue;
            }
            // Drop-down, checkbox and radio share the tappable choice view and differ only in
            // which dialog it opens. An unknown type gets no view but keeps its "" entry, so if it
            // is required it blocks sending.
            switch (field.getType()) {
                case "text box":
                    addTextBoxField(field);
                    break;
                case "text area":
                    addTextAreaField(field);
                    break;
                case "drop-down":
                    addChoiceField(field);
                    break;
                case "checkbox":
                    addChoiceField(field);
                    break;
                case "radio":
                    addChoiceField(field);
                    break;
                default:
                    break;
            }
        }
        // The whole view tree is translated again here, because the field views were added after
        // onCreate translated it.
        translator.translate(getWindow().getDecorView().getRootView());
    }

    /**
     * The colour settings are hex digits without "#", so each is prefixed before parsing; a value
     * Color.parseColor can't read throws and stops this method at that point.
     */
    private void applyColors() {
        barLayout.setBackgroundColor(Color.parseColor("#" + mainColor));
        barAddText.setTextColor(Color.parseColor("#" + barTextColor));
        barAppName.setTextColor(Color.parseColor("#" + barTextColor));
        barAddIcon.setTextColor(Color.parseColor("#" + barTextColor));
        sendButton.setTextColor(Color.parseColor("#" + barTextColor));
        picButtonLayout.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        picLabel.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        picIcon.setTextColor(Color.parseColor("#" + inputTextColor));
        picLabel.setTextColor(Color.parseColor("#" + inputTextColor));
        mapLayout.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        ruleLayout.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        ruleLabel.setTextColor(Color.parseColor("#" + inputTextColor));
        // Both checkbox icons start as the blank box tinted with the field text colour; the click
        // listeners swap in the ticked box with the accent colour.
        DrawableBuilder builder = DrawableBuilder.create(context);
        builder.setColor("#" + inputTextColor);
        builder.setIcon(R.drawable.ic_check_box_outline_blank_black_24dp);
        builder.apply();
        ruleIcon.setImageDrawable(builder.getDrawable());
        specialLayout.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        specialLabel.setTextColor(Color.parseColor("#" + inputTextColor));
        builder = DrawableBuilder.create(context);
        builder.setColor("#" + inputTextColor);
        builder.setIcon(R.drawable.ic_check_box_outline_blank_black_24dp);
        builder.apply();
        specialIcon.setImageDrawable(builder.getDrawable());
        priceLayout.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        priceSpinner.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        categoryLabel.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        categoryLabel.setTextColor(Color.parseColor("#" + inputTextColor));
        titleEdit.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        titleEdit.setTextColor(Color.parseColor("#" + inputTextColor));
        titleEdit.setHintTextColor(Color.parseColor("#" + inputTextColor));
        emailEdit.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        loginCard.setCardBackgroundColor(Color.parseColor("#" + inputBgColor));
        emailEdit.setTextColor(Color.parseColor("#" + inputTextColor));
        emailEdit.setHintTextColor(Color.parseColor("#" + inputTextColor));
        desEdit.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        desEdit.setTextColor(Color.parseColor("#" + inputTextColor));
        desEdit.setHintTextColor(Color.parseColor("#" + inputTextColor));
        View des_dedit = findViewById(R.id.act_send_tickets_rl_edt_des);
        des_dedit.setBackgroundColor(Color.parseColor("#" + inputBgColor));

        sendButton.setBackgroundColor(Color.parseColor("#" + mainColor));
        RelativeLayout p = findViewById(R.id.act_send_tickets);
        p.setBackgroundColor(Color.parseColor("#" + pageBgColor));
        loaderLayout.setBackgroundColor(Color.parseColor("#" + pageBgColor));
        // The price spinner row shows only with list pricing and prices enabled, which matches the
        // cases where the send paths read the spinner's selection.
        if (settings.getValue(AppSettings.PRICE_TYPE_KEY).equals(AppSettings.PRICE_TYPE_LIST) && Boolean.valueOf(settings.getValue(AppSettings.PRICE_ENABLED_KEY)) == true) {
            priceLayout.setVisibility(View.VISIBLE);
        } else {
            priceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the title of the first field, in server order, whose required flag is "1" and whose
     * formData value is "", or "" when none is missing. For example, with a required "brand" still
     * "" and an optional "color", it returns brand's title. Callers translate the title and show
     * it in a toast.
     */
    private String findMissingRequired() {
        for (FormField field : fields) {
            // Title and content are skipped because they have no formData entry and are checked by
            // the callers on their own edit texts.
            if (field == null){  continue;}
            if (field.getKey().equals("post_title") || field.getKey().equals("post_content")) {
                continue;
            }
            try {
                if (field.getRequired().equals("1") &&
                        formData.getString(field.getKey()).equals("")) {
                    return field.getTitle();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private void initListeners() {
        // Removing a picture rebuilds the adapter from the shared pictures list, so the strip
        // matches the list at once.
        photoListener = new PhotoAdapter.Listener() {
            @Override
            public void onSelect(PictureItem pictureItem) {
                pictures.remove(pictureItem);
                photoAdapter = new PhotoAdapter(context, R.layout.cell_adp_picticket, pictures, photoListener);
                picList.setAdapter(photoAdapter);
            }
        };

        picButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A max-pictures setting that does not parse as an integer counts as 0, and then
                // every tap shows the limit toast.
                int maxPic = 0;
                try {
                    maxPic = Integer.parseInt(settings.getValue(AppSettings.MAX_PICS_KEY));

                } catch (Exception er) {
                    maxPic = 0;
                }

                // For example, with a max of 5 and 5 pictures attached, the toast text has "#"
                // replaced by 5 and no source dialog opens.
                if (pictures.size() >= maxPic) {
                    String sToastMaxPic = translator.translate(getResources().getString(R.string.act_send_tickets_str_ToastMaxPic));
                    String sToastMaxPic2 = sToastMaxPic.replace("#", String.valueOf(maxPic));
                    Toast.makeText(context, sToastMaxPic2, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    PhotoSourceDialog dialog = new PhotoSourceDialog(Act_Send_Tikets.this,
                            new PhotoSourceDialog.PhotoSourceListener() {
                                @Override
                                public void onCamera() {
                                    // The camera intent starts only when some app can handle it,
                                    // and its result comes back with code 1 in onActivityResult.
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                    }
                                }

                                @Override
                                public void onGallery() {
                                    // The gallery chooser allows multiple selection; its result
                                    // returns with code 2 and may carry either clip data or a
                                    // single URI.
                                    Intent intent = new Intent()
                                            .setType("image/*")
                                            .setAction(Intent.ACTION_GET_CONTENT);
                                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                    Intent chooser = Intent.createChooser(intent, "Choose a file");
                                    startActivityForResult(chooser, 2);
                                }
                            });
                    dialog.show();

                }
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
            }
        });

        // With no stored login the email checks and TicketRequest path run; with a stored login
        // the pricing is worked out in prepareSend and sendTicket posts it.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getString("pref_info_login", "").equals("")) {
                    validateAndSend();
                } else {
                    prepareSend();
                }
            }
        });

        // The bar's send control runs the same choice as the send button.
        barSendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefs.getString("pref_info_login", "").equals("")) {
                    validateAndSend();
                } else {
                    prepareSend();
                }

            }
        });

        specialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Toggles the special option, keeping specialChecked and specialValue in step. The ticked
        // state uses the accent setting, or its default, for the label and a ticked box; the
        // unticked state goes back to the field text colour and the blank box.
        specialIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (specialChecked == true) {
                    specialChecked = false;
                    specialValue = 0;
                    specialLabel.setTextColor(Color.parseColor("#" + inputTextColor));
                    DrawableBuilder builder = DrawableBuilder.create(context);
                    builder.setColor("#" + inputTextColor);
                    builder.setIcon(R.drawable.ic_check_box_outline_blank_black_24dp);
                    builder.apply();
                    specialIcon.setImageDrawable(builder.getDrawable());
                } else {
                    specialChecked = true;
                    specialValue = 1;
                    specialLabel.setTextColor(Color.parseColor("#" + settings.getString(AppSettings.ACCENT_KEY, AppSettings.ACCENT_DEFAULT)));
                    DrawableBuilder builder = DrawableBuilder.create(context);
                    builder.setColor("#" + settings.getString(AppSettings.ACCENT_KEY, AppSettings.ACCENT_DEFAULT));
                    builder.setIcon(R.drawable.ic_check_box_black_24dp);
                    builder.apply();
                    specialIcon.setImageDrawable(builder.getDrawable());
                }
            }
        });

        // Clears the special option's flags and recolours the labels; the special icon's drawable
        // is not changed here.
        freeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                specialLabel.setTextColor(Color.parseColor("#" + inputTextColor));
                freeLabel.setTextColor(Color.parseColor("#" + mainColor));
                freeIcon.setTextColor(Color.parseColor("#" + mainColor));
                specialChecked = false;
                specialValue = 0;
            }
        });

        // Opens the rule page URL from the settings in the web view activity.
        ruleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Act_Send_Tikets.this, Act_Webview.class)
                        .putExtra(Act_Webview.EXTRA_URL, settings.getRule().url));
            }
        });

        // Flips ruleAccepted and swaps the rule icon and label colour between the accent-coloured
        // ticked box and the plain blank box.
        ruleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ruleAccepted == false) {
                    ruleLabel.setTextColor(Color.parseColor("#" + settings.getString(AppSettings.ACCENT_KEY, AppSettings.ACCENT_DEFAULT)));
                    DrawableBuilder builder = DrawableBuilder.create(context);
                    builder.setColor("#" + settings.getString(AppSettings.ACCENT_KEY, AppSettings.ACCENT_DEFAULT));
                    builder.setIcon(R.drawable.ic_check_box_black_24dp);
                    builder.apply();
                    ruleIcon.setImageDrawable(builder.getDrawable());
                    ruleAccepted = true;
                } else {
                    ruleLabel.setTextColor(Color.parseColor("#" + inputTextColor));

                    DrawableBuilder builder = DrawableBuilder.create(context);
                    builder.setColor("#" + inputTextColor);
                    builder.setIcon(R.drawable.ic_check_box_outline_blank_black_24dp);
                    builder.apply();
                    ruleIcon.setImageDrawable(builder.getDrawable());
                    ruleAccepted = false;
                }
            }
        });

    }


    /**
     * On API 23 and above, adds the permission to the list when it is not granted. It returns
     * false only when the permission was added and no rationale should be shown, and true in every
     * other case, including below API 23.
     */
    private boolean addPermissionIfMissing(List<String> permissions, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
                if (!shouldShowRequestPermissionRationale(permission)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Checks run in this order: category, login field, title, required images, description,
     * required fields, rule acceptance. The first failure shows a toast and returns, so nothing is
     * sent until all pass.
     */
    private void validateAndSend() {
        if (category == null) {
            Toast.makeText(context, translator.translate(getResources().getString(R.string.act_send_tickets_str_alert_nullcat)),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // In register mode 1 the login field goes through Validator.isValidInput with the register
        // form's hint as its label; otherwise it must pass Validator.isValidEmail with the
        // settings' email label.
        if (FeatureFlags.isEnabled("F-register") &&
                registerForm.getMode() == 1) {
            if (emailEdit.getText().toString().length() == 0) {

                String sHintEmail = translator.translate(registerForm.getHint(context));

                String sIsEmpty = translator.translate(getResources().getString(R.string.is_not_correct));
                Toast.makeText(context, String.format("%s%s", sHintEmail, " " + sIsEmpty), Toast.LENGTH_SHORT).show();
                return;
            } else if (!Validator.isValidInput(emailEdit.getText().toString())) {

                String sHintEmail = translator.translate(registerForm.getHint(context));

                String sIncorrect = translator.translate(getResources().getString(R.string.is_not_correct));
                Toast.makeText(context, String.format("%s %s", sHintEmail, sIncorrect), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (emailEdit.getText().toString().length() == 0) {

                String sHintEmail = translator.translate(settings.getString(AppSettings.EMAIL_KEY, getResources().getString(R.string.hint_email)));
                String sIsEmpty = translator.translate(getResources().getString(R.string.is_not_correct));

                Toast.makeText(context, String.format("%s%s", sHintEmail, " " + sIsEmpty),
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (!Validator.isValidEmail(emailEdit.getText().toString())) {

                String sEmail = translator.translate(settings.getString(AppSettings.EMAIL_KEY, getResources().getString(R.string.hint_email)));
                String sIncorrectEmail = translator.translate(getResources().getString(R.string.incorrectEmail));

                Toast.makeText(context, String.format("%s%s", sEmail, " " + sIncorrectEmail), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (titleEdit.getText().toString().length() == 0) {

            String str_title = translator.translate(getResources().getString(R.string.title));
            String str_can_not_empty = translator.translate(getResources().getString(R.string.can_not_empty));
            Toast.makeText(context, String.format("%s%s", str_title, " " + str_can_not_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Pictures are required only when the settings say so; then at least one must be attached.
        if (settings.requireImages() && pictures.size() == 0) {


            String str_title = translator.translate(getResources().getString(R.string.require_images));
            Toast.makeText(context, String.format("%s", str_title), Toast.LENGTH_SHORT).show();
            return;
        }

        if (desEdit.getText().toString().length() == 0) {

            String str_title = translator.translate(getResources().getString(R.string.des_other));
            String str_can_not_empty = translator.translate(getResources().getString(R.string.can_not_empty));

            Toast.makeText(context, String.format("%s%s", str_title, " " + str_can_not_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // findMissingRequired gives back the untranslated title, which is translated here before
        // the toast.
        String requiredGuard = findMissingRequired();
        if (!requiredGuard.equals("")) {
            String str_can_not_empty = translator.translate(getResources().getString(R.string.can_not_empty));

            Toast.makeText(context, String.format("%s%s", translator.translate(requiredGuard), " " + str_can_not_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (ruleAccepted == false) {

            String sTxtRule = translator.translate(getResources().getString(R.string.alert_send_tickets_str_txtrule));
            String sToastRule = sTxtRule.replace("#", ruleLabel.getText().toString());

            Toast.makeText(context, sToastRule, Toast.LENGTH_SHORT).show();
            return;
        }
        String isSpecial = "";
        if (specialChecked == true) {
            isSpecial = "1";
        }

        String catId = "";
        String specialType = "";
        String price_type = "";
        // Pricing parameters depend on the settings. Per-category pricing sends the category id,
        // list pricing sends the id of the spinner's selected price, any other type sends only the
        // special flag, and with prices disabled all three are empty. For example, with list
        // pricing and a selected price whose id is 7, price_type is "7" and catId is "".
        if (Boolean.valueOf(settings.getValue(AppSettings.PRICE_ENABLED_KEY)) == true) {
            if (settings.getValue(AppSettings.PRICE_TYPE_KEY).equals(AppSettings.PRICE_TYPE_CATEGORY)) {
                catId = String.valueOf(category.getId());
                specialType = isSpecial;
                price_type = "";

            } else if (settings.getValue(AppSettings.PRICE_TYPE_KEY).equals(AppSettings.PRICE_TYPE_LIST)) {
                catId = "";
                specialType = isSpecial;
                price_type = String.valueOf(prices.get(priceSpinner.getSelectedItemPosition()).getId());
            } else {
                specialType = isSpecial;
            }

        } else {
            price_type = "";
            specialType = "";
            catId = "";

        }

        // Posts the ticket with the login text, title, description, formData, special value,
        // pictures and pricing parameters; the callback gets the request's dialog, which each
        // branch dismisses.
        new TicketRequest(this, new TicketRequest.Listener() {
            @Override
            public void onSuccess(String response, CustomDialog dialog, String catParam, String specialParam,
                                  String priceParam, int specialFlag, Boolean userExists) {
                try {
                    dialog.dismiss();
                    String message = "";
                    JSONObject object = new JSONObject(response);
                    // "msg", "order_id" and "total" are each optional and parsed in their own try,
                    // so a missing or malformed one keeps its default: "", 0 or the previous
                    // totalPrice.
                    try {
                        if (!object.isNull("msg")) {
                            message = object.getString("msg");
                        }
                    } catch (Exception e) {
                    }
                    int orderId = 0;
                    try {
                        orderId = !object.isNull("order_id") ? object.getInt("order_id") : 0;
                    } catch (Exception e) {
                    }
                    try {
                        if (!object.isNull("total")) {
                            // The total is trimmed before parsing; for example " 2500 " gives
                            // 2500.0, which is above zero and opens the payment dialog.
                            totalPrice = Double.valueOf(object.getString("total").trim());
                        }
                    } catch (Exception e) {
                    }
                    // Only a result of "1" ends the screen: with a positive total the payment
                    // dialog opens first; otherwise the activity finishes right away. A missing
                    // "result" throws and falls through to the parse-error toast.
                    if (object.getString("result").equals("1")) {
                        if (totalPrice > 0.0) {
                            // A final copy of the order id so the payment callbacks can use it.
                            final int paidOrderId = orderId;
                            Dialog payDialog = new PaymentDialog(Act_Send_Tikets.this, new PaymentDialog.Listener() {
                                @Override
                                public void onGatewayPay(String gateway) {
                                    // The stored login is read again just before the payment URL
                                    // is built, because the URL needs the login's token.
                                    try {
                                        loginInfo = new LoginInfo(new JSONObject(prefs.getString("pref_info_login", "")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    setResult(RESULT_OK);
                                    finish();
                                    startActivity(new Intent(context, Act_Webview.class)
                                            .putExtra(Act_Webview.EXTRA_URL, ApiUrls.getPayUrl(
                                                    ApiUrls.buildPayParams(String.valueOf(paidOrderId), gateway, loginInfo.getToken()))));
                                }

                                @Override
                                public void onMarketPay(String sku) {
                                    setResult(RESULT_OK);
                                    finish();
                                    startActivity(new Intent(Act_Send_Tikets.this, Act_PayMarket.class)
                                            .putExtra("ext_in", PaymentArgs.build(paidOrderId, userId, specialFlag,
                                                    catParam, specialParam, priceParam, ""))
                                            .putExtra("ext_sku", sku));
                                }
                            }, String.valueOf(totalPrice));
                            // Cancelling payment still reports RESULT_OK and closes the screen,
                            // then shows the cancel-payment toast.
                            payDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    setResult(RESULT_OK);
                                    finish();
                                    Toast.makeText(Act_Send_Tikets.this,
                                            translator.translate(getResources().getString(R.string.alert_tickets_str_cancle_pay)),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                            payDialog.show();
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                    // For a new user the server message gets a second line: the SMS password text
                    // in register mode 1, and the email password text otherwise. The toast is
                    // shown even when the screen has already finished.
                    if (FeatureFlags.isEnabled("F-register") && registerForm.getMode() == 1 && !userExists) {
                        message = String.format("%s\n%s", translator.translate(message),
                                translator.translate(getResources().getString(R.string.sms_send_pass)));
                    } else if (!userExists) {
                        message = String.format("%s\n%s", translator.translate(message),
                                translator.translate(getResources().getString(R.string.email_send_pass)));
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(Act_Send_Tikets.this,
                            translator.translate(getResources().getString(R.string.error_parsjson)),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String message, CustomDialog dialog) {
                dialog.dismiss();
                Toast.makeText(context, translator.translate(message), Toast.LENGTH_SHORT).show();
            }
        }).send(settings, category.getId(), emailEdit.getText().toString(), titleEdit.getText().toString(),
                desEdit.getText().toString(), formData, specialValue, pictures, catId, specialType, price_type);


    }


    /**
     * Builds the location client with this activity as its connection callbacks; onMapReady builds
     * it and connects it, and onConnected then follows.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onDestroy() {
        // The location client and its updates would outlive the screen.
        if (apiClient != null) {
            // Location updates can only be removed from a connected client, so disconnect alone
            // runs when the connection was never made or has been lost.
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Longest side, in pixels, that scaleBitmap gives to camera and gallery pictures.
        final int MAX_PIC_SIZE = 700;
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

            lastBitmap = null;
            if (data != null) {
                if (data.getExtras() != null) {
                    // The camera returns a small bitmap in the "data" extra. When none comes back,
                    // no picture is added.
                    lastBitmap = (Bitmap) data.getExtras().get("data");
                }
            }
            if (lastBitmap != null) {
                pictures.add(new PictureItem(scaleBitmap(lastBitmap, MAX_PIC_SIZE), "", ""));
            }
            // The adapter is rebuilt even when no bitmap came back, so the strip always reflects
            // the current list.
            photoAdapter = new PhotoAdapter(context, R.layout.cell_adp_picticket, pictures, photoListener);
            picList.setAdapter(photoAdapter);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                // Clip data means the user picked several images, which are checked against the
                // limit as one batch.
                if (data.getClipData() != null) {

                    int maxPic = 0;
                    try {
                        maxPic = Integer.parseInt(settings.getValue(AppSettings.MAX_PICS_KEY));

                    } catch (Exception er) {
                        maxPic = 0;
                    }
                    // The whole batch is refused when it would go past the limit; for example,
                    // with a max of 5, 3 attached and 3 picked, 3 + 3 = 6 is above 5, so none are
                    // added.
                    if (pictures.size() + data.getClipData().getItemCount() > maxPic) {
                        String sToastMaxPic = translator.translate(getResources().getString(R.string.act_send_tickets_str_ToastMaxPic));
                        String sToastMaxPic2 = sToastMaxPic.replace("#", String.valueOf(maxPic));
                        Toast.makeText(context, sToastMaxPic2, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            Uri imageUri = data.getClipData().getItemAt(i).getUri();
                            // Each URI is decoded and scaled on its own, so one that fails with
                            // IOException is skipped and the others are still added.
                            try {
                                lastBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                                Bitmap pic = scaleBitmap(lastBitmap, MAX_PIC_SIZE);
                                pictures.add(new PictureItem(pic, "", ""));

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {

                    // With a single pick the image comes as the result's data URI instead of clip
                    // data.
                    Uri imageUri = data.getData();
                    try {
                        lastBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                        Bitmap pic = scaleBitmap(lastBitmap, MAX_PIC_SIZE);
                        pictures.add(new PictureItem(pic, "", ""));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                photoAdapter = new PhotoAdapter(context, R.layout.cell_adp_picticket, pictures, photoListener);
                picList.setAdapter(photoAdapter);
            }

        } else if (requestCode == 4) {
            Bitmap pic;
            try {
                pic = (Bitmap) data.getExtras().getParcelable("data");
                lastBitmap = pic;
                pictures.add(new PictureItem(pic, "", ""));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            photoAdapter = new PhotoAdapter(context, R.layout.cell_adp_picticket, pictures, photoListener);
            picList.setAdapter(photoAdapter);
        } else if (requestCode == REQUEST_SELECT_STATE) {
            if (data == null) {
                return;
            }
            stateText = data.getExtras().getString("state");
            String strState = "<font color=\"#" + mainColor + "\">" + stateText + "</font>";

        } else if (requestCode == 0) {
            checkLocationPermission();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle bundle) {
        // This runs only after the map is ready, since the client is built in onMapReady, and that
        // happens only once location is granted or on API levels below 23. The last known fix, if
        // any, gets a marker titled with the map field's translated title.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation != null) {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            options.title(translator.translate(selectedField.getTitle()));
            options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
            mapMarker = googleMap.addMarker(options);
        }

        // Asks for updates every 5 seconds, and no more often than every 3, at balanced accuracy.
        // onLocationChanged removes them after the first fix.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, "onConnectionFailed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(this, "onConnectionSuspended", Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        // Preferences, direction, settings, translator and colour strings must exist before
        // initViews and applyColors, which read them all.
        prefs = new AppPreferences(context);
        rtl = new RtlHelper(this);
        // Stored app settings JSON, with a built-in default JSON when nothing has been saved under
        // "pref_setting".
        settings = new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"));
        // The language comes from the "pref_language" preference, which defaults to 1.
        translator = new Translator(this, prefs.getInt("pref_language", 1));
        mainColor = settings.getValue(AppSettings.BAR_BG_COLOR);
        barTextColor = settings.getValue(AppSettings.BAR_TEXT_COLOR);
        inputBgColor = settings.getValue(AppSettings.FIELD_BG_COLOR);
        inputTextColor = settings.getValue(AppSettings.FIELD_TEXT_COLOR);
        pageBgColor = settings.getValue(AppSettings.MAIN_BG_COLOR);


        // The status bar takes the bar background colour only on Lollipop and above, where the
        // window can draw it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#" + mainColor));
        }

        // The layout must be set before initViews looks up its views; loadFields returns at once
        // and builds the dynamic fields later in its callback.
        setContentView(R.layout.act_send_tikets);
        initViews();
        loadFields();
        initListeners();
        applyColors();

        // Translates the static views; the dynamic fields are translated again in buildFormFields
        // once they exist.
        translator.translate(getWindow().getDecorView().getRootView());
    }

    /**
     * Moves the single marker to the new fix, stores it in formData under the map-field key, zooms
     * to level 14, and then removes the updates so only the first fix is applied on its own. For
     * example, latitude 35.7 and longitude 51.4 are stored as "35.7,51.4".
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mapMarker != null) {
            mapMarker.remove();
        }
        MarkerOptions options = new MarkerOptions();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        options.position(latLng);
        options.title(translator.translate(selectedField.getTitle()));
        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        formData.remove(settings.getString(AppSettings.KEY_MAP_FIELD, ""));
        try {
            formData.put(settings.getString(AppSettings.KEY_MAP_FIELD, ""), latLng.latitude + "," + latLng.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mapMarker = googleMap.addMarker(options);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f));
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The field is set before the null check, so a null map also clears any earlier reference.
        this.googleMap = googleMap;
        if (googleMap == null) {
            return;
        }
        // A tap replaces the marker and stores the tapped point as "lat,lng" under the map-field
        // key; these markers have no title.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mapMarker != null) {
                    mapMarker.remove();
                }
                MarkerOptions options = new MarkerOptions();
                options.position(latLng);
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
                mapMarker = Act_Send_Tikets.this.googleMap.addMarker(options);
                try {
                    formData.remove(settings.getString(AppSettings.KEY_MAP_FIELD, ""));
                    formData.put(settings.getString(AppSettings.KEY_MAP_FIELD, ""), latLng.latitude + "," + latLng.longitude);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // The my-location button puts the marker at the map's current location. If that location
        // is not yet known, the exception is caught after the old marker has already been removed,
        // so no marker is left.
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                try {
                    if (mapMarker != null) {
                        mapMarker.remove();
                    }
                    LatLng latLng = new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude());
                    MarkerOptions options = new MarkerOptions();
                    options.position(latLng);
                    options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
                    mapMarker = googleMap.addMarker(options);
                    try {
                        formData.remove(settings.getString(AppSettings.KEY_MAP_FIELD, ""));
                        formData.put(settings.getString(AppSettings.KEY_MAP_FIELD, ""), latLng.latitude + "," + latLng.longitude);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning false lets the map go on with its own handling of the button and move
                // the camera to the user's location.
                return false;
            }
        });

        // The blue location layer and button need location permission, which is granted on every
        // path that leads to initMap.
        googleMap.setMyLocationEnabled(true);

        // The client is built and connected only after the map exists, because onConnected and
        // onLocationChanged add markers to googleMap.
        buildApiClient();

        apiClient.connect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 124: {
                // Build map of permissions to results
                Map<String, Integer> permissionResults = new HashMap<>();
                // Coarse location is preset to denied, so a result that does not list it, as when
                // the request is interrupted, counts as denied and the map is not created.
                permissionResults.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);
                // Results overwrite the preset entry, so coarse location counts as granted only
                // when the system reported it as granted.
                for (int i = 0; i < permissions.length; i++) {
                    permissionResults.put(permissions[i], grantResults[i]);
                }

                // On grant the map is set up; on denial, from API 23 on, a long toast with a fixed
                // message is shown and the map area stays empty.
                if ((permissionResults.get(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    initMap();
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {

                        Toast.makeText(getApplicationContext(), "\u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0628\u0647\u062a\u0631 \u0627\u0632 \u0646\u0642\u0634\u0647 \u062f\u0631 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc \u0645\u06a9\u0627\u0646\u06cc\u0627\u0628\u06cc \u062d\u062f\u0648\u062f\u06cc \u0645\u06cc \u0628\u0627\u0634\u062f.", Toast.LENGTH_LONG).show();
                    }

                }

            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Below API 23 permissions are granted at install, so the map is set up at once. From API 23
     * on, a missing coarse location permission is requested with code 124, and
     * onRequestPermissionsResult continues from there.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionsNeeded = new ArrayList<>();
            List<String> permissions = new ArrayList<>();

            if (!addPermissionIfMissing(permissions, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissionsNeeded.add("ACCESS_COARSE_LOCATION");
            }
            if (permissions.size() > 0) {
                requestPermissions(
                        permissions
                                .toArray(new String[permissions.size()]),
                        124);
                return;
            } else {
                initMap();
            }
        } else {
            initMap();
        }
    }

    // Scales the bitmap so that its longer side equals wantedWidth, keeping the aspect ratio.
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth) {
        // The longer side becomes wantedWidth, and small images are scaled up as well. For
        // example, 1400x700 has a ratio of 2 and becomes 700x350, 600x1200 has a ratio of 0.5 and
        // becomes 350x700, and a square image takes the else branch and becomes 700x700.
        float ratio = bitmap.getWidth() /
                (float) bitmap.getHeight();
        int width = wantedWidth;
        int height = wantedWidth;
        if (ratio > 1) {
            width = wantedWidth;
            height = (int) (width / ratio);
        } else {
            height = wantedWidth;
            width = (int) (height * ratio);
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return scaledBitmap;
    }


    /**
     * Adds a single-line input for a "text box" field; every edit rewrites the field's formData
     * entry, and the view is appended to formContainer in server order.
     */
    public void addTextBoxField(FormField field) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.lay_edittext_singleline, null);
        ImageView imageView = view.findViewById(R.id.txtclear);
        // The clear icon in this layout is always hidden, and the red required mark shows only
        // when showRequiredMark is "1".
        imageView.setVisibility(View.GONE);
        TextView textView = view.findViewById(R.id.txtreq);
        if (field.showRequiredMark.equals("1")) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        EditText editText = view.findViewById(R.id.edt);
        editText.setTypeface(fontTypeface);
        editText.setSingleLine(true);
        editText.setHint(field.getTitle());

        // The field's style type, looked up by key in the stored settings, decides whether the
        // input behaves as a price.
        String fieldType=FieldStyles.getFieldType(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"),
                field.getKey());
        editText.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        editText.setTextColor(Color.parseColor("#" + inputTextColor));
        editText.setHintTextColor(Color.parseColor("#" + inputTextColor));

        // Icon handling matches the title field: a 24dp icon on the start side by the stored
        // direction, none when the bitmap is null, and the field title as hint in both the loaded
        // and the failed case.
        ImageLoader loadImageTask = new ImageLoader(
                context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View current_view, String imageText, String imgeUrl) {
                if (current_view instanceof EditText) {
                    EditText tv = (EditText) current_view;
                    Drawable iconDrawable = new BitmapDrawable(getResources(), bitmap);
                    iconDrawable.setBounds(0, 0, (int) Ticket.dpToPx(context, 24),
                            (int) Ticket.dpToPx(context, 24));
                    if (bitmap == null) {
                        iconDrawable = null;
                    }
                    RtlHelper rtlHelper = new RtlHelper(context);
                    rtlHelper.setDirection(prefs.getString("pref_direction",
                            RtlHelper.DEFAULT_DIRECTION));
                    if (rtlHelper.isRtl()) {
                        tv.setCompoundDrawables(null, null, iconDrawable, null);
                    } else {
                        tv.setCompoundDrawables(iconDrawable, null, null, null);
                    }
                    tv.setHint(imageText);
                    tv.setBackgroundColor(Color.parseColor("#" + inputBgColor));
                    tv.setTextColor(Color.parseColor("#" + inputTextColor));
                }
            }

            @Override
            public void onImageFailed(View current_view, String imageText, String imgeUrl) {
                EditText tv = (EditText) current_view;
                tv.setHint(imageText);
            }
        }, editText, field.getTitle(), "");
        loadImageTask.load(FieldStyles.getImageUrl(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"),
                field.getKey()));


        // Price inputs accept digits only. formData keeps the value with its grouping commas
        // stripped, while the box shows the text formatted by Ticket.formatNumber.
        if (fieldType.equals("price")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    try {
                        formData.remove(field.getKey());
                        // Commas are removed here because the box holds formatted text; for
                        // example a display of "12,000" is stored as "12000".
                        formData.put(field.getKey(), charSequence.toString().replaceAll(",", ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The watcher is detached while the text is reformatted, so setText neither
                    // fires it again in a loop nor runs onTextChanged on the formatted text.
                    editText.removeTextChangedListener(this);
                    String str = editText.getText().toString();
                    if (str != null && !str.equals("")) {
                        str = str.replace(",", "");
                        editText.setText(Ticket.formatNumber(str));
                        // After reformatting, the cursor goes to the end, since the new text may
                        // be longer or shorter than what was typed.
                        editText.setSelection(editText.getText().toString().length());
                    }
                    editText.addTextChangedListener(this);
                }
            });
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    try {
                        formData.remove(field.getKey());
                        // Plain text is stored exactly as typed, including an empty string once
                        // the box is cleared.
                        formData.put(field.getKey(), charSequence.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        formContainer.addView(view);
    }

    /**
     * Shows the map row for the given field, sets its height to half the screen width, and starts
     * the location permission flow that ends in initMap.
     */
    public void showMapField(FormField field) {
        selectedField = field;
        mapLayout.setVisibility(View.VISIBLE);
        mapLayout.getLayoutParams().height = getMapHeight();
        // When the map is touched the scroll view is told not to take the touch, so drags pan the
        // map and do not scroll the form.
        mapLayout.touchListener = new MapRelativeLayout.MapTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        };
        TextView txtTitleMap = findViewById(R.id.act_send_title_map);
        txtTitleMap.setTypeface(fontTypeface);
        txtTitleMap.setText(field.getTitle());
        txtTitleMap.setTextColor(Color.parseColor("#" + inputTextColor));
        if (rtl.isRtl()) {
            txtTitleMap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            txtTitleMap.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            txtTitleMap.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            txtTitleMap.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        checkLocationPermission();
    }

    public int getMapHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // For example, a screen 1080 pixels wide gives a map 540 pixels tall.
        return (screenWidth / 2);
    }

    /**
     * Logged-in send path. It picks the pricing parameters the same way as validateAndSend; when
     * prices are enabled and the price type is none of category, list or none, no request is made.
     */
    public void prepareSend() {
        String isSpecial = "";
        if (specialChecked == true) {
            isSpecial = "1";
        }
        if (Boolean.valueOf(settings.getValue(AppSettings.PRICE_ENABLED_KEY)) == true) {
            if (settings.getValue(AppSettings.PRICE_TYPE_KEY).equals(AppSettings.PRICE_TYPE_CATEGORY)) {
                sendTicket(String.valueOf(category.getId()), isSpecial, "");
            } else if (settings.getValue(AppSettings.PRICE_TYPE_KEY).equals(AppSettings.PRICE_TYPE_LIST)) {
                Price price = prices.get(priceSpinner.getSelectedItemPosition());
                sendTicket("", isSpecial, String.valueOf(price.getId()));
            } else if (settings.getValue(AppSettings.PRICE_TYPE_KEY).equals(AppSettings.PRICE_TYPE_NONE)) {
                sendTicket("", isSpecial, "");
            }
        } else {
            sendTicket("", "", "");
        }
    }

    public void sendTicket(String catId, String isSpecial, String priceType) {
        try {
            // A null or bad loginInfo throws here, and the exception is only printed, so userId
            // keeps its previous value, 1 at first.
            userId= loginInfo.getUserId();
        } catch (Exception eu) {
            eu.printStackTrace();
        }

        if (category == null) {
            Toast.makeText(context, translator.translate(getResources().getString(R.string.act_send_tickets_str_alert_nullcat)),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String sLoading = translator.translate(getResources().getString(R.string.loading_send_tickets));
        // The loading snackbar is built first but shown only after every check below passes.
        snackbar = Snackbar.make(findViewById(R.id.act_send_tickets), sLoading,
                Snackbar.LENGTH_INDEFINITE);
        TextView txt = snackbar.getView().findViewById(R.id.snackbar_text);
        txt.setTypeface(fontTypeface);

        if (rtl.isRtl()) {
            txt.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            txt.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // Checks run in this order: title, required fields, description, required images, rule.
        // There is no login-field check on this path.
        if (titleEdit.getText().toString().length() == 0) {


            String str_title = translator.translate(getResources().getString(R.string.title));
            String str_can_not_empty = translator.translate(getResources().getString(R.string.can_not_empty));
            Toast.makeText(context, String.format("%s%s", str_title, " " + str_can_not_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String requiredGuard = findMissingRequired();
        if (!requiredGuard.equals("")) {
            String str_can_not_empty = translator.translate(getResources().getString(R.string.can_not_empty));
            Toast.makeText(context, String.format("%s%s", translator.translate(requiredGuard), " " + str_can_not_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (desEdit.getText().toString().length() == 0) {

            String str_title = translator.translate(getResources().getString(R.string.des_other));
            String str_can_not_empty = translator.translate(getResources().getString(R.string.can_not_empty));
            Toast.makeText(context, String.format("%s%s", str_title, " " + str_can_not_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (settings.requireImages() && pictures.size() == 0) {


            String str_title = translator.translate(getResources().getString(R.string.require_images));
            Toast.makeText(context, String.format("%s", str_title), Toast.LENGTH_SHORT).show();
            return;
        }
        if (ruleAccepted == false) {

            String sTxtRule = translator.translate(getResources().getString(R.string.alert_send_tickets_str_txtrule));
            String sToastRule = sTxtRule.replace("#", ruleLabel.getText().toString());

            Toast.makeText(context, sToastRule, Toast.LENGTH_SHORT).show();
            return;
        }
        snackbar.show();
        // Posts the title, description, formData, special value and pricing parameters for the
        // user and category; OrderResponseListener gets the pricing parameters and handles the
        // reply.
        ApiRequest request = new ApiRequest(context, ApiUrls.getSendUrl(), ApiUrls.buildTicketParams(
                String.valueOf(userId),
                String.valueOf(category.getId()), titleEdit.getText().toString(), desEdit.getText().toString(),
                formData, specialValue, catId, isSpecial, priceType),false);
        request.callback = new OrderResponseListener(Act_Send_Tikets.this, catId, priceType, isSpecial);
        request.execute();
    }

    /**
     * Adds a tappable label for drop-down, checkbox and radio fields. The FormField is kept in the
     * view's tag so the click handler knows which dialog to open and which key to write.
     */
    public void addChoiceField(FormField field) {
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.lay_textview, null);
        final TextView tv = view.findViewById(R.id.txt_value);
        tv.setTypeface(fontTypeface);
        tv.setTag(field);
        tv.setTextColor(Color.parseColor("#" + inputTextColor));
        RelativeLayout r = view.findViewById(R.id.layout);
        r.setBackgroundColor(Color.parseColor("#" + inputBgColor));

        TextView textView = view.findViewById(R.id.txtreq);
        if (field.showRequiredMark.equals("1")) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        // When the icon loads, the label gets the field icon on the start side and a drop-down
        // arrow, tinted with the field text colour, on the end side, swapped for right-to-left.
        // The label text becomes the field title whether the load succeeds or fails.
        ImageLoader loadImageTask = new ImageLoader(
                context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View current_view, String imageText, String imgeUrl) {
                if (current_view instanceof TextView) {
                    TextView tv = (TextView) current_view;
                    Drawable iconDrawable = new BitmapDrawable(getResources(), bitmap);
                    iconDrawable.setBounds(0, 0, (int) Ticket.dpToPx(context, 24),
                            (int) Ticket.dpToPx(context, 24));
                    DrawableBuilder builder = DrawableBuilder.create(context);
                    builder.setColor("#" + inputTextColor);
                    builder.setIcon(R.drawable.ic_arrow_drop_down_black_24dp);
                    builder.apply();
                    Drawable flecheDrawable = builder.getDrawable();
                    int h = flecheDrawable.getIntrinsicHeight();
                    flecheDrawable.setBounds(0, 0, flecheDrawable.getIntrinsicWidth(), h);
                    // With a null bitmap only the arrow is shown.
                    if (bitmap == null) {
                        iconDrawable = null;
                    }
                    RtlHelper rtlHelper = new RtlHelper(context);
                    rtlHelper.setDirection(prefs.getString("pref_direction",
                            RtlHelper.DEFAULT_DIRECTION));
                    if (rtlHelper.isRtl()) {
                        tv.setCompoundDrawables(flecheDrawable, null, iconDrawable, null);
                    } else {
                        tv.setCompoundDrawables(iconDrawable, null, flecheDrawable, null);
                    }
                    tv.setText(imageText);
                    tv.setBackgroundColor(Color.parseColor("#" + inputBgColor));
                    tv.setTextColor(Color.parseColor("#" + inputTextColor));
                }
            }

            @Override
            public void onImageFailed(View current_view, String imageText, String imgeUrl) {
                TextView tv = (TextView) current_view;
                tv.setText(imageText);
            }
        }, tv, field.getTitle(), "");
        loadImageTask.load(FieldStyles.getImageUrl(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"),
                field.getKey()));

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is read back from the tag, the same object that was passed in when the
                // view was built.
                final FormField field = (FormField) v.getTag();

                // Drop-down and radio both open the single-choice text dialog; checkbox opens the
                // multi-choice dialog; any other type does nothing.
                switch (field.getType()) {
                    case "drop-down":
                        showTextInputDialog(field, v);
                        break;
                    case "checkbox":
                        showMultiChoiceDialog(field, v);
                        break;
                    case "radio":
                        showTextInputDialog(field, v);
                        break;
                }
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
            }
        });
        formContainer.addView(view);
    }

    /**
     * Opens a single-choice dialog over the field's parsed options, starting from the label's
     * current text. Submitting sets the label and stores the text under the field key; cancelling
     * changes nothing.
     */
    public void showTextInputDialog(final FormField field, final View target) {
        TextInputDialog dialog = new TextInputDialog(field.getTitle(),
                getResources().getString(R.string.alert_del_ok),
                getResources().getString(R.string.alert_del_cancle),
                FormField.parseOptions(field.getOptions()),
                new TextInputDialog.TextInputListener() {
                    @Override
                    public void onSubmit(String text) {

                        // An empty choice puts the translated field title back on the label, while
                        // formData stores "" so a required field still counts as missing.
                        if (text.equals("")) {
                            String cText = translator.translate(field.getTitle());
                            ((TextView) target).setText(cText);
                        } else {
                            ((TextView) target).setText(text);
                        }
                        try {
                            formData.remove(field.getKey());
                            formData.put(field.getKey(), text);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                }, ((TextView) target).getText().toString());


        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Opens a multi-choice dialog over the field's options, starting from the label's current
     * text. The label shows the picks joined by commas, and formData stores them as a JSONArray.
     */
    public void showMultiChoiceDialog(final FormField field, final View target) {
        MultiChoiceDialog dialog = new MultiChoiceDialog(field.getTitle(),
                getResources().getString(R.string.alert_del_ok),
                getResources().getString(R.string.alert_del_cancle),
                FormField.parseOptions(field.getOptions()),
                new MultiChoiceDialog.MultiChoiceListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSubmit(List<String> selected) {
                        JSONArray array = new JSONArray();
                        String text = "";
                        // For example, picks "red" and "blue" build "red,blue," and the array
                        // ["red","blue"]; the trailing comma is cut off before display.
                        for (String value : selected) {
                            text += value + ",";
                            array.put(value);
                        }
                        // The old value is removed first, and an empty selection stores an empty
                        // array while the label shows the translated field title.
                        formData.remove(field.getKey());
                        if (text.length() > 0) {
                            text = text.substring(0, text.length() - 1);
                            ((TextView) target).setText(text);
                        } else {
                            String cText = translator.translate(field.getTitle());
                            ((TextView) target).setText(cText);
                        }
                        try {
                            formData.put(field.getKey(), array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, ((TextView) target).getText().toString());
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Adds a multi-line input for a "text area" field, with an optional image beside it. Every
     * edit stores the raw text under the field key, and the view is appended to formContainer in
     * server order.
     */
    public void addTextAreaField(FormField field) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.lay_edittext_multline, null);

        ImageView imageView = view.findViewById(R.id.txtclear);
        imageView.setVisibility(View.GONE);


        TextView textView = view.findViewById(R.id.req);
        if (field.showRequiredMark.equals("1")) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        EditText img_editText = view.findViewById(R.id.des);
        img_editText.setTypeface(fontTypeface);
        img_editText.setHint(field.getTitle());

        View img_r = view.findViewById(R.id.rl);
        img_r.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        img_editText.setBackgroundColor(Color.parseColor("#" + inputBgColor));
        img_editText.setTextColor(Color.parseColor("#" + inputTextColor));
        img_editText.setHintTextColor(Color.parseColor("#" + inputTextColor));


        // The image is shown only when a bitmap loads, and hidden when it is null or the load
        // fails.
        ImageView field_img = view.findViewById(R.id.img);
        ImageLoader loadImageTask2 = new ImageLoader(
                context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View current_view, String imageText, String imgeUrl) {
                if (current_view instanceof ImageView) {
                    ImageView field_img = (ImageView) current_view;
                    if (bitmap==null) {
                        field_img.setVisibility(View.GONE);
                    }else {
                        field_img.setVisibility(View.VISIBLE);
                    }
                    field_img.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onImageFailed(View current_view, String imageText, String imgeUrl) {
                current_view.setVisibility(View.GONE);
            }
        }, field_img, "", "");

        loadImageTask2.load(FieldStyles.getImageUrl(prefs.getString("pref_setting",
                "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}"),
                field.getKey()));

        img_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    formData.remove(field.getKey());
                    // The text is stored as typed, so clearing the box sets "", which
                    // findMissingRequired treats as missing for a required field.
                    formData.put(field.getKey(), charSequence.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        formContainer.addView(view);
    }
}
