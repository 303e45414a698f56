/*
 * Plain holder of one menu button's look: the app fills it through the public setters, and the
 * getters are package-private, so only SwipeMenuLayout reads it back and turns it into a TextView.
 */
package com.pelnovex.libswipeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One button of a row menu: a titled, coloured cell. Width and height are in pixels, the title
 * size in sp.
 */
public class SwipeMenuItem {
    private Drawable background;
    /**
     * Stays 0 unless set; SwipeMenuLayout passes it unchanged as the button's layout width.
     */
    private int width;
    /**
     * Used only as the button's minimum height; the row then stretches every button to the taller
     * of content and menu.
     */
    private int height;
    private String title;
    /**
     * Defaults to 14 and is applied with COMPLEX_UNIT_SP, so it scales with the user's font
     * setting.
     */
    private int titleSize = 14;
    private int titleColor = Color.BLACK;

    public SwipeMenuItem(Context context) {
        // The context is taken for the callers' convenience; the row builds the button views.
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getTitle() {
        return title;
    }

    int getTitleSize() {
        return titleSize;
    }

    int getTitleColor() {
        return titleColor;
    }
}
