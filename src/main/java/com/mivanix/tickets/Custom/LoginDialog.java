package com.mivanix.tickets.Custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mivanix.tickets.Module_Register.model.LoginInfo;
import com.mivanix.tickets.Module_Register.model.RegisterForm;
import com.mivanix.tickets.R;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in on the server from a dialog (layout lay_login_form). On success the server's login JSON is stored
 * in "pref_info_login", the dialog closes and LoginListener.onSuccess gets the user id; a refused login or a failed
 * request calls onError and leaves the dialog open to try again. Either way the listener dismisses the progress
 * dialog it gets. Act_Login logs in with the same form and code (initForm, login).
 */
public class LoginDialog extends AlertDialog {
    private final View form;
    private final LoginListener listener;

    public LoginDialog(Activity activity, LoginListener listener) {
        super(activity);
        this.listener = listener;
        Translator translator = new Translator(activity, new AppPreferences(activity).getInt("pref_language", -1));
        form = LayoutInflater.from(activity).inflate(R.layout.lay_login_form, null);
        initForm(activity, form);
        setView(form);
        setTitle(translator.translate(activity.getString(R.string.frg_pfile_alert_btnlogin)));
        setButton(BUTTON_POSITIVE, translator.translate(activity.getString(R.string.frg_pfile_alert_btnlogin)), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, translator.translate(activity.getString(R.string.frg_pfile_alert_btncancle)), (DialogInterface.OnClickListener) null);
    }

    /** The login button is taken over after showing, so that a refused login keeps the dialog open. */
    @Override
    public void show() {
        super.show();
        int color = Color.parseColor("#" + new AppSettings(new AppPreferences(getContext()).getString("pref_setting", ""))
                .getValue(AppSettings.BAR_BG_COLOR));
        getButton(BUTTON_POSITIVE).setTextColor(color);
        getButton(BUTTON_NEGATIVE).setTextColor(color);
        getButton(BUTTON_POSITIVE).setTypeface(AppPreferences.getTypeface(getContext()));
        getButton(BUTTON_NEGATIVE).setTypeface(AppPreferences.getTypeface(getContext()));
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(getContext(), form, new LoginListener() {
                    @Override
                    public void onError(String msg, CustomDialog dialog) {
                        listener.onError(msg, dialog);
                    }

                    @Override
                    public void onSuccess(String uid, CustomDialog dialog) {
                        dismiss();
                        listener.onSuccess(uid, dialog);
                    }
                });
            }
        });
    }

    /** Sets up a lay_login_form: the app's font and direction, and the user field the register form asks for. */
    public static void initForm(Context context, View form) {
        Typeface typeface = AppPreferences.getTypeface(context);
        RegisterForm registerForm = new RegisterForm(new AppPreferences(context).getString("pref_register_frm", ""));
        int direction = new RtlHelper(context).isRtl() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR;
        EditText userEdit = form.findViewById(R.id.login_edt_user);
        EditText passEdit = form.findViewById(R.id.login_edt_pass);
        userEdit.setHint(registerForm.getHint(context));
        userEdit.setInputType(registerForm.getInputType());
        userEdit.setTypeface(typeface);
        passEdit.setTypeface(typeface);
        userEdit.setTextDirection(direction);
        passEdit.setTextDirection(direction);
        new Translator(context, new AppPreferences(context).getInt("pref_language", -1)).translateView(form);
    }

    /**
     * Logs in with the user name and password of a lay_login_form. An empty field is marked on the form and nothing is
     * sent; otherwise the server's answer reaches listener with the progress dialog shown meanwhile.
     */
    public static void login(final Context context, View form, final LoginListener listener) {
        final Translator translator = new Translator(context, new AppPreferences(context).getInt("pref_language", -1));
        EditText userEdit = form.findViewById(R.id.login_edt_user);
        EditText passEdit = form.findViewById(R.id.login_edt_pass);
        for (EditText edit : new EditText[]{userEdit, passEdit}) {
            if (edit.getText().toString().trim().equals("")) {
                edit.setError(edit.getHint() + " " + translator.translate(context.getString(R.string.can_not_empty)));
                edit.requestFocus();
                return;
            }
        }
        ApiRequest request = new ApiRequest(context, ApiUrls.loginUrl(),
                ApiUrls.loginParams(userEdit.getText().toString().trim(), passEdit.getText().toString()), true);
        request.callback = new ApiRequest.ServerResponseCallback() {
            @Override
            public void onSuccess(String response, int code) {
            }

            @Override
            public void onSuccess(String response, int code, CustomDialog dialog) {
                try {
                    JSONObject answer = new JSONObject(response);
                    if (answer.optString("result").equals("1")) {
                        new AppPreferences(context).putString("pref_info_login", response);
                        listener.onSuccess(String.valueOf(new LoginInfo(answer).getUserId()), dialog);
                    } else {
                        listener.onError(translator.translate(answer.optString("msg", context.getString(R.string.ErrorServer))), dialog);
                    }
                } catch (JSONException e) {
                    listener.onError(translator.translate(context.getString(R.string.ErrorServer)), dialog);
                }
            }

            @Override
            public void onError(Exception e, int code) {
            }

            @Override
            public void onError(Exception e, int code, CustomDialog dialog) {
                listener.onError(translator.translate(context.getString(R.string.internet_error)) + "\n"
                        + translator.translate(context.getString(R.string.ErrorConnection)), dialog);
            }
        };
        request.execute();
    }

    public interface LoginListener {
        void onError(String msg, CustomDialog dialog);

        void onSuccess(String uid, CustomDialog dialog);
    }
}
