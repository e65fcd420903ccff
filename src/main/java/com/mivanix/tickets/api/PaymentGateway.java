package com.mivanix.tickets.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.mivanix.tickets.model.PictureItem;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings a ticket's pictures on the server in line with the form: uploads every item with a bitmap and deletes every
 * item with no bitmap and a URL (a stored picture the user removed). Runs off the main thread and answers on it.
 */
public class PaymentGateway {
    private final int postId;
    private final List<PictureItem> pictures;
    private GatewayCallback callback;

    public PaymentGateway(Context context, int postId, List<PictureItem> pictures) {
        this.postId = postId;
        this.pictures = pictures;
    }

    public void setResultCallback(GatewayCallback callback) {
        this.callback = callback;
    }

    public void upload() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadPictures(postId, pictures);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onDone(postId);
                            }
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailed(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** Does the uploads and deletions on the calling thread, as the stored login; the first refusal throws. */
    public static void uploadPictures(int postId, List<PictureItem> pictures) throws Exception {
        for (PictureItem picture : pictures) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("post_id", String.valueOf(postId));
            params.put("token", ApiUrls.storedToken());
            String url;
            if (picture.getBitmap() != null) {
                params.put("image", encode(picture.getBitmap()));
                url = ApiUrls.uploadPictureUrl();
            } else if (picture.getUrl() != null && !picture.getUrl().equals("")) {
                params.put("url", picture.getUrl());
                url = ApiUrls.deletePictureUrl();
            } else {
                continue;
            }
            JSONObject answer = new JSONObject(ApiRequest.request(url, params));
            if (!answer.optString("result").equals("1")) {
                throw new IOException(answer.optString("msg"));
            }
        }
    }

    /** The bitmap as the screens sized it, as base64 PNG when it has transparency, else JPEG. */
    private static String encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public interface GatewayCallback {
        void onDone(int postId);

        void onFailed(Exception e);
    }
}
