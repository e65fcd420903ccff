/*
 * Converts four dp margins to pixels once, with the system display density, and gives every item
 * the same offsets.
 */
package com.mivanix.tickets.Custom;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Space around every row of a list, in dp.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    public SpacingItemDecoration(int left, int right, int top, int bottom) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Math.round goes to the nearest pixel: 8 dp at density 2.75 is 22 px.
        this.left = Math.round(left * density);
        this.right = Math.round(right * density);
        this.top = Math.round(top * density);
        this.bottom = Math.round(bottom * density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each row gets the same insets, so the gap between two rows is bottom plus top.
        outRect.set(left, top, right, bottom);
    }
}
