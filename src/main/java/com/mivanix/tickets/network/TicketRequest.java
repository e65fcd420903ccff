/*
 * Builds the ticket parameters, adds the user's email or phone as "user", and sends them to the
 * register-ticket URL on a new thread. On a "result" of "1" it stores the returned login and
 * uploads the pictures under the new post id before reporting, so the listener runs only after
 * both steps. Both outcomes reach the listener through a main-looper Handler, each together with
 * the dialog shown here.
 */
package com.mivanix.tickets.network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.R;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.api.PaymentGateway;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.PictureItem;
import com.mivanix.tickets.util.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Posts a ticket for a user who is not logged in: the server signs the user up by email or phone (or finds them) and
 * creates the ticket in one request. The returned login is stored in "pref_info_login", then the pictures go up as that
 * user. Shows a CustomDialog meanwhile; the listener, called on the main thread, dismisses it.
 */
public class TicketRequest {
    private final Activity activity;
    private final Listener listener;

    public TicketRequest(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void send(AppSettings settings, int categoryId, String emailOrPhone, String title, String content, JSONObject formData,
                     final int specialValue, final List<PictureItem> pictures, final String catId, final String specialType,
                     final String priceType) {
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.show();
        final Map<String, String> params = ApiUrls.buildTicketParams("", String.valueOf(categoryId), title, content, formData,
                specialValue, catId, specialType, priceType);
        params.put("user", emailOrPhone);
        final String url = ApiUrls.registerTicketUrl();
        final AppPreferences prefs = new AppPreferences(activity);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response;
                final boolean userExists;
                try {
                    response = ApiRequest.request(url, params);
                    JSONObject answer = new JSONObject(response);
                    // Only an explicit "0" means a new user; a missing key counts as an existing
                    // one.
                    userExists = !answer.optString("user_exists", "1").equals("0");
                    // Any other result still ends in onSuccess with the raw response, so the
                    // listener has to read "result" itself.
                    if (answer.optString("result").equals("1")) {
                        // A missing "login" object throws here, skips the upload and turns the
                        // whole request into a server error.
                        prefs.putString("pref_info_login", answer.getJSONObject("login").toString());
                        try {
                            // A missing "post_id" throws inside this inner try, so it only skips
                            // the pictures and the request still succeeds.
                            PaymentGateway.uploadPictures(answer.getInt("post_id"), pictures);
                        } catch (Exception e) {
                            // The ticket stands without the pictures the server refused.
                            e.printStackTrace();
                        }
                    }
                } catch (final IOException | JSONException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A connection failure maps to ErrorConnection; a response that isn't
                            // JSON or lacks "login" maps to ErrorServer.
                            listener.onError(activity.getString(e instanceof IOException ? R.string.ErrorConnection : R.string.ErrorServer), dialog);
                        }
                    });
                    // Returns so that onSuccess is not posted after the error.
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Passes back the catId, specialType, priceType and specialValue it was
                        // given, unchanged, along with the user flag.
                        listener.onSuccess(response, dialog, catId, specialType, priceType, specialValue, userExists);
                    }
                });
            }
        }).start();
    }

    public interface Listener {
        void onSuccess(String response, CustomDialog dialog, String catParam, String specialParam, String priceParam,
                       int specialFlag, Boolean userExists);

        void onError(String message, CustomDialog dialog);
    }
}
