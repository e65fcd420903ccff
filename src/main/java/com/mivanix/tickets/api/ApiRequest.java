/*
 * Sends one HTTP request on a new background thread and posts the outcome to the callback on the
 * main thread. execute can show a CustomDialog first and then runs the static request. On a dialog
 * request it calls the dialog overloads of onSuccess and onError, otherwise the plain ones.
 * request sends a form-encoded POST when params are given and turns any non-2xx status into
 * ResponseException.
 */
package com.mivanix.tickets.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivanix.tickets.Custom.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One request to the server: posts the params (form-encoded, UTF-8) off the main thread and answers on it. With
 * showDialog a CustomDialog shows meanwhile and the callback's dialog methods get it to dismiss.
 */
public class ApiRequest {
    /**
     * The callback is read only when the result is posted, so it must be set before the request
     * ends. If it is null, the answer is dropped and a shown dialog stays up.
     */
    public ServerResponseCallback callback;
    private final Context context;
    private final String url;
    private final Map<String, String> params;
    private final boolean showDialog;

    public ApiRequest(Context context, String url, Map<String, String> params, boolean showDialog) {
        this.context = context;
        this.url = url;
        this.params = params;
        this.showDialog = showDialog;
    }

    public void execute() {
        final CustomDialog dialog = showDialog ? new CustomDialog(context) : null;
        if (dialog != null) {
            dialog.show();
        }
        // The handler is bound to the main looper, so the callbacks run on the UI thread whatever
        // thread called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = request(url, params);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback == null) {
                                return;
                            }
                            if (dialog != null) {
                                callback.onSuccess(response, HttpURLConnection.HTTP_OK, dialog);
                            } else {
                                callback.onSuccess(response, HttpURLConnection.HTTP_OK);
                            }
                        }
                    });
                } catch (final IOException e) {
                    // Timeouts and connection failures report code 0, while a ResponseException
                    // carries the server's status.
                    final int code = e instanceof ResponseException ? ((ResponseException) e).code : 0;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback == null) {
                                return;
                            }
                            if (dialog != null) {
                                callback.onError(e, code, dialog);
                            } else {
                                callback.onError(e, code);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the request on the calling thread and returns the answer's body: a form-encoded POST of params, or a GET when
     * params is null. A non-2xx answer throws ResponseException.
     */
    public static String request(String url, Map<String, String> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Keys and values are URL-encoded as UTF-8 and pairs are joined with "&". A
                    // null value becomes empty: a="x y" and b=null give a=x+y&b=.
                    body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                }
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The length is the count of encoded bytes, not characters, so multi-byte text
                // gets a correct Content-Length.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            // getResponseCode sends the request. When params is null, nothing was written and the
            // default GET method is used.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                InputStream error = connection.getErrorStream();
                throw new ResponseException(code, error == null ? "" : read(error));
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The stream is read in 8 KB chunks and decoded only at the end, so a multi-byte character
        // split between chunks stays intact.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** The server answered with a status other than 2xx. */
    public static class ResponseException extends IOException {
        public final int code;

        public ResponseException(int code, String body) {
            // Example: code 404 with body "missing" gives the message "HTTP 404: missing"; an
            // empty body gives just "HTTP 404".
            super("HTTP " + code + (body.equals("") ? "" : ": " + body));
            this.code = code;
        }
    }

    /**
     * On success the code is always 200, even when the server answered with another 2xx status.
     */
    public interface ServerResponseCallback {
        void onSuccess(String response, int code);

        void onSuccess(String response, int code, CustomDialog dialog);

        void onError(Exception e, int code);

        void onError(Exception e, int code, CustomDialog dialog);
    }
}
