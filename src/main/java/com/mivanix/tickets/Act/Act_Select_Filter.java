/*
 * Shows a filter form for one category and returns the user's choices to the caller. onCreate
 * loads the stored app settings and any earlier selection passed in the "ext_f_selected" extra,
 * then requests the category's field definitions using the "ext_catid" extra. When the response
 * arrives, buildFields adds one row per field whose filter flag is "1". Each row starts from
 * selectedValues and writes into the shared metaFilter object through its own listeners. The
 * Filter button stays disabled until the fields have loaded; pressing it returns metaFilter and
 * the raw field response as result extras with RESULT_OK.
 */
package com.mivanix.tickets.Act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.mivanix.tickets.Custom.DrawableBuilder;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.R;
import com.mivanix.tickets.fragment.MultiChoiceDialog;
import com.mivanix.tickets.fragment.TextInputDialog;
import com.mivanix.tickets.image.ImageLoader;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.FieldStyles;
import com.mivanix.tickets.model.FormField;
import com.mivanix.tickets.model.Ticket;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.network.DetailRequest;
import com.mivanix.tickets.util.AppPreferences;
import com.jaygoo.widget.RangeSeekBar;
import com.mr2app.multilan.Translator;
import com.rey.material.widget.ProgressView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Act_Select_Filter extends AppCompatActivity {
    // fallback app settings used when nothing is stored under "pref_setting"
    private static final String DEFAULT_SETTING = "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}";

    /**
     * The activity itself, set first in onCreate; the loaders, dialogs and helpers created later
     * all receive it.
     */
    Context context;
    /**
     * Parsed app settings whose colour values are hex digits without a leading '#', which is why
     * every use prepends "#" before Color.parseColor.
     */
    AppSettings theme;
    AppPreferences prefs ;

    /**
     * Translation helper created with the language index stored under "pref_language", defaulting
     * to 1; views are translated after their text is set.
     */
    Translator localizer ;
    /**
     * appTypeface is the app text font from preferences; iconTypeface is the icon font used for
     * the back-arrow glyph.
     */
    Typeface appTypeface,iconTypeface;
    TextView titleText,backText,backIcon;

    /**
     * Disabled in initViews and only enabled once the field request succeeds, so a result can't be
     * returned before any rows exist.
     */
    Button filterButton;
    RelativeLayout loaderLayout ;
    ProgressView loader ;
    LinearLayout backLayout,container;


    /**
     * Field definitions parsed from the server response; this list is replaced on each successful
     * response and then walked once by buildFields.
     */
    List<FormField> fields = new ArrayList<>();
    /**
     * metaFilter maps field key to the current filter value: plain text, a JSONArray for
     * multi-choice rows, or a {"min","max"} object for range rows. It is returned as
     * "meta_filter". selectedValues holds the earlier selection and is only read. resultValues
     * holds the whole field response and is returned as "ext_result_field".
     */
    JSONObject metaFilter = new JSONObject(), selectedValues = new JSONObject(),resultValues = new JSONObject() ;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is locked to portrait, which is what the SourceLockedOrientationActivity
        // suppression above refers to.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context=this;

        // init preferences
        prefs = new AppPreferences(context);
        // init app settings
        String str_json = prefs.getString("pref_setting",DEFAULT_SETTING);
        // Settings come from preferences, or from DEFAULT_SETTING when nothing has been stored
        // yet.
        theme = new AppSettings(str_json) ;

        // setStatusBarColor exists only from API 21, so on older devices the status bar keeps its
        // default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#"+theme.getValue(AppSettings.BAR_BG_COLOR)));
        }

        setContentView(R.layout.lay_select_filter);

        // The language preference is read only after the content view is set; translateView later
        // walks the inflated tree.
        localizer = new Translator(this,prefs.getInt("pref_language",1));

        // The earlier selection is optional; if its JSON is malformed, selectedValues stays empty
        // and every row starts blank.
        if (getIntent().hasExtra("ext_f_selected")){
            try {
                selectedValues = new JSONObject(getIntent().getExtras().getString("ext_f_selected"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // initViews must run before the other three calls, because loadFields' callback,
        // initListeners and applyTheme all use the view fields it assigns. Rows are built later,
        // when the asynchronous request returns.
        initViews();
        loadFields();
        initListeners();
        applyTheme();

        // Translates the static layout only; rows added afterwards are translated one by one as
        // they are built.
        localizer.translateView(getWindow().getDecorView().getRootView());
    }



    /**
     * Looks up the toolbar, loader, button and row container, applies fonts, and starts the
     * spinner that hides the form until the fields load.
     */
    private void initViews(){
        appTypeface = AppPreferences.getTypeface(context);
        iconTypeface = Typeface.createFromAsset(getAssets(), "font/fontawesome-webfont.ttf");
        titleText = (TextView) findViewById(R.id.bar_txt_title);
        backText = (TextView) findViewById(R.id.bar_txt_back);
        backIcon = (TextView) findViewById(R.id.bar_img_back);
        titleText.setTypeface(appTypeface);
        backText.setTypeface(appTypeface);
        backIcon.setTypeface(iconTypeface);
        backIcon.setText(getResources().getString(R.string.font_awesome_back));



        loaderLayout = (RelativeLayout) findViewById(R.id.select_filter_rl_loader);
        loader = (ProgressView) findViewById(R.id.select_filter_pview);
        loader.start();


        // The back glyph set above is the right-to-left one; it is replaced with the left-to-right
        // glyph when the layout direction is not RTL.
        if (new RtlHelper(this).isRtl() ){
            backIcon.setText(getResources().getString(R.string.font_awesome_back));
        }else{
            backIcon.setText(getResources().getString(R.string.font_awesome_back_ltr));
        }


        backLayout = (LinearLayout) findViewById(R.id.bar_rl_back);


        filterButton = (Button) findViewById(R.id.lay_sel_filter_btnfilter);
        filterButton.setTypeface(appTypeface);
        filterButton.setEnabled(false);



        // Every add* method appends its row here, so rows appear in the order of the fields list.
        container = (LinearLayout) findViewById(R.id.lay_sel_filter_lnmain);
    }
    /**
     * Fetches the field definitions for the category id in the "ext_catid" extra. The launching
     * intent must carry extras, or getExtras() returns null here.
     */
    private void loadFields(){


        DetailRequest req = new DetailRequest(context, ApiUrls.getFieldsUrl(getIntent().getExtras().getString("ext_catid")));
        req.setListener(new DetailRequest.FetchFieldsListener() {
            @Override
            public void onSuccess(String response, int responseCode) {
                // The button is enabled and the loader hidden before parsing, so the form is
                // usable even if the response yields no filterable fields.
                filterButton.setEnabled(true);
                loader.stop();
                loaderLayout.setVisibility(View.GONE);
                try {
                    // The whole response is kept as resultValues; if it isn't valid JSON, the
                    // previous, initially empty object is kept.
                    resultValues = new JSONObject(response) ;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The field list is parsed from the same raw response; buildFields then appends
                // the rows to the container.
                fields = FormField.parseFields(response);
                buildFields();
            }

            @Override
            public void onError(Exception ex, int responseCode) {

            }
        });
        req.execute();
    }
    /**
     * Wires the toolbar back area and the Filter button.
     */
    private void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the launching intent, so the result also carries the original extras such
                // as "ext_catid" and "ext_f_selected" next to the two new ones.
                Intent intent  = getIntent();
                intent.putExtra("meta_filter",metaFilter.toString());
                intent.putExtra("ext_result_field",resultValues.toString());

                // The result is set before onBackPressed finishes the activity. Leaving through
                // the toolbar back area sets no result.
                setResult(RESULT_OK ,intent);
                onBackPressed();
            }
        });

    }
    /**
     * Builds rows only for fields flagged "1". A "text box" or "text area" becomes a range slider
     * when FieldStyles marks its key as a range in the stored settings; the slider's min, max,
     * symbol and divider come from the same settings. "drop-down" and "radio" become single-choice
     * rows, "checkbox" becomes a multi-choice row, and any other type is skipped.
     */
    private void buildFields(){
        for (FormField field : fields) {
            if (field.getFilterFlag().equals("1")) {
                switch (field.getType()) {
                    case "text box":
                        // Each FieldStyles lookup reads the settings string again from
                        // preferences, with DEFAULT_SETTING as the fallback.
                        if (FieldStyles.isRange(
                                prefs.getString(
                                        "pref_setting",
                                        DEFAULT_SETTING
                                ),
                                field.getKey()
                        )){
                            addRangeField(field,FieldStyles.getRangeMin(prefs.getString(
                                    "pref_setting",
                                    DEFAULT_SETTING
                            ),field.getKey()),FieldStyles.getRangeMax(prefs.getString(
                                    "pref_setting",
                                    DEFAULT_SETTING
                            ),field.getKey()),FieldStyles.getRangeSymbol(prefs.getString(
                                    "pref_setting",
                                    DEFAULT_SETTING
                            ),field.getKey()),FieldStyles.getRangeDivider(prefs.getString(
                                    "pref_setting",
                                    DEFAULT_SETTING
                            ),field.getKey()));
                        }else {
                            addTextBox(field);
                        }
                        break;
                    // Same range test as for text boxes; a non-range text area becomes a
                    // multi-line input.
                    case "text area":
                        if (FieldStyles.isRange(
                                prefs.getString(
                                        "pref_setting",
                                        DEFAULT_SETTING
                                ),
                                field.getKey()
                        )){
                            addRangeField(field,FieldStyles.getRangeMin(prefs.getString(
                                    "pref_setting",
                                    DEFAULT_SETTING
                            ),field.getKey()),FieldStyles.getRangeMax(prefs.getString(
                                    "pref_setting",
                                    DEFAULT_SETTING
                            ),field.getKey()),FieldStyles.getRangeSymbol(prefs.getString(
                                    "pref_setting",
                                    DEFAULT_SETTING
                            ),field.getKey()),FieldStyles.getRangeDivider(prefs.getString(
                                    "pref_setting",
                                    DEFAULT_SETTING
                            ),field.getKey()));
                        }else {
                            addTextArea(field);
                        }
                        break;
                    // Both single-choice types share one row builder, which opens the
                    // single-choice dialog when tapped.
                    case "drop-down":
                    case "radio":
                        addChoiceField(field);
                        break;
                    case "checkbox":
                        addCheckboxField(field);
                        break;
                    default:
                        break;
                }
            }
        }

    }
    /**
     * Colours the toolbar, the page background, the loader overlay and the Filter button from the
     * settings; the button uses the toolbar colours.
     */
    private void applyTheme(){
        ((RelativeLayout)findViewById(R.id.bar)).setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.BAR_BG_COLOR)));
        ((RelativeLayout)findViewById(R.id.rl_main)).setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.MAIN_BG_COLOR)));

        loaderLayout.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.MAIN_BG_COLOR)));

        filterButton.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.BAR_TEXT_COLOR)));
        filterButton.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.BAR_BG_COLOR)));

        backText.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.BAR_TEXT_COLOR)));
        backIcon.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.BAR_TEXT_COLOR)));
        titleText.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.BAR_TEXT_COLOR)));
    }


    /**
     * Adds a single-line input whose text becomes the filter value for the field's key. A stored
     * earlier value is put into both the input and metaFilter, so it is returned even if the user
     * never edits it.
     */
    public void addTextBox(final FormField field) {
        final View v = getLayoutInflater().inflate(R.layout.lay_edittext_singleline, null);
        final TextView req_title = (TextView) v.findViewById(R.id.txtreq);
        req_title.setVisibility(View.GONE);

        // getSelectedValue returns "" when there is no earlier value, and then no key is added.
        String value = getSelectedValue(field.getKey());
        if (!value.equals("")){
            try {
                metaFilter.put(field.getKey(),value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        EditText edt = (EditText) v.findViewById(R.id.edt);
        edt.setTypeface(appTypeface);
        edt.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_BG_COLOR)));
        edt.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_TEXT_COLOR)));
        edt.setText(value);
        if (new RtlHelper(this).isRtl()){
            edt.setGravity(Gravity.RIGHT);
        }else{
            edt.setGravity(Gravity.LEFT);
        }
        // The row is tagged with its field and the input with its row, the same tag chain the
        // choice rows use.
        v.setTag(field);
        edt.setTag(v);
        localizer.translateView(edt);


        // Loads the optional field icon from the URL given by the settings. On load, it is drawn
        // at 24dp on the start side and the title becomes the hint. If loading fails, only the
        // hint is set, so the hint appears only after this callback runs.
        new ImageLoader(context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View target, String srcStr_title, String srcStr_business) {
                if (target instanceof EditText) {
                    EditText edt = (EditText) target;
                    Drawable img = new BitmapDrawable(getResources(), bitmap);
                    img.setBounds(0, 0, (int) Ticket.dpToPx(context, Float.valueOf(24)), (int) Ticket.dpToPx(context, Float.valueOf(24)));
                    // The drawable is created first and dropped when the bitmap is null, so a
                    // missing bitmap leaves no icon.
                    if (bitmap == null) {
                        img = null;
                    }

                    RtlHelper r_helper = new RtlHelper(context);
                    // The side for the icon follows the "pref_direction" preference, while the
                    // gravity above uses a helper without an explicit direction.
                    r_helper.setDirection(prefs.getString("pref_direction",RtlHelper.DEFAULT_DIRECTION));
                    if (r_helper.isRtl()) {
                        edt.setCompoundDrawables(null, null, img, null);
                    } else {
                        edt.setCompoundDrawables(img, null, null, null);
                    }
                    edt.setHint(srcStr_title);
                    edt.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_BG_COLOR)));
                    edt.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_TEXT_COLOR)));

                    localizer.translateView(edt);
                }
            }

            @Override
            public void onImageFailed(View target, String srcStr_title, String srcStr_business) {
                EditText edt = (EditText) target;
                edt.setHint(srcStr_title);
            }
        }, edt, field.getTitle(), value)
                .load(FieldStyles.getImageUrl(
                        prefs.getString(
                                "pref_setting",
                                DEFAULT_SETTING
                        ),
                        field.getKey()
                ));



        // Rewrites the key on every text change: the key is removed first and put back only if the
        // trimmed text is non-empty. The untrimmed text is what gets stored. Example: "  " removes
        // the filter, while " ab" stores " ab".
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    metaFilter.remove(field.getKey());
                    if (!s.toString().trim().equals("")){
                        metaFilter.put(field.getKey(), s.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        container.addView(v);
    }

    /**
     * Adds a tappable row that shows the title, or the chosen value once one is picked, plus a
     * clear icon that is visible only while a value is set.
     */
    public void addChoiceField(final FormField field) {
        final View v = getLayoutInflater().inflate(R.layout.lay_textview, null);
        v.setTag(field);
        TextView txtmain = (TextView) v.findViewById(R.id.txt_value);
        txtmain.setTypeface(appTypeface);
        // The tags let the shared click and clear handlers find the row and its FormField through
        // getTag alone.
        txtmain.setTag(v);
        RelativeLayout lay = (RelativeLayout)v.findViewById(R.id.layout);
        final ImageView img_ic = (ImageView) v.findViewById(R.id.icon);
        img_ic.setVisibility(View.VISIBLE);
        final ImageView img_clear = (ImageView) v.findViewById(R.id.imgclear);
        img_clear.setTag(v);

        String value = getSelectedValue(field.getKey());
        // An earlier value is copied into metaFilter and the clear icon is shown, so an untouched
        // row still returns it.
        if (!value.equals("")){
            try {
                metaFilter.put(field.getKey(),value);
                img_clear.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Clearing drops the key from metaFilter, shows the field title again and hides the clear
        // icon.
        img_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View view_tag = (View) view.getTag();
                final FormField field = (FormField) view_tag.getTag();

                metaFilter.remove(field.getKey());
                TextView txt_pname = (TextView) view_tag.findViewById(R.id.txt_value);
                txt_pname.setText(field.getTitle());

                view.setVisibility(View.GONE);
                ((LinearLayout) view_tag.findViewById(R.id.ln)).invalidate();

            }
        });

        final TextView req_title = (TextView) v.findViewById(R.id.txtreq);
        req_title.setVisibility(View.GONE);

        String icon = FieldStyles.getImageUrl(
                prefs.getString(
                        "pref_setting",
                        DEFAULT_SETTING
                ),
                field.getKey()
        );
        // The leading icon is optional: a load error reported later, or an exception thrown at
        // once, hides the ImageView.
        try {
            Picasso.with(context).load(icon).into(img_ic, new Callback() {
                @Override
                public void onError() {
                    img_ic.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {

                }
            });
        }catch (Exception e){
            img_ic.setVisibility(View.GONE);
        }

        // The drop-down arrow is tinted with the settings' FIELD_ICON colour.
        DrawableBuilder builder = DrawableBuilder.create(context);
        builder.setColor("#"+theme.getValue(AppSettings.FIELD_ICON)) ;
        builder.setIcon(R.drawable.ic_arrow_drop_down_black_24dp);
        builder.apply();
        Drawable dd_icon = builder.getDrawable();

        // Bounds must be set because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws using the drawable's current bounds.
        dd_icon.setBounds(
                0, 0, dd_icon.getIntrinsicWidth(),
                dd_icon.getIntrinsicHeight()
        );

        txtmain.setText(field.getTitle());
        if (!value.equals("")){
            txtmain.setText(value);
        }

        RtlHelper r_helper = new RtlHelper(context);
        r_helper.setDirection(prefs.getString("pref_direction",RtlHelper.DEFAULT_DIRECTION));
        // The arrow goes on the left in RTL and on the right otherwise, so it always sits at the
        // end of the text.
        if (r_helper.isRtl()){
            txtmain.setCompoundDrawables(dd_icon, null, null, null);
        }else{
            txtmain.setCompoundDrawables(null, null, dd_icon, null);
        }
        txtmain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View view_tag = (View) view.getTag();
                final FormField field = (FormField) view_tag.getTag();

                // Dispatches on the field type stored in the row tag; this builder is used only
                // for drop-down and radio fields, so it opens the single-choice dialog.
                switch (field.getType()){
                    case "drop-down":
                    case "radio":
                        showSingleChoiceDialog(field,view_tag);
                        break;
                    case "checkbox":
                        showMultiChoiceDialog(field,view_tag);
                        break;
                }
            }
        });
        lay.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_BG_COLOR)));
        txtmain.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_TEXT_COLOR)));

        localizer.translateView(txtmain);
        container.addView(v);
    }

    /**
     * Like addChoiceField, but for multi-choice fields, whose earlier value is a JSON array in
     * text form. That raw text goes into metaFilter unchanged, while submitting the dialog stores
     * a real JSONArray.
     */
    public void addCheckboxField(final FormField field) {
        final View v = getLayoutInflater().inflate(R.layout.lay_textview, null);
        v.setTag(field);
        TextView txtmain = (TextView) v.findViewById(R.id.txt_value);
        txtmain.setTypeface(appTypeface);
        txtmain.setTag(v);
        RelativeLayout lay = (RelativeLayout)v.findViewById(R.id.layout);
        final ImageView img_ic = (ImageView) v.findViewById(R.id.icon);
        img_ic.setVisibility(View.VISIBLE);
        final ImageView img_clear = (ImageView) v.findViewById(R.id.imgclear);

        String value = getSelectedValue(field.getKey());
        if (!value.equals("")){
            try {
                metaFilter.put(field.getKey(),value);
                img_clear.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        img_clear.setTag(v);
        img_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View view_tag = (View) view.getTag();
                final FormField field = (FormField) view_tag.getTag();

                metaFilter.remove(field.getKey());
                TextView txt_pname = (TextView) view_tag.findViewById(R.id.txt_value);
                txt_pname.setText(field.getTitle());

                view.setVisibility(View.GONE);

            }
        });

        try {

            // Turns the stored array text into a comma list for display. Example: ["red","blue"]
            // gives "red,blue". Text that isn't an array, including "", throws, and then value
            // stays as it was.
            JSONArray jsonArray = new JSONArray(value);
            String dic = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                dic+=jsonArray.getString(i)+",";
            }
            // Drops the trailing comma added in the loop; an empty array leaves "", so the title
            // is shown.
            if (dic.length() > 0){
                dic = dic.substring(0,dic.length() - 1);
            }

            value = dic;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (value.equals("")){
            txtmain.setText(field.getTitle());
        }else{
            txtmain.setText(value);
        }


        final TextView req_title = (TextView) v.findViewById(R.id.txtreq);
        req_title.setVisibility(View.GONE);

        String icon = FieldStyles.getImageUrl(
                prefs.getString(
                        "pref_setting",
                        DEFAULT_SETTING
                ),
                field.getKey()
        );

        try {
            Picasso.with(context).load(icon).into(img_ic, new Callback() {
                @Override
                public void onError() {
                    img_ic.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {

                }
            });
        }catch (Exception e){
            img_ic.setVisibility(View.GONE);
        }

        // This arrow is the plain resource drawable, not tinted like the one in addChoiceField.
        Drawable dd_icon = context.getResources().getDrawable(R.drawable.ic_arrow_drop_down_black_24dp);

        dd_icon.setBounds(
                0, 0, dd_icon.getIntrinsicWidth(),
                dd_icon.getIntrinsicHeight()
        );

        RtlHelper r_helper = new RtlHelper(context);
        r_helper.setDirection(prefs.getString("pref_direction",RtlHelper.DEFAULT_DIRECTION));
        if (r_helper.isRtl()){
            txtmain.setCompoundDrawables(dd_icon, null, null, null);
        }else{
            txtmain.setCompoundDrawables(null, null, dd_icon, null);
        }

        // Same tag-based dispatch as the choice row; for checkbox fields it opens the multi-choice
        // dialog.
        txtmain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View view_tag = (View) view.getTag();
                final FormField field = (FormField) view_tag.getTag();

                switch (field.getType()){
                    case "drop-down":
                    case "radio":
                        showSingleChoiceDialog(field,view_tag);
                        break;
                    case "checkbox":
                        showMultiChoiceDialog(field,view_tag);
                        break;
                }
            }
        });
        localizer.translateView(txtmain);
        lay.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_BG_COLOR)));
        txtmain.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_TEXT_COLOR)));
        container.addView(v);
    }

    /**
     * Adds a two-thumb slider whose scale is the raw limits divided by devide; stored and returned
     * values are multiplied back. Example: min 0, max 1000000, devide 1000 gives a 0..1000 scale,
     * and a thumb at 250 stores 250000. Without an earlier value, parsing "" throws, the full
     * range is shown and no key is added.
     */
    public void addRangeField(final FormField f , long min, long max,final String symbol, final long devide) {
        final View v = getLayoutInflater().inflate(R.layout.inflate_seekrang, null);
        LinearLayout main = ((LinearLayout)v.findViewById(R.id.inflate_liner_rlmain));
        main.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_BG_COLOR)));
        final RangeSeekBar seekbar = (RangeSeekBar) v.findViewById(R.id.seekbar);

        JSONObject json = new JSONObject();

        // Long division truncates; max 1500 with devide 1000 gives a scale end of 1.
        long selectedMax = Long.valueOf((max / devide)) ;
        long selectedMin = Long.valueOf(min / devide);


        try {
            // getSelectedValue returns the stored object as JSON text, which is parsed back here;
            // a missing "min" or "max" keeps that end at the full-range default.
            json = new JSONObject(getSelectedValue(f.getKey()));
            // get min
            if (!json.isNull("min")){
                selectedMin = json.getLong("min") / devide;
            }
            // get max
            if (!json.isNull("max")){
                selectedMax = json.getLong("max") / devide;
            }
            // An earlier range is put back into metaFilter unchanged, so it is returned even if
            // the slider is never moved.
            metaFilter.put(f.getKey(),json);
        } catch (JSONException e) {
            e.printStackTrace();
        }




        // Errors from setting the range or the thumbs are ignored, leaving the slider at its
        // layout defaults.
        try {
            seekbar.setRange(Float.valueOf(min / devide),Float.valueOf(max / devide));
            seekbar.setValue(Long.valueOf(selectedMin), Long.valueOf(selectedMax));
        }catch (Exception e){
        }
        // init theme color
        seekbar.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_BG_COLOR)));

        TextView txt_title = (TextView) v.findViewById(R.id.txt);
        // set title
        txt_title.setText(f.getTitle());
        txt_title.setTypeface(appTypeface);
        // init localization
        localizer.translateView(txt_title);

        // The labels show scaled values multiplied back by devide; see formatLimit.
        final TextView txt_min = (TextView) v.findViewById(R.id.inflate_txt_min);
        txt_min.setText(
                formatLimit(
                        localizer.translate(getResources().getString(R.string.title_min_limeted))
                        ,selectedMin,symbol,devide
                )
        );
        txt_min.setTypeface(appTypeface);

        final TextView txt_max = (TextView) v.findViewById(R.id.inflate_txt_max);
        txt_max.setText(
                formatLimit(
                        localizer.translate(getResources().getString(R.string.title_max_limeted))
                        ,selectedMax,symbol,devide
                )
        );
        txt_max.setTypeface(appTypeface);


        txt_title.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_BG_COLOR)));
        txt_title.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_TEXT_COLOR)));
        // Loads the field icon next to the title, on the start side per "pref_direction"; on
        // success or failure the title text is set again from the loader's copy.
        new ImageLoader(context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View target,
                                                       String srcStr_title, String srcStr_business) {
                if (target instanceof TextView) {
                    TextView txt_t = (TextView) target;
                    Drawable img = new BitmapDrawable(getResources(), bitmap);
                    img.setBounds(0, 0, (int) Ticket.dpToPx(context, Float.valueOf(24)),
                            (int) Ticket.dpToPx(context, Float.valueOf(24)));
                    if (bitmap == null) {
                        img = null;
                    }
                    RtlHelper r_helper = new RtlHelper(context);
                    r_helper.setDirection(prefs.getString("pref_direction",RtlHelper.DEFAULT_DIRECTION));
                    if (r_helper.isRtl()) {
                        txt_t.setCompoundDrawables(null, null, img, null);
                    } else {
                        txt_t.setCompoundDrawables(img, null, null, null);
                    }
                    txt_t.setText(srcStr_title);
                    localizer.translateView(txt_t);

                    txt_t.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_BG_COLOR)));
                    txt_t.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_TEXT_COLOR)));
                }
            }

            @Override
            public void onImageFailed(View target, String srcStr_title, String srcStr_business) {
                TextView txt_t = (TextView) target;
                txt_t.setText(srcStr_title);
            }
        }, txt_title, f.getTitle(), "")
                .load(FieldStyles.getImageUrl(
                        prefs.getString(
                                "pref_setting",
                                DEFAULT_SETTING
                        ),
                        f.getKey()
                ));

        // Reacts only to user drags; each drag rebuilds the label texts and the stored
        // {"min","max"} object.
        seekbar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                if (isFromUser) {
                    txt_min.setText(
                            formatLimit(
                                    localizer.translate(getResources().getString(R.string.title_min_limeted))
                                    ,Long.valueOf((long) min),symbol,devide
                            )
                    );
                    txt_max.setText(
                            formatLimit(
                                    localizer.translate(getResources().getString(R.string.title_max_limeted))
                                    ,Long.valueOf((long) max),symbol,devide
                            )
                    );

                    try {
                        JSONObject json = new JSONObject();
                        // Slider floats are cut to whole units and then scaled back. Example: 12.7
                        // with devide 100 stores 1200.
                        json.put("min",Long.valueOf((long) min) * devide);
                        json.put("max",Long.valueOf((long) max) * devide);

                        metaFilter.remove(f.getKey());
                        // a range covering the whole scale is not a filter
                        if (min == view.getMin() && max == view.getMax() ){

                        }else{
                            metaFilter.put(f.getKey(), json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }
        });
        container.addView(v);

    }

    /**
     * Opens a single-choice dialog with options parsed from the field. The row's current text is
     * passed in as the current choice. Submitting updates the row text, the clear icon and
     * metaFilter.
     */
    public void showSingleChoiceDialog(final FormField field,final  View row)
    {
        TextView txt = (TextView) row.findViewById(R.id.txt_value);
        TextInputDialog dialog = new TextInputDialog(
                field.getTitle(),
                getResources().getString(R.string.alert_del_ok)
                ,getResources().getString(R.string.alert_del_cancle)
                , FormField.parseOptions(field.getOptions()), new TextInputDialog.TextInputListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSubmit(String txtIput) {
                TextView txt = (TextView) row.findViewById(R.id.txt_value);
                final ImageView img_check = (ImageView) row.findViewById(R.id.imgclear);
                // An empty answer, or one equal to the title shown when nothing is chosen, counts
                // as no choice and removes the filter.
                if (txtIput.equals("") || txtIput.equals(field.getTitle())){
                    txt.setText(field.getTitle());
                    img_check.setVisibility(View.GONE);
                    metaFilter.remove(field.getKey());
                }else{
                    txt.setText(txtIput);
                    img_check.setVisibility(View.VISIBLE);
                    try {
                        metaFilter.remove(field.getKey());
                        metaFilter.put(field.getKey(), txtIput);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        },txt.getText().toString());
        // No tag is passed; the dialog is shown with the activity's fragment manager.
        dialog.show(getSupportFragmentManager(),null);
    }

    /**
     * Adds a multi-line input that works like addTextBox, except that the hint is set directly and
     * the icon goes in a separate ImageView that is hidden when no bitmap arrives.
     */
    public void addTextArea(final FormField f) {
        final View v = getLayoutInflater().inflate(R.layout.lay_edittext_multline, null);
        final TextView req_title = (TextView) v.findViewById(R.id.req);
        req_title.setVisibility(View.GONE);

        String value = getSelectedValue(f.getKey());
        if (!value.equals("")){
            try {
                metaFilter.put(f.getKey(),value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        EditText edt = (EditText) v.findViewById(R.id.des);
        edt.setTypeface(appTypeface);
        edt.setHint(f.getTitle());
        edt.setText(value);

        if (new RtlHelper(this).isRtl()){
            edt.setGravity(Gravity.RIGHT);
        }else{
            edt.setGravity(Gravity.LEFT);
        }
        localizer.translateView(edt);

        edt.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_BG_COLOR)));
        edt.setTextColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_TEXT_COLOR)));

        View lay = v.findViewById(R.id.rl);
        lay.setBackgroundColor(Color.parseColor("#"+theme.getValue(AppSettings.FIELD_BG_COLOR)));

        ImageView img = (ImageView) v.findViewById(R.id.img);
        // A null bitmap or a load failure hides the icon view; otherwise it is shown with the
        // bitmap.
        new ImageLoader(context, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, View target,
                                                       String srcStr_title, String srcStr_business) {
                if (target instanceof ImageView) {
                    ImageView imgg = (ImageView) target;
                    if (bitmap == null) {
                        imgg.setVisibility(View.GONE);
                    } else {
                        imgg.setVisibility(View.VISIBLE);
                    }
                    imgg.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onImageFailed(View target, String srcStr_title, String srcStr_business) {
                target.setVisibility(View.GONE);
            }
        }, img, "", value)
                .load(FieldStyles.getImageUrl(
                        prefs.getString(
                                "pref_setting",
                                DEFAULT_SETTING
                        ),
                        f.getKey()
                ));

        // Same remove-then-put rule as the single-line input: whitespace-only text removes the
        // key, and other text is stored untrimmed.
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    metaFilter.remove(f.getKey());
                    if (!s.toString().trim().equals("")){
                        metaFilter.put(f.getKey(), s.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        container.addView(v);
    }


    /**
     * Opens a multi-choice dialog for the field. The row's current comma text is passed in as the
     * current selection. The submitted list becomes both the row text and a JSONArray in
     * metaFilter.
     */
    public void showMultiChoiceDialog(final FormField b,final  View row)
    {
        TextView txt = (TextView) row.findViewById(R.id.txt_value);
        MultiChoiceDialog dialog = new MultiChoiceDialog(
                b.getTitle(),
                getResources().getString(R.string.alert_del_ok)
                ,getResources().getString(R.string.alert_del_cancle)
                , FormField.parseOptions(b.getOptions()), new MultiChoiceDialog.MultiChoiceListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSubmit(List<String> checkbox) {

                // Example: a submitted list of "a" and "b" shows "a,b" and stores ["a","b"]. An
                // empty list shows the title, removes the key and hides the clear icon.
                JSONArray json = new JSONArray();
                TextView txt = (TextView) row.findViewById(R.id.txt_value);
                ImageView img_clear = (ImageView) row.findViewById(R.id.imgclear);
                String des = "" ;
                for (String item: checkbox)
                {
                    des += item + ",";
                    json.put(item);
                }
                // The key is removed before either branch, so a submit always replaces any earlier
                // value instead of merging with it.
                metaFilter.remove(b.getKey());
                if (des.length() > 0){
                    txt.setText(des.substring(0,des.length() - 1));
                    metaFilter.remove(b.getKey());
                    try {
                        metaFilter.put(b.getKey(),json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    img_clear.setVisibility(View.VISIBLE);
                }else{
                    txt.setText(b.getTitle());
                    metaFilter.remove(b.getKey());
                    img_clear.setVisibility(View.GONE);
                }
            }
        },txt.getText().toString());
        dialog.show(getSupportFragmentManager(),null);
    }


    /**
     * Returns "" when the key is absent or null in the earlier selection. For other values,
     * getString returns their text form, which is how range objects and checkbox arrays reach
     * their row builders as JSON text.
     */
    public String getSelectedValue(String srcStr_jsonKey) {
        String result = "";
        if (!selectedValues.isNull(srcStr_jsonKey)) {
            try {
                result = selectedValues.getString(srcStr_jsonKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Turns a scaled slider value back into raw units and formats it with US digit grouping under
     * a translated title. Example: title "Min", value 250, symbol "$", divider 1000 gives "Min"
     * and then "250,000 $" on the next line.
     */
    public String formatLimit(String srcStr_title, long srcLng_min, String srcStr_symbol, long srcLng_divider){
        Double price = Double.valueOf(0);
        try {
            price = Double.valueOf((srcLng_min*srcLng_divider));
        } catch (Exception e){

        }
        // The default US number format shows at most three fraction digits, so whole values have
        // no decimal point.
        return String.format(
                "%s"+"\n"+"%s %s",
                localizer.translate(srcStr_title),
                NumberFormat.getNumberInstance(Locale.US).format(price),
                srcStr_symbol
        );
    }
}
