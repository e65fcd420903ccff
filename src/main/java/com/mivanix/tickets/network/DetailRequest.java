/*
 * Runs ApiRequest.request for the URL with no parameters on a new thread, then hands the answer or
 * the failure to the listener through a main-looper Handler.
 */
package com.mivanix.tickets.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivanix.tickets.api.ApiRequest;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Fetches a category's form fields ({"fields":[..]}) off the main thread and answers on it.
 */
public class DetailRequest {
    private final String url;
    /**
     * Read on the main thread when the answer arrives, not when execute() starts, so it may be set
     * or changed afterwards; a null listener drops the answer.
     */
    private FetchFieldsListener listener;

    public DetailRequest(Context context, String url) {
        this.url = url;
    }

    public void setListener(FetchFieldsListener listener) {
        this.listener = listener;
    }

    public void execute() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = ApiRequest.request(url, null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                // The code is always reported as HTTP_OK here, whatever the server
                                // sent.
                                listener.onSuccess(response, HttpURLConnection.HTTP_OK);
                            }
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                // Only an ApiRequest.ResponseException carries a status code; any
                                // other IOException, such as a failed connection, reports 0.
                                listener.onError(e, e instanceof ApiRequest.ResponseException ? ((ApiRequest.ResponseException) e).code : 0);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public interface FetchFieldsListener {
        void onSuccess(String response, int code);

        void onError(Exception e, int code);
    }
}
