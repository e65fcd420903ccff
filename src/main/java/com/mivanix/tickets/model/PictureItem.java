package com.mivanix.tickets.model;

import android.graphics.Bitmap;

/**
 * A ticket picture: a new one holds its bitmap, a stored one its URL on the server.
 */
public class PictureItem {
    private Bitmap bitmap;
    private String name;
    private String url;

    public PictureItem(Bitmap bitmap, String name, String url) {
        this.bitmap = bitmap;
        this.name = name;
        this.url = url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
