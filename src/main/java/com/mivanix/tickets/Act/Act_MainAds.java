package com.mivanix.tickets.Act;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.R;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import java.net.HttpURLConnection;

/**
 * Opens the ticket of EXTRA_ID (an int): fetches it from the server and shows it in Act_ShowTickets, then closes. An
 * unknown id is told as no ticket, no answer as a connection error.
 */
public class Act_MainAds extends AppCompatActivity {
    public static final String EXTRA_ID = "ext_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiRequest request = new ApiRequest(this, ApiUrls.ticketUrl(), ApiUrls.ticketIdParams(getIntent().getIntExtra(EXTRA_ID, 0)), true);
        request.callback = new ApiRequest.ServerResponseCallback() {
            @Override
            public void onSuccess(String response, int code, CustomDialog dialog) {
                dialog.dismiss();
                startActivity(new Intent(Act_MainAds.this, Act_ShowTickets.class).putExtra("ext_json_tickets", response));
                finish();
            }

            @Override
            public void onError(Exception e, int code, CustomDialog dialog) {
                dialog.dismiss();
                Translator translator = new Translator(Act_MainAds.this, new AppPreferences(Act_MainAds.this).getInt("pref_language", 1));
                // The server answers 404 for an id it doesn't know: told as the lists tell an empty result.
                Toast.makeText(Act_MainAds.this, translator.translate(getString(code == HttpURLConnection.HTTP_NOT_FOUND
                        ? R.string.lay_no_ticket : R.string.ErrorConnection)), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onSuccess(String response, int code) {
            }

            @Override
            public void onError(Exception e, int code) {
            }
        };
        request.execute();
    }
}
