/*
 * Fetches one picture per load call on a new thread and reports on the main looper through the
 * callback. The target view, title and value given to the constructor are passed back unchanged,
 * so a single callback can tell which view and entry a result belongs to.
 */
package com.mivanix.tickets.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an icon off the main thread and hands it, with the target view and the two strings it was given, to the
 * callback on the main thread; an empty or bad URL or a failed download calls onImageFailed.
 */
public class ImageLoader {
    private final ImageCallback callback;
    private final View target;
    private final String title;
    private final String value;

    public ImageLoader(Context context, ImageCallback callback, View target, String title, String value) {
        this.callback = callback;
        this.target = target;
        this.title = title;
        this.value = value;
    }

    public void load(final String url) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // A null or blank URL skips the request and goes straight to onImageFailed.
                if (url != null && !url.trim().equals("")) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url.trim()).openConnection();
                        // Waits up to 15 seconds to connect and 30 seconds between reads. A
                        // timeout throws, is logged, and ends in onImageFailed.
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(30000);
                        try {
                            // Only a 200 answer is decoded, and any other status leaves bitmap
                            // null. decodeStream also gives null for data it cannot decode, and
                            // that is reported as a failure too.
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream in = connection.getInputStream();
                                bitmap = BitmapFactory.decodeStream(in);
                                in.close();
                            }
                        } finally {
                            // The connection is released whether decoding succeeded or threw.
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A final copy is needed so the main-thread runnable can read it.
                final Bitmap loaded = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            callback.onImageLoaded(loaded, target, title, value);
                        } else {
                            callback.onImageFailed(target, title, value);
                        }
                    }
                });
            }
        }).start();
    }

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap, View target, String title, String value);

        void onImageFailed(View target, String title, String value);
    }
}
