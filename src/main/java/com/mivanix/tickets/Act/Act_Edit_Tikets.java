/*
 * Lets a user edit an existing ticket. The ticket arrives as JSON in an intent extra, and its
 * title, description, pictures and category form fields are shown for change. onCreate builds the
 * views, starts an async fetch of the category's field definitions, wires the listeners and lists
 * the ticket's pictures. When the fields arrive, one view is added per field, and each edit writes
 * into the shared formValues JSON under the field key. A field whose key matches the map setting
 * shows a Google map behind a coarse location permission check. submitTicket validates the input,
 * posts the texts and formValues, then passes new and removed pictures to PaymentGateway before
 * the screen finishes.
 */
package com.mivanix.tickets.Act;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.mivanix.tickets.Custom.MapRelativeLayout;
import com.mivanix.tickets.Custom.PhotoSourceDialog;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.Module_Register.model.LoginInfo;
import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.PhotoAdapter;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.network.DetailRequest;
import com.mivanix.tickets.api.PaymentGateway;
import com.mivanix.tickets.api.TicketParser;
import com.mivanix.tickets.fragment.MultiChoiceDialog;
import com.mivanix.tickets.fragment.TextInputDialog;
import com.mivanix.tickets.util.AppPreferences;
import com.mivanix.tickets.image.ImageLoader;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.FieldStyles;
import com.mivanix.tickets.model.FormField;
import com.mivanix.tickets.model.PictureItem;
import com.mivanix.tickets.model.Ticket;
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
 * Implements the map-ready callback and the Play services connection and location callbacks
 * itself. The same instance is passed to getMapAsync, to the GoogleApiClient builder and to the
 * fused location calls, which is why removeLocationUpdates can pass this.
 */
public class Act_Edit_Tikets extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {


    /**
     * Intent extra key under which the caller puts the ticket JSON, read by initViews through
     * TicketParser. The caller must also supply "ext_cateid", which loadFields uses to fetch the
     * field list.
     */
    public static String EXTRA_TICKETS_JSON = "ext_json_tickets";
    AppPreferences prefs;
    /**
     * Holds the last picture read in onActivityResult; each read overwrites it, and picItems keeps
     * only the scaled copy.
     */
    public Bitmap capturedBitmap;

    /**
     * The ticket being edited, parsed in initViews. Its id goes into the edit request, and its
     * stored field values fill each field view as it is built.
     */
    Ticket ticket;
    PhotoAdapter picAdapter;
    PhotoAdapter.Listener picRemoveListener;
    AppSettings themeSettings;
    RtlHelper layoutDirection;
    ScrollView scrollView;
    MapRelativeLayout mapLayout;
    TextView barTitle;
    TextView barAppName;
    TextView barIcon;
    LinearLayout barBackLayout;
    LinearLayout barSendLayout;
    LinearLayout mainLayout;
    TextView picHintView;
    TextView specialView;
    TextView freeView;
    TextView categoryView;
    TextView ruleView;
    TextView picIcon;
    TextView freeIcon;
    ImageView ruleCheckIcon;
    ImageView specialIcon;
    RelativeLayout picLayout;
    RelativeLayout specialLayout;
    RelativeLayout freeLayout;
    RelativeLayout ruleLayout;
    RecyclerView picList;
    RelativeLayout barLayout;
    EditText titleEdit;
    EditText descriptionEdit;
    Button sendButton;
    Translator translator;
    /**
     * The map field, set by addMapField; its title labels the marker in onConnected and
     * onLocationChanged.
     */
    FormField selectedField;
    LocationRequest locationRequest;
    GoogleApiClient googleApiClient;
    GoogleMap googleMap;
    SupportMapFragment mapFragment;
    /**
     * The single map marker; the tap, my-location and location-update handlers remove the previous
     * one before adding a new one.
     */
    Marker marker;
    LinearLayoutManager layoutManager;
    Typeface textTypeface;
    private Snackbar snackbar;
    Typeface iconTypeface;
    RelativeLayout loaderLayout;
    Context context;
    ProgressView progressView;


    /**
     * Filled from the "state" extra when a result with request code 6 arrives.
     */
    String state = "";

    /**
     * Edited field values keyed by field key, sent as a whole in submitTicket. Text fields put
     * strings, checkbox fields put a JSONArray and the map field puts "lat,lng". Choice fields
     * have no key until the user picks a value, and findMissingRequired then falls back to the
     * ticket's stored value.
     */
    JSONObject formValues = new JSONObject();

    /**
     * Pictures shown in the strip: the ticket's server pictures come first from refreshPics, and
     * new ones are appended. A server picture carries a URL, while a new one carries a bitmap and
     * an empty URL. The remove listener and submitTicket tell the two kinds apart by that empty
     * URL.
     */
    List<PictureItem> picItems = new ArrayList<>();
    /**
     * Pictures handed to PaymentGateway after the edit is accepted. These are the server pictures
     * the user removed (null bitmap, their URL), plus every new local picture (bitmap, empty URL),
     * which submitTicket appends.
     */
    List<PictureItem> removedPicItems = new ArrayList<>();
    /**
     * Field definitions for the category, empty until loadFields succeeds. Until then
     * findMissingRequired checks nothing, so an early submit checks only the title, the
     * description and the rule.
     */
    List<FormField> fields = new ArrayList<>();

    /**
     * Checked last in submitTicket. It starts false, is forced true in initViews when the rule is
     * disabled, and is toggled by the check icon.
     */
    boolean ruleAccepted = false;

    /**
     * Point for the map marker. addMapField fills it from the ticket's stored value; otherwise it
     * comes from the first known location in onConnected or onLocationChanged, or from the
     * my-location button. A map tap moves the marker and the stored value without changing this
     * field.
     */
    LatLng selectedLatLng = null;


    /**
     * Binds and styles the static views and reads the ticket. It needs prefs, translator,
     * layoutDirection and context to be set first. It must run before the other setup steps,
     * because they use the views and the ticket it fills in.
     */
    private void initViews() {
        textTypeface = AppPreferences.getTypeface(context);
        iconTypeface = Typeface.createFromAsset(getAssets(), "font/fontawesome-webfont.ttf");


        // Rebuilds themeSettings from the stored settings, falling back to a built-in JSON default
        // when "pref_setting" is absent; onCreate builds it the same way.
        themeSettings = new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n" +
                        "\"sticky_price\":\"100\",\n" +
                        "\"str_tools_content\":\"" + "" + "\",\n" +
                        "\"str_about_content\":\"" + "" + "\",\n" +
                        "\"str_imgsplash\":\"" + "" + "\",\n" +
                        "\"str_delay_splash\":\"" + "" + "\",\n" +
                        "\"clr_main_bg\":\"" + "ffffff" + "\",\n" +
                        "\"clr_act_bg\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_act_text\":\"" + "ffffff" + "\",\n" +
                        "\"clr_tab_bg\":\"" + "f7f7f7" + "\",\n" +
                        "\"clr_tab_text\":\"" + "5d5c5b" + "\",\n" +
                        "\"clr_pbtn_bg\":\"" + "eaeaea" + "\",\n" +
                        "\"clr_pbtn_text\":\"" + "000000" + "\",\n" +
                        "\"clr_vip_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_sold_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"str_tell_fields\":\"" + "" + "\"\n}}"));


        loaderLayout = findViewById(R.id.act_send_tickets_rl_loader);
        progressView = findViewById(R.id.act_send_tickets_pview);
        // The spinner runs until loadFields reports back; on success, both the spinner and the
        // loader overlay are removed.
        progressView.start();
        mainLayout = findViewById(R.id.act_send_tickets_Lnmain);
        scrollView = findViewById(R.id.act_send_tickets_scroll);
        mapLayout = findViewById(R.id.act_send_tickets_rl_map);
        categoryView = (TextView) findViewById(R.id.act_send_tickets_txt_valuecat);

        categoryView.setTypeface(textTypeface);

        // The category row and the e-mail card are hidden on this screen; categoryView is still
        // colored later in applyColors.
        LinearLayout phoneLayout = findViewById(R.id.act_send_tickets_lncat);
        phoneLayout.setVisibility(View.GONE);

        CardView card_view_email = (CardView) findViewById(R.id.card_view_email);
        card_view_email.setVisibility(View.GONE);

        barTitle = (TextView) findViewById(R.id.bar_txt_addtikets);
        barTitle.setText(getResources().getString(R.string.mainpage_bar_edittickets));
        barAppName = (TextView) findViewById(R.id.bar_txt_appname);
        barIcon = (TextView) findViewById(R.id.bar_img_addtikets);

        barTitle.setTypeface(textTypeface);
        barAppName.setTypeface(textTypeface);
        barIcon.setTypeface(iconTypeface);
        barIcon.setText(getResources().getString(R.string.font_awesome_ok));

        barBackLayout = (LinearLayout) findViewById(R.id.bar_rl_back);
        barSendLayout = (LinearLayout) findViewById(R.id.bar_ln_sendtikets);


        picHintView = (TextView) findViewById(R.id.act_send_tickets_txtpic);
        picHintView.setTypeface(textTypeface);

        titleEdit = (EditText) findViewById(R.id.act_send_tickets_edt_title);
        titleEdit.setTypeface(textTypeface);

        // Looks up the icon URL that the style settings give for the "post_title" key. ImageLoader
        // then puts that icon at the end of the title box, 24 dp square, and sets the hint whether
        // or not the load succeeds.
        String titleFieldStyle = FieldStyles.getImageUrl(prefs.getString("pref_setting",
                "{\"app_setting\":{\n" +
                        "\"sticky_price\":\"100\",\n" +
                        "\"str_tools_content\":\"" + "" + "\",\n" +
                        "\"str_about_content\":\"" + "" + "\",\n" +
                        "\"str_imgsplash\":\"" + "" + "\",\n" +
                        "\"str_delay_splash\":\"" + "" + "\",\n" +
                        "\"clr_main_bg\":\"" + "ffffff" + "\",\n" +
                        "\"clr_act_bg\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_act_text\":\"" + "ffffff" + "\",\n" +
                        "\"clr_tab_bg\":\"" + "f7f7f7" + "\",\n" +
                        "\"clr_tab_text\":\"" + "5d5c5b" + "\",\n" +
                        "\"clr_pbtn_bg\":\"" + "eaeaea" + "\",\n" +
                        "\"clr_pbtn_text\":\"" + "000000" + "\",\n" +
                        "\"clr_vip_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_sold_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"str_tell_fields\":\"" + "" + "\"\n}}"), "post_title");


        new ImageLoader(context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View view, String hint, String url) {
                if (view instanceof EditText) {
                    EditText edt_hint = (EditText) view;
                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                    drawable.setBounds(0, 0, (int) Ticket.dpToPx(context, Float.valueOf(24.0F)),
                            (int) Ticket.dpToPx(context, Float.valueOf(24.0F)));
                    // A null bitmap leaves no compound drawable, so the box shows only the hint.
                    edt_hint.setCompoundDrawables(null, null, bitmap == null ? null : drawable, null);
                    edt_hint.setHint(hint);
                }
            }

            @Override
            public void onImageFailed(View view, String hint, String url) {
                EditText edt_hint = (EditText) view;
                edt_hint.setHint(hint);
            }
        }, titleEdit, "عنوان آگهی", "").load(titleFieldStyle);
        // The hint is also set right away, so the box has one before any image load result
        // arrives.
        titleEdit.setHint("عنوان آگهی");

        descriptionEdit = (EditText) findViewById(R.id.act_send_tickets_edt_des);
        descriptionEdit.setTypeface(textTypeface);

        // The description icon is a separate ImageView. It is hidden when the load fails or
        // returns no bitmap, so no empty space is left beside the box.
        ImageView ImageView_des = findViewById(R.id.act_send_tickets_img_des);
        ImageLoader imageLoader = new ImageLoader(context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View view, String hint, String url) {

                if (view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    if (bitmap == null) {
                        imageView.setVisibility(View.GONE);
                    }
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onImageFailed(View view, String hint, String url) {
                view.setVisibility(View.GONE);
            }
        }, ImageView_des, "", "");
        String field_description_style = "";
        field_description_style = FieldStyles.getImageUrl(prefs.getString("pref_setting",
                "{\"app_setting\":{\n" +
                        "\"sticky_price\":\"100\",\n" +
                        "\"str_tools_content\":\"" + "" + "\",\n" +
                        "\"str_about_content\":\"" + "" + "\",\n" +
                        "\"str_imgsplash\":\"" + "" + "\",\n" +
                        "\"str_delay_splash\":\"" + "" + "\",\n" +
                        "\"clr_main_bg\":\"" + "ffffff" + "\",\n" +
                        "\"clr_act_bg\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_act_text\":\"" + "ffffff" + "\",\n" +
                        "\"clr_tab_bg\":\"" + "f7f7f7" + "\",\n" +
                        "\"clr_tab_text\":\"" + "5d5c5b" + "\",\n" +
                        "\"clr_pbtn_bg\":\"" + "eaeaea" + "\",\n" +
                        "\"clr_pbtn_text\":\"" + "000000" + "\",\n" +
                        "\"clr_vip_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_sold_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"str_tell_fields\":\"" + "" + "\"\n}}"), "post_content");

        imageLoader.load(field_description_style);


        // The picture hint joins two translated strings with a space before the picture limit is
        // put in.
        String s = translator.translate(getResources().getString(R.string.dialog_add_pic_strtitle));
        String s1 = translator.translate(getResources().getString(R.string.dialog_add_pic_strmaxpic));

        s = (s + " " + s1);

        String maxpicp = themeSettings.getValue(AppSettings.MAX_PICS_KEY);
        // "@#" in the translated text is replaced by the MAX_PICS_KEY setting, so a setting of "5"
        // puts 5 in that place.
        s = s.replace("@#", maxpicp);

        picHintView.setText(s);


        picIcon = (TextView) findViewById(R.id.act_send_tickets_icpic);
        picIcon.setTypeface(iconTypeface);
        picIcon.setText(getResources().getString(R.string.font_awesome_gallery));


        picLayout = (RelativeLayout) findViewById(R.id.act_send_tickets_rlpic);

        specialView = (TextView) findViewById(R.id.act_send_tickets_txtspiceal);
        specialView.setTypeface(textTypeface);


        // The "#" in the special-offer text is replaced by the SPECIAL_PRICE setting; a price of
        // 100 puts 100 there. The row itself is hidden a few steps later.
        s = translator.translate(getResources().getString(R.string.act_send_tickets_str_txtspecial2));

        s = s.replace("#", (themeSettings.getValue(AppSettings.SPECIAL_PRICE)));
        specialView.setText(s);


        specialIcon = (ImageView) findViewById(R.id.act_send_tickets_icspiceal);
        ruleCheckIcon = (ImageView) findViewById(R.id.act_send_tickets_icrule);

        freeView = (TextView) findViewById(R.id.act_send_tickets_txtfree);
        freeView.setTypeface(textTypeface);

        freeIcon = (TextView) findViewById(R.id.act_send_tickets_icfree);
        freeIcon.setTypeface(iconTypeface);
        freeIcon.setText(getResources().getString(R.string.font_awesome_ok));


        ruleLayout = (RelativeLayout) findViewById(R.id.act_send_tickets_rlrule);
        ruleView = (TextView) findViewById(R.id.act_send_tickets_txtrule);
        ruleView.setTypeface(textTypeface);
        // With the rule disabled, the row is hidden and ruleAccepted is preset, so submitTicket
        // does not stop at a box the user cannot see.
        if (themeSettings.getRule().enabled == false) {
            ruleLayout.setVisibility(View.GONE);
            ruleAccepted = true;
        } else {
            ruleView.setText(themeSettings.getRule().title);
        }


        picList = (RecyclerView) findViewById(R.id.act_send_tickets_lstpic);
        // Pictures scroll sideways in a single row.
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        picList.setLayoutManager(layoutManager);


        sendButton = (Button) findViewById(R.id.act_send_tickets_btnsend);
        sendButton.setText(getResources().getString(R.string.mainpage_bar_edittickets));
        sendButton.setTypeface(textTypeface);


        // The special and free rows are hidden on this screen, although their texts and colors are
        // still set.
        specialLayout = (RelativeLayout) findViewById(R.id.act_send_tickets_rlspiceal);
        specialLayout.setVisibility(View.GONE);
        freeLayout = (RelativeLayout) findViewById(R.id.act_send_tickets_rlfree);
        freeLayout.setVisibility(View.GONE);

        barLayout = (RelativeLayout) findViewById(R.id.bar);

        // Colors come from the settings as bare hex digits, and the "#" prefix makes them
        // parseable: "ce3b3c" becomes "#ce3b3c". Color.parseColor throws on a value it cannot
        // read, which stops the setup.
        freeView.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.BAR_BG_COLOR)));


        freeIcon.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.BAR_BG_COLOR)));


        // Only these four views follow the app's text direction; other views keep the direction
        // their layout gives them.
        if (layoutDirection.isRtl() == true) {

            titleEdit.setTextDirection(View.TEXT_DIRECTION_RTL);
            descriptionEdit.setTextDirection(View.TEXT_DIRECTION_RTL);
            picHintView.setTextDirection(View.TEXT_DIRECTION_RTL);
            picIcon.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            titleEdit.setTextDirection(View.TEXT_DIRECTION_LTR);
            descriptionEdit.setTextDirection(View.TEXT_DIRECTION_LTR);
            picHintView.setTextDirection(View.TEXT_DIRECTION_LTR);
            picIcon.setTextDirection(View.TEXT_DIRECTION_LTR);

        }

        // A parse failure leaves loginInfo null and is only logged.
        LoginInfo loginInfo = null;
        try {
            loginInfo = new LoginInfo(new JSONObject(prefs.getString("pref_info_login", "")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // refreshPics, buildFieldViews and submitTicket all read the ticket parsed here; a parse
        // failure leaves it null.
        try {
            ticket = TicketParser.parseTicket(getIntent().getExtras().getString(EXTRA_TICKETS_JSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the field definitions for the category id in the "ext_cateid" extra. The result
     * comes back through the listener later, so buildFieldViews runs after onCreate has finished,
     * and the dynamic fields appear only then.
     */
    private void loadFields() {
        DetailRequest detailRequest = new DetailRequest(context, ApiUrls.getFieldsUrl(
                getIntent().getExtras().getString("ext_cateid")
        ));
        detailRequest.setListener(new DetailRequest.FetchFieldsListener() {
            @Override
            public void onSuccess(String strFields, int responseCode) {
                progressView.stop();
                loaderLayout.setVisibility(View.GONE);

                // Replaces the empty list, so findMissingRequired and buildFieldViews see the
                // category's fields from this point on.
                fields = FormField.parseFields(strFields);
                buildFieldViews();
            }

            @Override
            public void onError(Exception e, int ErrorCode) {
                // On failure the spinner stops and a toast is shown; the loader overlay is left as
                // it is, and no field views are added.
                progressView.stop();
                Toast.makeText(context, translator.translate(getResources().getString(R.string.internet_error)) + "\n"
                        + translator.translate(getResources().getString(R.string.ErrorConnection)), Toast.LENGTH_SHORT).show();
            }
        });
        detailRequest.execute();


    }

    /**
     * Appends the ticket's stored pictures to picItems and attaches a fresh adapter. It must run
     * after setListeners, because the adapter takes picRemoveListener when it is built. It should
     * run only once, because each call appends the same pictures again.
     */
    private void refreshPics() {
        picItems.addAll(ticket.getPictures());
        picAdapter = new PhotoAdapter(context, R.layout.cell_adp_picticket, picItems, picRemoveListener);
        picList.setAdapter(picAdapter);

    }

    /**
     * Starts the asynchronous map load; onMapReady runs when the map is ready and starts the
     * location client from there.
     */
    private void initMap() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.act_send_tickets_map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Wires the picture, submit and rule handlers. The remove listener is built first, because
     * refreshPics and every later adapter rebuild pass it in.
     */
    private void setListeners() {


        picRemoveListener = new PhotoAdapter.Listener() {
            @Override
            public void onSelect(PictureItem pictureItem) {
                // A picture with a URL came from the server, so its removal must be reported, and
                // a copy with a null bitmap and that URL is queued. A new local picture has an
                // empty URL and is simply dropped.
                if (!pictureItem.getUrl().trim().equals("")) {

                    removedPicItems.add(new PictureItem(null, "", pictureItem.getUrl()));

                }

                picItems.remove(pictureItem);
                // A new adapter is built instead of notifying the old one, and each rebuild passes
                // this same listener along.
                picAdapter = new PhotoAdapter(context, R.layout.cell_adp_picticket, picItems, picRemoveListener);
                picList.setAdapter(picAdapter);

            }
        };

        picLayout.setOnClickListener(v -> {

            // If MAX_PICS_KEY is missing or not a number the limit stays 0, and the check in
            // finally then blocks adding any picture. For example, with a limit of 5 and 5
            // pictures listed, a toast is shown and no dialog opens.
            int maxNumberOfPic = 0;
            try {
                maxNumberOfPic = Integer.parseInt(themeSettings.getValue(AppSettings.MAX_PICS_KEY));
            } catch (Exception ex) {

            } finally {
                if (picItems.size() >= maxNumberOfPic) {
                    String str = getResources().getString(R.string.act_send_tickets_str_ToastMaxPic).
                            replace("#", String.valueOf(maxNumberOfPic));
                    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Camera results come back with request code 1 and gallery results with code 2.
            // onActivityResult branches on these numbers, so they must stay in step.
            PhotoSourceDialog dialog = new PhotoSourceDialog(Act_Edit_Tikets.this, new PhotoSourceDialog.PhotoSourceListener() {
                @Override
                public void onCamera() {
                    Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera intent is sent only when some activity can handle it; otherwise
                    // the tap does nothing.
                    if (camera_intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(camera_intent, 1);
                    }
                }

                @Override
                public void onGallery() {
                    Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                    chooseFile.setType("image/*");
                    // The gallery may return several images at once as clip data, and
                    // onActivityResult checks that batch against the picture limit.
                    chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    chooseFile = Intent.createChooser(chooseFile, "Choose a file");
                    startActivityForResult(chooseFile, 2);
                }
            });
            dialog.show();

            v.setFocusable(true);
            v.setFocusableInTouchMode(true);

        });

        // The bottom button and the bar action both lead to the same submit path.
        sendButton.setOnClickListener(v -> submitTicket());
        barSendLayout.setOnClickListener(v -> submitTicket());

        // Tapping the rule text opens the rule URL from the settings in the in-app web view.
        ruleView.setOnClickListener(v -> startActivity(new Intent(Act_Edit_Tikets.this,
                Act_Webview.class).putExtra(Act_Webview.EXTRA_URL, themeSettings.getRule().url)));

        // Each tap flips ruleAccepted and shows the new state: the accent color with a checked box
        // when accepted, and the field text color with an empty box when not.
        ruleCheckIcon.setOnClickListener(v -> {
            if (ruleAccepted == false) {
                ruleView.setTextColor(Color.parseColor("#" + themeSettings.getString(AppSettings.ACCENT_KEY, AppSettings.ACCENT_DEFAULT)));
                ruleCheckIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_box_black_24dp));
                ruleAccepted = true;
            } else {
                ruleView.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
                ruleCheckIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp));
                ruleAccepted = false;
            }
        });


    }

    /**
     * Returns half the display width in pixels, such as 540 on a screen 1080 pixels wide;
     * addMapField uses it as the map's height.
     */
    public int getHalfScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) metrics.widthPixels / 2;
    }

    /**
     * Builds the Play services client for the fused location API, with this activity as its
     * callbacks. It must run before connect, and onConnected, onLocationChanged and onDestroy all
     * use the client stored here.
     */
    protected synchronized void buildGoogleClient() {
        googleApiClient = new GoogleApiClient.Builder(Act_Edit_Tikets.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Adds pictures returned by the camera or the gallery, and handles the other request codes
     * below. Branches that do not return end by rebuilding the adapter, so the strip shows the
     * current picItems.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1: camera, 2: gallery
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Without a "data" extra no picture is added.
            capturedBitmap = null;
            if ((data != null) && (data.getExtras() != null)) {
                capturedBitmap = (Bitmap) data.getExtras().get("data");

            }
            // The camera result is a small thumbnail from the "data" extra, resized through
            // Act_Send_Tikets.scaleBitmap with 700 before it is listed.
            if (capturedBitmap != null) {
                picItems.add(new PictureItem(Act_Send_Tikets.scaleBitmap(capturedBitmap, 700), "", ""));
            }
            picAdapter = new PhotoAdapter(context, R.layout.cell_adp_picticket, picItems, picRemoveListener);
            picList.setAdapter(picAdapter);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                // Clip data means that several images were picked.
                if (data.getClipData() != null) {
                    int maxNumberOfPic = 0;
                    try {
                        maxNumberOfPic = Integer.parseInt(themeSettings.getValue(AppSettings.MAX_PICS_KEY));
                    } catch (Exception ex) {

                    } finally {
                        // The limit is checked for the whole batch before any picture is added, so
                        // either all are added or none. With a limit of 5, 3 listed and 3 picked,
                        // 6 exceeds 5 and nothing is added; with 3 listed and 2 picked, the total
                        // of 5 is allowed. A limit that fails to parse stays 0 and rejects any
                        // batch.
                        if ((picItems.size() + data.getClipData().getItemCount()) > maxNumberOfPic) {
                            String str = translator.translate(getResources().getString(R.string.act_send_tickets_str_ToastMaxPic)).
                                    replace("#", String.valueOf(maxNumberOfPic));
                            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        // An image that cannot be read is logged and skipped, and the rest of the
                        // batch is still added.
                        try {
                            capturedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                            picItems.add(new PictureItem(Act_Send_Tikets.scaleBitmap(capturedBitmap, 700), "", ""));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A single pick arrives as the intent's data URI instead of clip data. No
                    // limit check is made here, but the tap handler only opened the dialog while
                    // at least one slot was free.
                    Uri uri = data.getData();
                    try {
                        capturedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        picItems.add(new PictureItem(Act_Send_Tikets.scaleBitmap(capturedBitmap, 700), "", ""));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                picAdapter = new PhotoAdapter(context, R.layout.cell_adp_picticket, picItems, picRemoveListener);
                picList.setAdapter(picAdapter);
            }
        } else if (requestCode == 4) {
            // Request code 4 takes the "data" bitmap and scales it to fit within 512 by 512. Any
            // failure, such as missing extras, is logged and returns before the adapter rebuild.
            try {
                capturedBitmap = (Bitmap) data.getExtras().getParcelable("data");
                picItems.add(new PictureItem(scaleBitmap(capturedBitmap, 512, 512), "", ""));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else if (requestCode == 6) {
            if (data == null) {
                return;
            }
            // Request code 6 only records the returned "state" value and returns without touching
            // the pictures.
            state = data.getExtras().getString("state");
            String txt = "<font color=\"#" + themeSettings.getValue(AppSettings.BAR_BG_COLOR) + "\">" + state + "</font>";
            return;
        } else if (requestCode == 0) {
            checkLocationPermission();
            return;
        }
        // Reached by request code 4 after a bitmap is added, by the camera and gallery branches,
        // and by any result not handled above, such as a cancelled pick.
        picAdapter = new PhotoAdapter(context, R.layout.cell_adp_picticket, picItems, picRemoveListener);
        picList.setAdapter(picAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The location client and its updates would outlive the screen.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Runs when the location client connects. If a last location is known, it places the marker
     * there; when addMapField found no stored point, that location also becomes selectedLatLng and
     * is written into formValues. It reads selectedField from addMapField and googleMap from
     * onMapReady, and then asks for updates every 5 seconds, at most every 3, at balanced power.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle bundle) {
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastLocation != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            if (selectedLatLng == null) {
                selectedLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                try {
                    // The point is stored as latitude and longitude joined by a comma, the same
                    // form that addMapField splits when it reads the ticket's stored value.
                    formValues.remove(themeSettings.getString(AppSettings.KEY_MAP_FIELD, ""));
                    formValues.put(themeSettings.getString(AppSettings.KEY_MAP_FIELD, ""), selectedLatLng.latitude + "," + selectedLatLng.longitude);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            markerOptions.position(selectedLatLng);
            markerOptions.title(translator.translate(selectedField.getTitle()));
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
            marker = googleMap.addMarker(markerOptions);
        }
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    /**
     * Failure and suspension are only reported with a toast, and no retry is made.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, "onConnectionFailed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(this, "onConnectionSuspended", Toast.LENGTH_SHORT).show();
    }

    /**
     * Setup order matters. The settings and translator come before initViews, and initViews comes
     * before anything that uses its views or the ticket. setListeners runs before refreshPics so
     * the adapter gets the remove listener, and translateView runs last, once the static views
     * exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        context = this;
        prefs = new AppPreferences(context);
        layoutDirection = new RtlHelper(this);
        // Language index from the preferences, 1 when none is stored.
        translator = new Translator(this, prefs.getInt("pref_language", 1));
        themeSettings = new AppSettings(prefs.getString("pref_setting",
                "{\"app_setting\":{\n" +
                        "\"sticky_price\":\"100\",\n" +
                        "\"str_tools_content\":\"" + "" + "\",\n" +
                        "\"str_about_content\":\"" + "" + "\",\n" +
                        "\"str_imgsplash\":\"" + "" + "\",\n" +
                        "\"str_delay_splash\":\"" + "" + "\",\n" +
                        "\"clr_main_bg\":\"" + "ffffff" + "\",\n" +
                        "\"clr_act_bg\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_act_text\":\"" + "ffffff" + "\",\n" +
                        "\"clr_tab_bg\":\"" + "f7f7f7" + "\",\n" +
                        "\"clr_tab_text\":\"" + "5d5c5b" + "\",\n" +
                        "\"clr_pbtn_bg\":\"" + "eaeaea" + "\",\n" +
                        "\"clr_pbtn_text\":\"" + "000000" + "\",\n" +
                        "\"clr_vip_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_sold_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"str_tell_fields\":\"" + "" + "\"\n}}"));
        // The status bar takes the bar background color on API 21 and up, where setStatusBarColor
        // is available.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.BAR_BG_COLOR)));
        }
        setContentView(R.layout.act_send_tikets);
        initViews();
        loadFields();
        setListeners();
        applyColors();
        refreshPics();
        translator.translateView(getWindow().getDecorView().getRootView());


    }

    /* Location Listener */

    @Override
    public void onLocationChanged(Location location) {
        // Handles the first location update after connecting. It redraws the marker at
        // selectedLatLng, using the fix only when no point was set yet, stores the point in
        // formValues and zooms the camera to level 14 there. It then removes the updates, so later
        // fixes do not move the marker.
        if (marker != null)
            marker.remove();
        MarkerOptions markerOptions = new MarkerOptions();
        if (selectedLatLng == null)
            selectedLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions.position(selectedLatLng);
        markerOptions.title(translator.translate(selectedField.getTitle()));
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        formValues.remove(themeSettings.getString(AppSettings.KEY_MAP_FIELD, ""));
        try {
            formValues.put(themeSettings.getString(AppSettings.KEY_MAP_FIELD, ""), selectedLatLng.latitude + "," + selectedLatLng.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        marker = googleMap.addMarker(markerOptions);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 14));
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    /**
     * Keeps the map, wires the tap and my-location handlers and turns on the my-location layer,
     * then builds and connects the location client. Because the client is built here, googleMap is
     * already set when the client's callbacks run.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(final GoogleMap googleMap) {

        this.googleMap = googleMap;

        if (this.googleMap == null) return;

        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap moves the single marker to the tapped point and stores that point as
                // "lat,lng"; selectedLatLng is left as it was.
                if (marker != null)
                    marker.remove();
                MarkerOptions markerOptions = new MarkerOptions();

                markerOptions.position(latLng);
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));

                marker = googleMap.addMarker(markerOptions);
                try {
                    formValues.remove(themeSettings.getString(AppSettings.KEY_MAP_FIELD, ""));
                    formValues.put(themeSettings.getString(AppSettings.KEY_MAP_FIELD, ""), latLng.latitude + "," + latLng.longitude);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        this.googleMap.setOnMyLocationButtonClickListener(
                new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        try {
                            if (marker != null)
                                marker.remove();

                            // getMyLocation returns null while the map has no location fix yet;
                            // the resulting exception is caught by the outer handler and logged.
                            selectedLatLng = new LatLng(
                                    googleMap.getMyLocation().getLatitude(),
                                    googleMap.getMyLocation().getLongitude());
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(selectedLatLng);
                            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
                            marker = googleMap.addMarker(markerOptions);
                            try {
                                formValues.remove(themeSettings.getString(AppSettings.KEY_MAP_FIELD, ""));
                                formValues.put(themeSettings.getString(AppSettings.KEY_MAP_FIELD, ""), selectedLatLng.latitude + "," + selectedLatLng.longitude);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning false lets the map also carry out its default move to the
                        // user's location.
                        return false;
                    }
                });
        this.googleMap.setMyLocationEnabled(true);
        buildGoogleClient();
        googleApiClient.connect();
    }

    /**
     * Handles only request 124 from checkLocationPermission. A coarse location grant opens the
     * map, while a denial shows a toast on API 23 and up and leaves the map area without a map.
     * Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 124: {
                Map<String, Integer> perms = new HashMap<>();
                // Coarse location is seeded as denied, so if the result arrays come back empty, as
                // happens when the request is interrupted, the map is not opened.
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    initMap();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        Toast.makeText(getApplicationContext(), "برای استفاده بهتر از نقشه در این بخش نیاز به دسترسی مکانیابی حدودی می باشد.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Scales the bitmap to fit inside the wanted box while keeping its aspect ratio. For a 1024 by
     * 768 bitmap and a 512 by 512 box, the factor is the smaller of 512/1024 and 512/768, which is
     * 0.5, giving 512 by 384. A smaller bitmap is scaled up the same way.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, wantedWidth, wantedHeight), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * Fills the title and description from the ticket, then adds one view per field definition
     * under mainLayout, in list order.
     */
    private void buildFieldViews() {
        titleEdit.setText(ticket.getTitle());
        descriptionEdit.setText(ticket.getContent());
        for (FormField field : fields) {
            // post_title and post_content already have their fixed boxes, so no extra view is
            // added for them.
            if (field.getKey().equals("post_title")) {

            } else if (field.getKey().equals("post_content")) {
            } else {
                // The field whose key matches the KEY_MAP_FIELD setting becomes the map, whatever
                // its type.
                if (field.getKey().equals(themeSettings.getString(AppSettings.KEY_MAP_FIELD, ""))) {
                    addMapField(field);
                } else {
                    // Type names are mapped to a case number, and a type not listed stays -1 and
                    // gets no view. Drop-down, radio and checkbox all use addChoiceField, which
                    // picks the dialog by type when the row is tapped.
                    int fieldTypeCase = -1;

                    switch (field.getType()) {
                        case "text area":
                            fieldTypeCase = 1;
                            break;
                        case "text box":
                            fieldTypeCase = 0;
                            break;
                        case "checkbox":
                            fieldTypeCase = 4;
                            break;
                        case "radio":
                            fieldTypeCase = 3;
                            break;
                        case "drop-down":
                            fieldTypeCase = 2;
                            break;
                    }

                    switch (fieldTypeCase) {
                        case 0: {
                            addSingleLineField(field);
                            break;
                        }
                        case 1: {
                            addMultiLineField(field);
                            break;
                        }
                        case 2: {
                            addChoiceField(field);
                            break;
                        }
                        case 3: {
                            addChoiceField(field);
                            break;
                        }
                        case 4: {
                            addChoiceField(field);
                            break;
                        }
                    }
                }
            }
        }
        // Translates the newly added field views, which did not exist yet when onCreate translated
        // the screen.
        translator.translateView(getWindow().getDecorView().getRootView());
    }

    /**
     * Applies the bar, field and background colors from themeSettings to the static views; dynamic
     * field views set their own colors when they are built.
     */
    private void applyColors() {
        barLayout.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.BAR_BG_COLOR)));
        barTitle.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        barAppName.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        barIcon.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        sendButton.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.BAR_TEXT_COLOR)));
        picLayout.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        picHintView.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        picIcon.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        picHintView.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        categoryView.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        categoryView.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        titleEdit.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        titleEdit.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        titleEdit.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        titleEdit.setHintTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        descriptionEdit.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        descriptionEdit.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        descriptionEdit.setHintTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        findViewById(R.id.act_send_tickets_rl_edt_des).setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        ruleLayout.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        ruleView.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        sendButton.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.BAR_BG_COLOR)));
        ((RelativeLayout) findViewById(R.id.act_send_tickets)).setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.MAIN_BG_COLOR)));
        loaderLayout.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.MAIN_BG_COLOR)));


    }

    /**
     * Returns the title of the first required field, in list order, whose value is empty, or ""
     * when there is none. Title and description are skipped because submitTicket checks them
     * first, and a field counts as required only when getRequired returns "1".
     */
    private String findMissingRequired() {
        for (FormField field : fields) {
            if (field != null) {
                if (field.getKey().equals("post_title")) {

                } else if (field.getKey().equals("post_content")) {
                } else {
                    try {
                        // getString throws JSONException when the key is absent from formValues,
                        // as it is for a choice field the user has not set; the catch then checks
                        // the ticket's stored value.
                        if (field.getRequired().equals("1") && formValues.getString(field.getKey()).equals("")) {
                            return field.getTitle();
                        }
                    } catch (JSONException e) {
                        // Not touched: the ticket's stored value stands, and it must not be empty.
                        if (field.getRequired().equals("1") && FormField.getFieldValue(ticket.fields, field.getKey()).equals("")) {
                            return field.getTitle();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * On API 23 and up, when coarse location is not yet granted, it requests the permission with
     * code 124 and returns; onRequestPermissionsResult opens the map if the permission is granted.
     * Below API 23, or when the permission is already granted, the map opens at once.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<String>();
            List<String> permissionsNeeded = new ArrayList<String>();
            if (!addUngrantedPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
                permissionsNeeded.add("ACCESS_COARSE_LOCATION");
            if (permissionsList.size() > 0) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 124);
                return;
            }
        }
        initMap();
    }

    /**
     * Sets up the map field: it stores the field, reads its saved point, sizes and titles the map
     * area, and starts the permission check that leads to the map. selectedField holds one field
     * at a time, so a second call replaces it.
     */
    public void addMapField(final FormField field) {
        selectedField = field;
        // The stored value is split on commas, and only exactly two parts are used: "35.7,51.4"
        // gives latitude 35.7 and longitude 51.4. An empty or other value leaves selectedLatLng
        // null, so the device location is used later. A part that is not a number makes
        // Double.valueOf throw.
        String[] latlng = FormField.getFieldValue(ticket.fields, field.getKey()).split(",");
        if (latlng.length == 2)
            selectedLatLng = new LatLng(Double.valueOf(latlng[0]), Double.valueOf(latlng[1]));
        mapLayout.setVisibility(View.VISIBLE);
        // The map's height is half the screen width, such as 540 pixels on a screen 1080 pixels
        // wide.
        mapLayout.getLayoutParams().height = getHalfScreenWidth();
        TextView mapTitle = (TextView) findViewById(R.id.act_send_title_map);
        mapTitle.setTypeface(textTypeface);
        mapTitle.setText(field.getTitle());
        mapTitle.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        // keep the scroll view from stealing touches while the map is dragged
        mapLayout.touchListener = new MapRelativeLayout.MapTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        };
        checkLocationPermission();
    }

    /**
     * Adds a tappable row for a drop-down, radio or checkbox field. The row shows the ticket's
     * stored value, or the field title when that value is empty. A tap opens the matching dialog,
     * whose result updates both the row text and formValues.
     */
    public void addChoiceField(final FormField field) {
        View v = getLayoutInflater().inflate(R.layout.lay_textview, null);
        TextView txt = (TextView) v.findViewById(R.id.txt_value);
        txt.setTypeface(textTypeface);
        // The field is kept as the view's tag, so the click handler reads it back from the tapped
        // view.
        txt.setTag(field);
        txt.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        (v.findViewById(R.id.layout)).setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        TextView reqView = (TextView) v.findViewById(R.id.txtreq);
        if (field.showRequiredMark.equals("1"))
            reqView.setVisibility(View.VISIBLE);
        else
            reqView.setVisibility(View.GONE);

        // ImageLoader's url argument carries the stored field value here, and both callbacks show
        // it as the row text when it is non-empty, or the title otherwise. The real image URL is
        // passed to load below.
        ImageLoader imageLoader = new ImageLoader(context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View view, String hint, String url) {
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                    drawable.setBounds(0, 0, (int) Ticket.dpToPx(context, Float.valueOf(24.0F)),
                            (int) Ticket.dpToPx(context, Float.valueOf(24.0F)));


                    Drawable spinnerImg = context.getResources().getDrawable(R.drawable.ic_arrow_drop_down_black_24dp);

                    int spinnerImgHeight = spinnerImg.getIntrinsicHeight();

                    spinnerImg.setBounds(0, 0, spinnerImg.getIntrinsicWidth(), spinnerImgHeight);


                    drawable = bitmap == null ? null : drawable;
                    RtlHelper layoutDirection = new RtlHelper(context);
                    layoutDirection.setDirection(prefs.getString("pref_direction",
                            RtlHelper.DEFAULT_DIRECTION));
                    // In right-to-left layouts the drop-down arrow goes on the left and the field
                    // icon on the right; left-to-right swaps them. The direction is read again
                    // from the "pref_direction" preference.
                    if (layoutDirection.isRtl() == true) {
                        textView.setCompoundDrawables(spinnerImg, null, drawable, null);
                    } else {
                        textView.setCompoundDrawables(drawable, null, spinnerImg, null);
                    }

                    if (url.equals(""))
                        textView.setText(hint);
                    else
                        textView.setText(url);
                    textView.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
                    textView.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
                }
            }

            @Override
            public void onImageFailed(View view, String hint, String url) {
                TextView textView = (TextView) view;
                if (url.equals(""))
                    textView.setText(hint);
                else
                    textView.setText(url);
            }
        }, txt, field.getTitle(), FormField.getFieldValue(ticket.fields, field.getKey()));
        String field_image = "";
        field_image = FieldStyles.getImageUrl(prefs.getString("pref_setting",
                "{\"app_setting\":{\n" +
                        "\"sticky_price\":\"100\",\n" +
                        "\"str_tools_content\":\"" + "" + "\",\n" +
                        "\"str_about_content\":\"" + "" + "\",\n" +
                        "\"str_imgsplash\":\"" + "" + "\",\n" +
                        "\"str_delay_splash\":\"" + "" + "\",\n" +
                        "\"clr_main_bg\":\"" + "ffffff" + "\",\n" +
                        "\"clr_act_bg\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_act_text\":\"" + "ffffff" + "\",\n" +
                        "\"clr_tab_bg\":\"" + "f7f7f7" + "\",\n" +
                        "\"clr_tab_text\":\"" + "5d5c5b" + "\",\n" +
                        "\"clr_pbtn_bg\":\"" + "eaeaea" + "\",\n" +
                        "\"clr_pbtn_text\":\"" + "000000" + "\",\n" +
                        "\"clr_vip_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_sold_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"str_tell_fields\":\"" + "" + "\"\n}}"), field.getKey());
        imageLoader.load(field_image);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                FormField f = (FormField) view.getTag();
                // Drop-down and radio fields take one value through a text input dialog, and
                // checkbox fields take several through a multi-choice dialog. Other types do
                // nothing when tapped.
                switch (f.getType()) {
                    case "drop-down":
                    case "radio": {
                        showTextInputDialog(f, view);
                        break;
                    }
                    case "checkbox": {
                        showCheckboxDialog(f, view);
                        break;
                    }
                }
            }
        });
        mainLayout.addView(v);
    }

    /**
     * Checks the title, the description, the required fields and the rule, in that order, and
     * stops at the first failure with a toast. It then shows an indefinite snackbar and posts the
     * ticket id, both texts and formValues. The picture upload starts only after the server
     * answers, and the screen finishes once that upload is done.
     */
    public void submitTicket() {
        String message;
        if (titleEdit.getText().toString().length() == 0) {
            message = String.format("%s%s", translator.translate("عنوان"), translator.translate(" نمی تواند خالی باشد."));
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }

        if (descriptionEdit.getText().toString().length() == 0) {
            message = String.format("%s%s", translator.translate("توضیحات بیشتر"), translator.translate(" نمی تواند خالی باشد."));
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }

        String missing_required = findMissingRequired();

        if (!missing_required.equals("")) {
            message = String.format("%s%s", translator.translate(missing_required), translator.translate(" نمی تواند خالی باشد."));
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }

        if (ruleAccepted == false) {
            message = getResources().getString(R.string.alert_send_tickets_str_txtrule);
            message = translator.translate(message).replace("#", ruleView.getText().toString());
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            return;
        }


        // The snackbar stays until a callback dismisses it, so each outcome of the request
        // dismisses it.
        snackbar = Snackbar.make(findViewById(R.id.act_send_tickets), getResources().getString(R.string.loading_send_tickets), Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        TextView txtMsg = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        txtMsg.setTypeface(textTypeface);
        if (layoutDirection.isRtl() == true) {
            txtMsg.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            txtMsg.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        translator.translateView(txtMsg);
        snackbar.show();


        // formValues is sent as a whole: each key set during the session is included, and keys
        // that were never set are absent.
        ApiRequest apiRequest = new ApiRequest(context, ApiUrls.getEditTicketUrl(), ApiUrls.buildEditParams(String.valueOf(ticket.getId()), titleEdit.getText().toString(), descriptionEdit.getText().toString(), formValues), false);
        apiRequest.callback = new ApiRequest.ServerResponseCallback() {
            @Override
            public void onSuccess(String response, int responseCode) {
                try {
                    JSONObject res = new JSONObject(response);
                    // The code goes on to the picture step only when the response's "error" field
                    // is the string "1"; any other value shows a connection-error toast and keeps
                    // the screen open.
                    if (res.getString("error").equals("1")) {

                        // New local pictures, which have empty URLs, are appended to the same list
                        // as the removed server pictures, so PaymentGateway receives both kinds
                        // together along with the response's integer "data".
                        for (PictureItem pItem : picItems) {
                            if (pItem.getUrl().trim().equals("")) {
                                removedPicItems.add(pItem);
                            }

                        }
                        final PaymentGateway paymentGateway = new PaymentGateway(context, res.getInt("data"), removedPicItems);
                        paymentGateway.setResultCallback(new PaymentGateway.GatewayCallback() {
                            @Override
                            public void onDone(int ind) {
                                snackbar.dismiss();
                                // The result is set before finish so the caller receives
                                // RESULT_OK. The toast depends on CONFIRM_PUBLISH read through
                                // Boolean.valueOf, so only "true", in any letter case, picks the
                                // first message.
                                Act_Edit_Tikets.this.setResult(RESULT_OK);
                                Act_Edit_Tikets.this.finish();
                                if (Boolean.valueOf(themeSettings.getValue(AppSettings.CONFIRM_PUBLISH))) {
                                    Toast.makeText(Act_Edit_Tikets.this, translator.translate(getResources().getString(R.string.alert_tickets_str_is_confirmpublish)), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(Act_Edit_Tikets.this, translator.translate(getResources().getString(R.string.alert_tickets_str_isnot_confirmpublish)), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailed(Exception e) {
                                // The texts are saved; the pictures are not, and the user is told.
                                snackbar.dismiss();
                                e.printStackTrace();
                                Toast.makeText(context, translator.translate(getResources().getString(R.string.internet_error)) + "\n"
                                        + translator.translate(getResources().getString(R.string.ErrorConnection)), Toast.LENGTH_SHORT).show();
                            }
                        });
                        paymentGateway.upload();
                    } else {
                        snackbar.dismiss();
                        Toast.makeText(context, getResources().getString(R.string.internet_error) + "\n"
                                + getResources().getString(R.string.ErrorConnection), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, translator.translate(getResources().getString(R.string.internet_error)) + "\n"
                            + translator.translate(getResources().getString(R.string.ErrorConnection)), Toast.LENGTH_SHORT).show();
                    snackbar.dismiss();
                }
            }

            @Override
            public void onSuccess(String response, int responseCode, CustomDialog customDialog) {
            }

            @Override
            public void onError(Exception e, int ErrorCode) {
                // Transport failures get the same toast as a bad response, and the screen stays
                // open for another try.
                snackbar.dismiss();
                Toast.makeText(context, translator.translate(getResources().getString(R.string.internet_error)) + "\n"
                        + translator.translate(getResources().getString(R.string.ErrorConnection)), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception e, int ErrorCode, CustomDialog customDialog) {

            }
        };
        apiRequest.execute();
    }

    /**
     * Adds a one-line edit box for a text-box field. The hint is the field title with an optional
     * icon, and the text is kept in formValues under the field key. If the style settings give the
     * field the type "price", the box accepts digits only and shows them grouped.
     */
    public void addSingleLineField(final FormField field) {
        View v = getLayoutInflater().inflate(R.layout.lay_edittext_singleline, null);
        TextView reqView = (TextView) v.findViewById(R.id.txtreq);
        if (field.showRequiredMark.equals("1"))
            reqView.setVisibility(View.VISIBLE);
        else
            reqView.setVisibility(View.GONE);
        EditText edit = (EditText) v.findViewById(R.id.edt);
        edit.setTypeface(textTypeface);
        edit.setSingleLine(true);
        edit.setHint(field.getTitle());
        edit.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        edit.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        edit.setHintTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));

        ImageLoader imageLoader = new ImageLoader(context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View view, String hint, String url) {

                if (view instanceof EditText) {
                    EditText edt_hint = (EditText) view;
                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                    drawable.setBounds(0, 0, (int) Ticket.dpToPx(context, Float.valueOf(24.0F)),
                            (int) Ticket.dpToPx(context, Float.valueOf(24.0F)));
                    drawable = bitmap == null ? null : drawable;
                    RtlHelper layoutDirection = new RtlHelper(context);
                    layoutDirection.setDirection(prefs.getString("pref_direction",
                            RtlHelper.DEFAULT_DIRECTION));
                    // The icon sits on the start side: on the right in right-to-left layouts, on
                    // the left otherwise.
                    if (layoutDirection.isRtl() == true) {
                        edt_hint.setCompoundDrawables(null, null, drawable, null);
                    } else {
                        edt_hint.setCompoundDrawables(drawable, null, null, null);
                    }

                    edt_hint.setHint(hint);
                    edt_hint.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
                    edt_hint.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
                }
            }

            @Override
            public void onImageFailed(View view, String hint, String url) {
                EditText edt_hint = (EditText) view;
                edt_hint.setHint(hint);
            }
        }, edit, field.getTitle(), "");
        String field_image = "";
        field_image = FieldStyles.getImageUrl(prefs.getString("pref_setting",
                "{\"app_setting\":{\n" +
                        "\"sticky_price\":\"100\",\n" +
                        "\"str_tools_content\":\"" + "" + "\",\n" +
                        "\"str_about_content\":\"" + "" + "\",\n" +
                        "\"str_imgsplash\":\"" + "" + "\",\n" +
                        "\"str_delay_splash\":\"" + "" + "\",\n" +
                        "\"clr_main_bg\":\"" + "ffffff" + "\",\n" +
                        "\"clr_act_bg\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_act_text\":\"" + "ffffff" + "\",\n" +
                        "\"clr_tab_bg\":\"" + "f7f7f7" + "\",\n" +
                        "\"clr_tab_text\":\"" + "5d5c5b" + "\",\n" +
                        "\"clr_pbtn_bg\":\"" + "eaeaea" + "\",\n" +
                        "\"clr_pbtn_text\":\"" + "000000" + "\",\n" +
                        "\"clr_vip_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_sold_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"str_tell_fields\":\"" + "" + "\"\n}}"), field.getKey());
        imageLoader.load(field_image);
        boolean field_numberic = false;
        // A field counts as numeric only when its style type is exactly "price".
        field_numberic = FieldStyles.getFieldType(prefs.getString("pref_setting",
                "{\"app_setting\":{\n" +
                        "\"sticky_price\":\"100\",\n" +
                        "\"str_tools_content\":\"" + "" + "\",\n" +
                        "\"str_about_content\":\"" + "" + "\",\n" +
                        "\"str_imgsplash\":\"" + "" + "\",\n" +
                        "\"str_delay_splash\":\"" + "" + "\",\n" +
                        "\"clr_main_bg\":\"" + "ffffff" + "\",\n" +
                        "\"clr_act_bg\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_act_text\":\"" + "ffffff" + "\",\n" +
                        "\"clr_tab_bg\":\"" + "f7f7f7" + "\",\n" +
                        "\"clr_tab_text\":\"" + "5d5c5b" + "\",\n" +
                        "\"clr_pbtn_bg\":\"" + "eaeaea" + "\",\n" +
                        "\"clr_pbtn_text\":\"" + "000000" + "\",\n" +
                        "\"clr_vip_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_sold_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"str_tell_fields\":\"" + "" + "\"\n}}"), field.getKey()).equals("price");
        if (field_numberic) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            // stores the raw number and shows it with thousands separators
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Stores the text with commas removed, so "1,234,567" is stored as "1234567".
                    try {
                        formValues.remove(field.getKey());
                        formValues.put(field.getKey(), s.toString().replaceAll(",", ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The watcher detaches itself while it rewrites the text, so its own setText
                    // does not call it again in a loop. formValues keeps the raw digits from the
                    // change that triggered it, and the cursor is then moved to the end.
                    edit.removeTextChangedListener(this);
                    String v = edit.getText().toString();
                    if (v != null && !v.equals("")) {
                        v = v.replace(",", "");
                        v = Ticket.formatNumber(v);
                        edit.setText(v);
                        edit.setSelection(edit.getText().toString().length());
                    }
                    edit.addTextChangedListener(this);
                }
            });
            // Set after the watcher, so the ticket's current value is also stored untouched.
            edit.setText(Ticket.formatNumber(FormField.getFieldValue(ticket.fields, field.getKey())));
        } else {
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        formValues.remove(field.getKey());
                        formValues.put(field.getKey(), s.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Setting the text after the watcher is attached puts the ticket's current value into
            // formValues immediately.
            edit.setText(FormField.getFieldValue(ticket.fields, field.getKey()));
        }
        mainLayout.addView(v);
    }

    /**
     * Adds a multi-line box for a text-area field, and each edit goes into formValues unchanged.
     * The field icon shows in its own ImageView.
     */
    public void addMultiLineField(final FormField field) {
        View v = getLayoutInflater().inflate(R.layout.lay_edittext_multline, null);
        TextView reqView = (TextView) v.findViewById(R.id.req);
        if (field.showRequiredMark.equals("1"))
            reqView.setVisibility(View.VISIBLE);
        else
            reqView.setVisibility(View.GONE);
        EditText edit = (EditText) v.findViewById(R.id.des);
        edit.setTypeface(textTypeface);
        edit.setHint(field.getTitle());
        edit.setBackgroundColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_BG_COLOR)));
        edit.setTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));
        edit.setHintTextColor(Color.parseColor("#" + themeSettings.getValue(AppSettings.FIELD_TEXT_COLOR)));

        ImageView imageView = v.findViewById(R.id.img);

        ImageLoader imageLoader = new ImageLoader(context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View view, String hint, String url) {

                // The icon is made visible only when a bitmap arrives.
                if (view instanceof ImageView) {
                    ImageView edt_hint = (ImageView) view;
                    if (bitmap == null) {
                        edt_hint.setVisibility(View.GONE);
                    } else {
                        edt_hint.setVisibility(View.VISIBLE);
                    }
                    edt_hint.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onImageFailed(View view, String hint, String url) {
                view.setVisibility(View.GONE);
            }
        }, imageView, "", "");
        String field_image = "";
        field_image = FieldStyles.getImageUrl(prefs.getString("pref_setting",
                "{\"app_setting\":{\n" +
                        "\"sticky_price\":\"100\",\n" +
                        "\"str_tools_content\":\"" + "" + "\",\n" +
                        "\"str_about_content\":\"" + "" + "\",\n" +
                        "\"str_imgsplash\":\"" + "" + "\",\n" +
                        "\"str_delay_splash\":\"" + "" + "\",\n" +
                        "\"clr_main_bg\":\"" + "ffffff" + "\",\n" +
                        "\"clr_act_bg\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_act_text\":\"" + "ffffff" + "\",\n" +
                        "\"clr_tab_bg\":\"" + "f7f7f7" + "\",\n" +
                        "\"clr_tab_text\":\"" + "5d5c5b" + "\",\n" +
                        "\"clr_pbtn_bg\":\"" + "eaeaea" + "\",\n" +
                        "\"clr_pbtn_text\":\"" + "000000" + "\",\n" +
                        "\"clr_vip_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"clr_sold_text\":\"" + "ce3b3c" + "\",\n" +
                        "\"str_tell_fields\":\"" + "" + "\"\n}}"), field.getKey());
        imageLoader.load(field_image);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    formValues.remove(field.getKey());
                    formValues.put(field.getKey(), s.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Set after the watcher, so the ticket's current value is also stored untouched.
        edit.setText(FormField.getFieldValue(ticket.fields, field.getKey()));
        mainLayout.addView(v);
    }

    /**
     * Opens a multi-choice dialog over the field's options, with the row's current text as the
     * preselection. On submit, choosing "a" and "b" shows "a,b" and stores the JSON array
     * ["a","b"]. Choosing nothing shows the translated title and stores an empty array, and Cancel
     * changes nothing.
     */
    public void showCheckboxDialog(final FormField field, final View v) {
        MultiChoiceDialog dialog = new MultiChoiceDialog(
                field.getTitle(),
                getResources().getString(R.string.alert_del_ok),
                getResources().getString(R.string.alert_del_cancle),
                FormField.parseOptions(field.getOptions()),
                new MultiChoiceDialog.MultiChoiceListener() {
                    @Override
                    public void onSubmit(List<String> choices) {
                        JSONArray arr = new JSONArray();
                        String value = "";
                        for (String s : choices) {
                            value += (s + ",");
                            arr.put(s);
                        }
                        formValues.remove(field.getKey());
                        if (value.length() > 0) {
                            // Removes the trailing comma left by the loop.
                            value = value.substring(0, value.length() - 1);
                            ((TextView) v).setText(value);
                        } else {
                            ((TextView) v).setText(translator.translate(field.getTitle()));
                        }
                        try {
                            formValues.put(field.getKey(), arr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                },
                ((TextView) v).getText().toString()
        );
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Opens a single-choice dialog over the field's options, with the row text as the current
     * value. The chosen string is stored as it is. An empty choice stores "" and puts the
     * translated title back as the row text, so findMissingRequired then treats a required field
     * as empty.
     */
    public void showTextInputDialog(final FormField field, final View v) {
        TextInputDialog dialog = new TextInputDialog(
                field.getTitle(),
                getResources().getString(R.string.alert_del_ok),
                getResources().getString(R.string.alert_del_cancle),
                FormField.parseOptions(field.getOptions()),
                new TextInputDialog.TextInputListener() {
                    @Override
                    public void onSubmit(String value) {
                        if (value.equals(""))
                            ((TextView) v).setText(translator.translate(field.getTitle()));
                        else
                            ((TextView) v).setText(value);
                        try {
                            formValues.remove(field.getKey());
                            formValues.put(field.getKey(), value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                },
                ((TextView) v).getText().toString()
        );
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * On API 23 and up, adds the permission to perms when it is not granted. Returns false only
     * when the permission is missing and no rationale should be shown, and returns true in every
     * other case, including below API 23.
     */
    private boolean addUngrantedPermission(List<String> perms, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                perms.add(permission);
                if (!shouldShowRequestPermissionRationale(permission)) {
                    return false;
                }
            }
        }
        return true;
    }


}
