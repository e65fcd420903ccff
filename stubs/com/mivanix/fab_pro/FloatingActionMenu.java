/*
 * Stand-in for the maker's floating action button library (com.mivanix.fab_pro), which no registry serves. Written
 * from this app's calls only: a menu button that opens and closes a column of FloatingActionButtons, each with its
 * label beside it. Labels sit left (0) or right (1) of the buttons; the column opens up (0) or down (1) from the menu
 * button. A click listener set on the menu button replaces the opening and closing.
 */
package com.mivanix.fab_pro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionMenu extends ViewGroup {
    private static final int LABELS_LEFT = 0;
    private static final int OPEN_UP = 0;

    private final float density;
    private final FloatingActionButton menuButton;
    private final List<FloatingActionButton> buttons = new ArrayList<>();
    private final List<TextView> labels = new ArrayList<>();
    private int labelPosition = LABELS_LEFT;
    private int openDirection = OPEN_UP;
    private int buttonSpacing;
    private final int labelMargin;
    private boolean opened;
    private boolean closedOnTouchOutside;
    private OnClickListener menuButtonClickListener;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        buttonSpacing = Math.round(8 * density);
        labelMargin = Math.round(8 * density);
        int padding = Math.round(16 * density);
        setPadding(padding, padding, padding, padding);
        menuButton = new FloatingActionButton(context);
        menuButton.setImageDrawable(plusIcon());
        menuButton.setShowShadow(true);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuButtonClickListener != null) {
                    menuButtonClickListener.onClick(v);
                } else if (opened) {
                    close(true);
                } else {
                    open();
                }
            }
        });
        addView(menuButton);
    }

    /** A white plus sign, the menu button's icon until the app sets its own. */
    private ShapeDrawable plusIcon() {
        Path plus = new Path();
        plus.addRect(10, 4, 14, 20, Path.Direction.CW);
        plus.addRect(4, 10, 20, 14, Path.Direction.CW);
        ShapeDrawable icon = new ShapeDrawable(new PathShape(plus, 24, 24));
        icon.setIntrinsicWidth(Math.round(24 * density));
        icon.setIntrinsicHeight(Math.round(24 * density));
        icon.getPaint().setColor(Color.WHITE);
        return icon;
    }

    public void addMenuButton(final FloatingActionButton button) {
        TextView label = new TextView(getContext());
        label.setText(button.getLabelText());
        label.setTextColor(Color.WHITE);
        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setColor(0xCC333333);
        labelBackground.setCornerRadius(4 * density);
        label.setBackground(labelBackground);
        label.setPadding(Math.round(8 * density), Math.round(4 * density), Math.round(8 * density), Math.round(4 * density));
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                button.performClick();
            }
        });
        buttons.add(button);
        labels.add(label);
        addView(button);
        addView(label);
        showButtons(opened);
    }

    public void removeAllMenuButtons() {
        close(false);
        for (int i = 0; i < buttons.size(); i++) {
            removeView(buttons.get(i));
            removeView(labels.get(i));
        }
        buttons.clear();
        labels.clear();
    }

    private void open() {
        opened = true;
        showButtons(true);
    }

    /** Hides the buttons and their labels; animate is accepted, the stand-in hides them at once. */
    public void close(boolean animate) {
        opened = false;
        showButtons(false);
    }

    private void showButtons(boolean show) {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setVisibility(show ? VISIBLE : GONE);
            labels.get(i).setVisibility(show && !buttons.get(i).getLabelText().equals("") ? VISIBLE : GONE);
        }
    }

    public ImageView getMenuIconView() {
        return menuButton;
    }

    public void setMenuButtonColorNormal(int color) {
        menuButton.setColorNormal(color);
    }

    public void setMenuButtonColorPressed(int color) {
        menuButton.setColorPressed(color);
    }

    public void setOnMenuButtonClickListener(OnClickListener listener) {
        menuButtonClickListener = listener;
    }

    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    /** 0: labels left of the buttons; 1: right of them. */
    public void setLabelPosition(int position) {
        labelPosition = position;
        requestLayout();
    }

    /** 0: the buttons open upwards from the menu button; 1: downwards. */
    public void setOpenDirection(int direction) {
        openDirection = direction;
        requestLayout();
    }

    /** The space between two buttons, in dp. */
    public void setButtonSpacing(int spacing) {
        buttonSpacing = Math.round(spacing * density);
        requestLayout();
    }

    /** A touch that reaches the menu itself missed its buttons: it closes an open menu when asked to. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closedOnTouchOutside && opened) {
            close(true);
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int buttonsWidth = 0;
        int labelsWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            if (child instanceof FloatingActionButton) {
                buttonsWidth = Math.max(buttonsWidth, child.getMeasuredWidth());
                height += (height > 0 ? buttonSpacing : 0) + child.getMeasuredHeight();
            } else {
                labelsWidth = Math.max(labelsWidth, child.getMeasuredWidth());
            }
        }
        int width = buttonsWidth + (labelsWidth > 0 ? labelMargin + labelsWidth : 0) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /** The menu button sits in the corner away from the labels, at the bottom (opening up) or top (opening down). */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int centerX = labelPosition == LABELS_LEFT
                ? right - left - getPaddingRight() - menuButton.getMeasuredWidth() / 2
                : getPaddingLeft() + menuButton.getMeasuredWidth() / 2;
        int y = openDirection == OPEN_UP ? bottom - top - getPaddingBottom() : getPaddingTop();
        y = placeButton(menuButton, null, centerX, y);
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).getVisibility() != GONE) {
                y = placeButton(buttons.get(i), labels.get(i), centerX, y);
            }
        }
    }

    /** Lays out a button and its label from edge y in the opening direction; returns the next button's edge. */
    private int placeButton(View button, View label, int centerX, int y) {
        int width = button.getMeasuredWidth();
        int height = button.getMeasuredHeight();
        int buttonTop = openDirection == OPEN_UP ? y - height : y;
        button.layout(centerX - width / 2, buttonTop, centerX - width / 2 + width, buttonTop + height);
        if (label != null && label.getVisibility() != GONE) {
            int labelLeft = labelPosition == LABELS_LEFT
                    ? centerX - width / 2 - labelMargin - label.getMeasuredWidth()
                    : centerX + width / 2 + labelMargin;
            int labelTop = buttonTop + (height - label.getMeasuredHeight()) / 2;
            label.layout(labelLeft, labelTop, labelLeft + label.getMeasuredWidth(), labelTop + label.getMeasuredHeight());
        }
        return openDirection == OPEN_UP ? buttonTop - buttonSpacing : buttonTop + height + buttonSpacing;
    }
}
