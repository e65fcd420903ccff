/*
 * Builds the profile menu screen, with rows for login, my tickets, favourites, state filter,
 * rules, info, language, edit profile, change password and blog. onCreateView inflates the layout
 * and creates the preferences, settings and translator. It then styles each row with a text font,
 * a glyph icon and colours, and wires each row to an activity or dialog. Login state is the stored
 * "pref_info_login" string, where empty means logged out; refreshUserInfo reads it on every resume
 * and after an in-place login or logout to switch the rows that depend on it. The state picker's
 * result is stored as "pref_filter_selected" and reported to the main screen through the callback.
 */
package com.mivanix.tickets.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mivanix.tickets.Act.Act_FavTicket;
import com.mivanix.tickets.Act.Act_Lang;
import com.mivanix.tickets.Act.Act_Login;
import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.Act.Act_MyTicket;
import com.mivanix.tickets.Act.Act_Select_State;
import com.mivanix.tickets.Act.Act_ShowContent;
import com.mivanix.tickets.Custom.ConfirmDialog;
import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.Custom.LoginDialog;
import com.mivanix.tickets.Custom.RtlHelper;
import com.mivanix.tickets.Module_Register.Act.Act_ChengePass;
import com.mivanix.tickets.Module_Register.Act.Act_CoustomEdit;
import com.mivanix.tickets.Module_Register.model.LoginInfo;
import com.mivanix.tickets.Module_Register.model.RegisterForm;
import com.mivanix.tickets.R;
import com.mivanix.tickets.blog.ActBlog;
import com.mivanix.tickets.config.FeatureFlags;
import com.mivanix.tickets.state.State;
import com.mivanix.tickets.state.StateRepository;
import com.mivanix.tickets.util.AppPreferences;
import com.mivanix.tickets.model.AppSettings;
import com.mr2app.multilan.Translator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint check is suppressed because the constructor the app uses takes the main screen's
 * refresh callback; when the system recreates the fragment with the no-argument one, Act_Main
 * hands the callback on.
 */
@SuppressLint("ValidFragment")
public class ProfileFragment extends Fragment {
    /**
     * The host activity, set in onCreateView; the click listeners and initViews use it for
     * intents, assets and resources.
     */
    Context context;
    AppPreferences prefs;
    TextView loginIcon, myTicketIcon, favIcon, stateIcon, ruleIcon, infoIcon, langIcon, editIcon, changePassIcon, blogIcon;
    TextView loginText, usernameText, logoutText, myTicketText, favText, stateText, ruleText, infoText, langText, editText, changePassText, blogText;
    RelativeLayout loginLayout, myTicketLayout, favLayout, stateLayout, ruleLayout, infoLayout, langLayout, editLayout, changePassLayout, blogLayout;
    Typeface textFont, iconFont, iconFontFull;
    /**
     * Receives onFilterChanged after a new state is picked. It is null when the fragment is built
     * through the no-argument constructor, until Act_Main supplies it.
     */
    public Act_Main.RefreshListener mainCallback;
    AppSettings settings;
    /**
     * Parsed from the stored login JSON in refreshUserInfo. A failed parse leaves the earlier
     * value, so it is null until a login string has been parsed.
     */
    LoginInfo userInfo = null;
    Translator translator;
    View rootView;
    /**
     * Holds the user name row; refreshUserInfo shows it only while a login string is stored.
     */
    LinearLayout infoPanel;

    /**
     * The callback is used only by onActivityResult, after the state picker returns.
     */
    public ProfileFragment(Act_Main.RefreshListener callback) {
        mainCallback = callback;
    }

    /** For the system, which recreates the fragment; Act_Main hands it the callback. */
    public ProfileFragment() {
        this(null);
    }

    /**
     * Asks before logging out. Confirming clears the stored login and refreshes the rows at once,
     * and cancelling changes nothing. The empty string and three translated resource strings are
     * passed through to ConfirmDialog.
     */
    private void showLogoutDialog() {
        final ConfirmDialog dlg = new ConfirmDialog(getActivity(), new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The empty string is the logged-out marker that every login check in this class
                // compares against.
                prefs.putString("pref_info_login", "");
                try {
                    refreshUserInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
            }

        }, "", translator.translate(getActivity().getResources().getString(R.string.frg_pfile_logout)), translator.translate(getResources().getString(R.string.frg_pfile_taeid)), translator.translate(getResources().getString(R.string.frg_pfile_alert_btncancle)));
        dlg.show();
    }

    /**
     * Needs rootView, context and prefs to be set already, which onCreateView does first. It looks
     * up every row and then sets fonts, icon glyphs and text direction. It hides the language row
     * and the state row when they do not apply.
     */
    private void initViews() {
        textFont = AppPreferences.getTypeface(context);
        // Two icon fonts are loaded; only the blog icon uses the full one, and every other icon
        // uses this one.
        iconFont = Typeface.createFromAsset(context.getAssets(), "font/fontawesome-webfont.ttf");
        iconFontFull = Typeface.createFromAsset(context.getAssets(), "font/fontawesome_full.ttf");

        loginLayout = rootView.findViewById(R.id.frg_pfile_rl_login);
        loginText = rootView.findViewById(R.id.frg_pfile_txt_login);
        usernameText = rootView.findViewById(R.id.frg_pfile_txt_username);
        infoPanel = rootView.findViewById(R.id.frg_pfile_ln_info);
        logoutText = rootView.findViewById(R.id.frg_pfile_txt_logout);
        loginIcon = rootView.findViewById(R.id.frg_pfile_img_login);
        editLayout = rootView.findViewById(R.id.frg_pfile_rl_edit);
        editText = rootView.findViewById(R.id.frg_pfile_txt_edit);
        editIcon = rootView.findViewById(R.id.frg_pfile_img_edit);
        changePassLayout = rootView.findViewById(R.id.frg_pfile_rl_changepass);
        changePassText = rootView.findViewById(R.id.frg_pfile_txt_changepass);
        changePassIcon = rootView.findViewById(R.id.frg_pfile_img_changepass);
        myTicketLayout = rootView.findViewById(R.id.frg_pfile_rl_myticket);
        myTicketText = rootView.findViewById(R.id.frg_pfile_txt_myticket);
        myTicketIcon = rootView.findViewById(R.id.frg_pfile_img_myticket);
        favLayout = rootView.findViewById(R.id.frg_pfile_rl_fav);
        favText = rootView.findViewById(R.id.frg_pfile_txt_fav);
        favIcon = rootView.findViewById(R.id.frg_pfile_img_fav);
        ruleLayout = rootView.findViewById(R.id.frg_pfile_rl_rule);
        ruleText = rootView.findViewById(R.id.frg_pfile_txt_rule);
        ruleIcon = rootView.findViewById(R.id.frg_pfile_img_rule);
        infoLayout = rootView.findViewById(R.id.frg_pfile_rl_info);
        infoText = rootView.findViewById(R.id.frg_pfile_txt_info);
        infoIcon = rootView.findViewById(R.id.frg_pfile_img_info);
        langLayout = rootView.findViewById(R.id.frg_pfile_rl_lan);
        langText = rootView.findViewById(R.id.frg_pfile_txt_lan);
        langIcon = rootView.findViewById(R.id.frg_pfile_img_lan);
        stateLayout = rootView.findViewById(R.id.frg_pfile_rl_selectstate);
        stateText = rootView.findViewById(R.id.frg_pfile_txt_selectstate);
        stateIcon = rootView.findViewById(R.id.frg_pfile_img_selectstate);
        blogLayout = rootView.findViewById(R.id.frg_pfile_rl_blog);
        blogText = rootView.findViewById(R.id.frg_pfile_txt_blog);
        blogIcon = rootView.findViewById(R.id.frg_pfile_img_blog);

        loginText.setTypeface(textFont);
        usernameText.setTypeface(textFont);
        myTicketText.setTypeface(textFont);
        favText.setTypeface(textFont);
        ruleText.setTypeface(textFont);
        stateText.setTypeface(textFont);
        infoText.setTypeface(textFont);
        logoutText.setTypeface(textFont);
        langText.setTypeface(textFont);
        changePassText.setTypeface(textFont);
        editText.setTypeface(textFont);
        blogText.setTypeface(textFont);

        loginIcon.setTypeface(iconFont);
        myTicketIcon.setTypeface(iconFont);
        favIcon.setTypeface(iconFont);
        stateIcon.setTypeface(iconFont);
        ruleIcon.setTypeface(iconFont);
        infoIcon.setTypeface(iconFont);
        langIcon.setTypeface(iconFont);
        editIcon.setTypeface(iconFont);
        changePassIcon.setTypeface(iconFont);
        blogIcon.setTypeface(iconFontFull);


        // Each icon is a TextView whose text is a glyph string from resources, drawn by the icon
        // typeface set above.
        loginIcon.setText(getActivity().getResources().getString(R.string.font_awesome_pfile));
        myTicketIcon.setText(getActivity().getResources().getString(R.string.font_awesome_myticket));
        favIcon.setText(getActivity().getResources().getString(R.string.font_awesome_fav));
        stateIcon.setText(getActivity().getResources().getString(R.string.font_awesome_tickets));
        ruleIcon.setText(getActivity().getResources().getString(R.string.font_awesome_book));
        infoIcon.setText(getActivity().getResources().getString(R.string.font_awesome_info));
        langIcon.setText(getActivity().getResources().getString(R.string.font_awesome_lan));
        editIcon.setText(getActivity().getResources().getString(R.string.font_awesome_edit));
        changePassIcon.setText(getActivity().getResources().getString(R.string.font_awesome_changepass));
        blogIcon.setText(getActivity().getResources().getString(R.string.font_awesome_blog));


        // Both branches set the direction on every text view explicitly, so the result follows
        // RtlHelper and not the layout default.
        RtlHelper rtl = new RtlHelper(context);

        if (rtl.isRtl()) {
            loginText.setTextDirection(View.TEXT_DIRECTION_RTL);
            usernameText.setTextDirection(View.TEXT_DIRECTION_RTL);
            myTicketText.setTextDirection(View.TEXT_DIRECTION_RTL);
            favText.setTextDirection(View.TEXT_DIRECTION_RTL);
            stateText.setTextDirection(View.TEXT_DIRECTION_RTL);
            ruleText.setTextDirection(View.TEXT_DIRECTION_RTL);
            infoText.setTextDirection(View.TEXT_DIRECTION_RTL);
            langText.setTextDirection(View.TEXT_DIRECTION_RTL);
            changePassText.setTextDirection(View.TEXT_DIRECTION_RTL);
            editText.setTextDirection(View.TEXT_DIRECTION_RTL);
            blogText.setTextDirection(View.TEXT_DIRECTION_RTL);

        } else {
            loginText.setTextDirection(View.TEXT_DIRECTION_LTR);
            usernameText.setTextDirection(View.TEXT_DIRECTION_LTR);
            myTicketText.setTextDirection(View.TEXT_DIRECTION_LTR);
            favText.setTextDirection(View.TEXT_DIRECTION_LTR);
            stateText.setTextDirection(View.TEXT_DIRECTION_LTR);
            ruleText.setTextDirection(View.TEXT_DIRECTION_LTR);
            infoText.setTextDirection(View.TEXT_DIRECTION_LTR);
            langText.setTextDirection(View.TEXT_DIRECTION_LTR);
            changePassText.setTextDirection(View.TEXT_DIRECTION_LTR);
            editText.setTextDirection(View.TEXT_DIRECTION_LTR);
            blogText.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        // The language row is shown only when the "F-multi-lang" flag is on and the
        // single-language preference is false. For example, the flag on with the preference true
        // hides it.
        if (!FeatureFlags.isEnabled("F-multi-lang"))
            langLayout.setVisibility(View.GONE);
        else if (prefs.getBoolean("pref_singel_language", false))
            langLayout.setVisibility(View.GONE);
        else
            langLayout.setVisibility(View.VISIBLE);

        // The repository is opened, read once with an empty argument, and closed before the list
        // is checked.
        StateRepository rep = new StateRepository(context);

        rep.open();
        List<State> states = rep.select("");

        rep.close();
        // With zero states the filter row is hidden; otherwise it keeps its layout visibility.
        if (states.size() == 0)
            stateLayout.setVisibility(View.GONE);
    }

    /**
     * Must run after initViews, because every listener is set on a view it looked up.
     */
    private void setClickListeners() {
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login row does something only while logged out; once a login is stored, a
                // tap does nothing. A login type of 1 in the stored register form opens the
                // in-place LoginDialog, and any other type opens Act_Login.
                if (prefs.getString("pref_info_login", "").equals("")) {

                    RegisterForm form = new RegisterForm(prefs.getString("pref_register_frm", ""));
                    if (form.getLoginType() == 1) {
                        final LoginDialog dlg = new LoginDialog(getActivity(), new LoginDialog.LoginListener() {
                            @Override
                            public void onError(String msg, CustomDialog dialog) {
                                // The dialog is closed before the error message is shown as a
                                // toast.
                                dialog.dismiss();
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(String uid, CustomDialog dialog) {
                                // Refreshing here updates the rows at once, because the dialog
                                // does not leave the fragment and so onResume does not run.
                                dialog.dismiss();
                                try {
                                    refreshUserInfo();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dlg.show();
                    } else {
                        // When Act_Login returns, onResume calls refreshUserInfo, which picks up
                        // any login it stored.
                        startActivity(new Intent(context, Act_Login.class));
                    }
                }
            }
        });

        myTicketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // My tickets needs a login; while logged out it shows the login prompt instead of
                // opening the list.
                if (prefs.getString("pref_info_login", "").equals("")) {
                    showLoginDialog();
                } else {
                    startActivity(new Intent(context, Act_MyTicket.class));
                }
            }
        });

        favLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favourites open without a login check.
                startActivity(new Intent(context, Act_FavTicket.class));
            }
        });

        stateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 6 is the only code onActivityResult handles.
                startActivityForResult(new Intent(context, Act_Select_State.class), 6);
            }
        });
        ruleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Act_ShowContent.class);
                // The rules text comes from settings, with an empty string when absent. The title
                // is the resource string as is, not passed through the translator.
                intent.putExtra(Act_ShowContent.EXTRA_CONTENT, settings.getString(AppSettings.STR_RULE_CONTENT, ""));
                intent.putExtra(Act_ShowContent.EXTRA_TITLE, getActivity().getResources().getString(R.string.frg_pfile_rule));
                startActivity(intent);
            }
        });

        blogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActBlog.class);

                startActivity(intent);
            }
        });
        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Act_ShowContent.class);
                // Same pattern as the rules row, with the info content and title.
                intent.putExtra(Act_ShowContent.EXTRA_CONTENT, settings.getString(AppSettings.STR_INFO_CONTENT, ""));
                intent.putExtra(Act_ShowContent.EXTRA_TITLE, getActivity().getResources().getString(R.string.frg_pfile_info));
                startActivity(intent);
            }
        });

        langLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Act_Lang.class);
                startActivity(intent);
            }
        });
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Act_CoustomEdit.class);
                startActivity(intent);
            }
        });
        changePassLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Act_ChengePass.class);
                startActivity(intent);
            }
        });
        // Logout is bound to the text view, not a row layout, and refreshUserInfo shows it only
        // while logged in.
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }

    /**
     * Stored colours are hex digits without '#', so each value is prefixed; for example "5d5c5b"
     * becomes "#5d5c5b". Every row background uses the item background colour, and every text and
     * icon uses the item text colour.
     */
    private void applyColors() {
        loginLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_BG)));
        myTicketLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_BG)));
        favLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_BG)));
        stateLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_BG)));
        ruleLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_BG)));
        infoLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_BG)));
        langLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_BG)));
        editLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_BG)));
        changePassLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_BG)));
        blogLayout.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_BG)));

        loginText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        usernameText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        // The user divider that follows is a LinearLayout coloured with the text colour, not the
        // background colour.
        loginIcon.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        ((LinearLayout)rootView.findViewById(R.id.frg_pfile_divider_user)).setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        editText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        editIcon.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        changePassText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        changePassIcon.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        myTicketText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        myTicketIcon.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        favText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        favIcon.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        stateText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        stateIcon.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        ruleText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        ruleIcon.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        infoText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        infoIcon.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        langText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        langIcon.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        blogText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        blogIcon.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
        logoutText.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.CLR_ITEM_TEXT)));
    }

    /**
     * Used when a logged-out user opens My tickets. Confirming runs the same choice between
     * LoginDialog and Act_Login as the login row, so a change to one should be made in both.
     */
    void showLoginDialog() {

        final ConfirmDialog dlg = new ConfirmDialog(getActivity(), new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                // Rechecked at confirm time, so the choice is skipped if a login is already
                // stored.
                if (prefs.getString("pref_info_login", "").equals("")) {

                    RegisterForm form = new RegisterForm(prefs.getString("pref_register_frm", ""));
                    if (form.getLoginType() == 1) {
                        final LoginDialog dlg = new LoginDialog(getActivity(), new LoginDialog.LoginListener() {
                            @Override
                            public void onError(String msg, CustomDialog dialog) {
                                dialog.dismiss();
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(String uid, CustomDialog dialog) {
                                // As in the login row, a successful in-place login refreshes the
                                // rows directly.
                                dialog.dismiss();
                                try {
                                    refreshUserInfo();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dlg.show();
                    } else {
                        startActivity(new Intent(context, Act_Login.class));
                    }
                }
            }

            @Override
            public void onCancel() {
            }

        }, "", translator.translate(getResources().getString(R.string.frg_pfile_alert_deslogin)), translator.translate(getResources().getString(R.string.frg_pfile_alert_btnlogin)), translator.translate(getResources().getString(R.string.frg_pfile_alert_btncancle)));
        dlg.show();
    }

    /**
     * Rebuilds every part of the screen that depends on login state, feature flags or the selected
     * state filter. It is called from onResume, after the in-place login, and after logout.
     * Callers catch and print the declared JSONException.
     */
    void refreshUserInfo() throws JSONException {
        try {
            // When logged out the stored string is empty, so the JSONObject constructor throws,
            // the exception is printed, and userInfo keeps its previous value.
            userInfo = new LoginInfo(new JSONObject(prefs.getString("pref_info_login", "")));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Logged in shows logout, change password and the user panel, and puts the user_login
        // value under the user name label. Logged out hides all three and labels the row as login.
        if (!prefs.getString("pref_info_login", "").equals("")) {
            logoutText.setVisibility(View.VISIBLE);
            changePassLayout.setVisibility(View.VISIBLE);
            infoPanel.setVisibility(View.VISIBLE);
            loginText.setText(translator.translate(getActivity().getResources().getString(R.string.frg_pfile_username)));
            usernameText.setText(userInfo.getUser().getString("user_login"));
        } else {
            logoutText.setVisibility(View.GONE);
            changePassLayout.setVisibility(View.GONE);
            loginText.setText(translator.translate(getActivity().getResources().getString(R.string.frg_pfile_login)));
            infoPanel.setVisibility(View.GONE);
        }

        RegisterForm form = new RegisterForm(prefs.getString("pref_register_frm", ""));
        // This runs after the branch above and overrides it, so with login type 1 change password
        // stays hidden even while logged in.
        if (form.getLoginType() == 1) {
            changePassLayout.setVisibility(View.GONE);
        }

        // Edit profile needs both a stored login and the "F-register" flag; either missing hides
        // it.
        if (!prefs.getString("pref_info_login", "").equals("") && FeatureFlags.isEnabled("F-register")) {
            editLayout.setVisibility(View.VISIBLE);
        } else {
            editLayout.setVisibility(View.GONE);
        }

        // An empty stored value, or the default "-1" when nothing is stored, is shown as the
        // all-states label. Any other value is passed to the translator as it is.
        String s_st = prefs.getString("pref_filter_selected", "-1");

        // For example, a stored "-1" becomes the all_state resource label, which the translator
        // then receives like any stored state name.
        if (s_st.equals("") || s_st.equals("-1"))
            s_st = context.getResources().getString(R.string.all_state);

        // Joins three parts with spaces: the translated prompt, the translated filter title from
        // settings, and a colon. A prompt "Select" with title "City" gives "Select City :".
        String s = String.format("%s %s %s", translator.translate(getActivity().getResources().getString(R.string.frg_pfile_select_state)), translator.translate(settings.getString(AppSettings.STATE_FILTER_TITLE, "")), ":");

        // The state name is wrapped in a font tag with the item text colour, then parsed as HTML.
        // With colour "5d5c5b" and state "North" the markup is "Select City : <font
        // color="#5d5c5b">North</font>".
        stateText.setText(Html.fromHtml(String.format("%s %s", s, "<font color=\"#" + settings.getValue(AppSettings.CLR_ITEM_TEXT) + "\">" + translator.translate(s_st) + "</font>")));

    }

    /**
     * Only request code 6 from the state row is handled; resultCode is not checked. When the
     * picker returns without data, the call on data throws and the empty catch leaves the stored
     * filter unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 6:
                try {
                    // The chosen state is stored under the key that refreshUserInfo reads, so the
                    // label shows it the next time refreshUserInfo runs, as onResume does.
                    prefs.putString("pref_filter_selected", data.getExtras().getString("state"));
                    // Lets the main screen react to the new filter; this runs only after the
                    // preference has been written.
                    mainCallback.onFilterChanged();
                } catch (Exception e) {
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order below matters. prefs must exist before settings and the translator;
        // translateView runs before initViews sets the icon glyphs; and applyColors and
        // setClickListeners use views that initViews looks up.
        rootView = inflater.inflate(R.layout.frg_main_pfile,container,false);
        // The activity is kept as the context for every later call in this fragment.
        context = getActivity();
        prefs = new AppPreferences(context);
        // default settings used until settings have been stored
        String settingJson = prefs.getString("pref_setting", "{\"app_setting\":{\n\"sticky_price\":\"100\",\n\"str_tools_content\":\"\",\n\"str_about_content\":\"\",\n\"str_imgsplash\":\"\",\n\"str_delay_splash\":\"\",\n\"clr_main_bg\":\"ffffff\",\n\"clr_act_bg\":\"ce3b3c\",\n\"clr_act_text\":\"ffffff\",\n\"clr_tab_bg\":\"f7f7f7\",\n\"clr_tab_text\":\"5d5c5b\",\n\"clr_pbtn_bg\":\"eaeaea\",\n\"clr_pbtn_text\":\"000000\",\n\"clr_vip_text\":\"ce3b3c\",\n\"clr_sold_text\":\"ce3b3c\",\n\"str_tell_fields\":\"\"\n}}");
        // Colours and content strings for the rows are read from this object by applyColors,
        // setClickListeners and refreshUserInfo.
        settings = new AppSettings(settingJson);
        // The stored language index picks the translations, and 1 is used when none is stored.
        translator = new Translator(context, prefs.getInt("pref_language", 1));
        // Runs on the inflated layout before initViews.
        translator.translateViews(rootView);
        initViews();
        setClickListeners();
        applyColors();

        return rootView;
    }

    /**
     * Refreshing on every resume picks up changes made in other screens, such as Act_Login,
     * Act_CoustomEdit or the state picker, before the fragment is shown again.
     */
    @Override
    public void onResume() {
        try {
            refreshUserInfo();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onResume();
    }
}
