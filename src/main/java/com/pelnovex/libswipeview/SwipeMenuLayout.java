/*
 * Builds one list row from the adapter's view and a horizontal strip of TextView buttons, one per
 * SwipeMenuItem, and moves both by one shared translation. The list view drives it: it sets the
 * offset while a finger drags, reads the menu width to decide between open and closed, and asks
 * isOnMenu whether a touch hit the buttons. Button taps call back into the list view with the item
 * index. The row must be measured before any offset is set, since the menu width is read from the
 * measured strip.
 */
package com.pelnovex.libswipeview;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.List;

/**
 * One list row: the adapter's own view, with the menu buttons laid out just past its right edge.
 * Swiping shifts both to the left by up to the menu's width, which brings the buttons into view.
 */
class SwipeMenuLayout extends ViewGroup {
    private final SwipeMenuListView listView;
    private final SwipeMenu menu;
    private final ViewGroup menuView;
    private View contentView;
    /**
     * Reported to the menu listener on a button tap, so it is only right while kept current
     * through setPosition.
     */
    private int position;
    /**
     * Horizontal shift in pixels: 0 when closed, negative down to minus the menu width when fully
     * open.
     */
    private int offset;

    SwipeMenuLayout(SwipeMenuListView listView, View contentView, SwipeMenu menu) {
        super(listView.getContext());
        this.listView = listView;
        this.menu = menu;
        // AbsListView params are what the list needs from its children: full width, height from
        // the content.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A LinearLayout's default orientation is horizontal, so the buttons line up left to right
        // in item order.
        menuView = new android.widget.LinearLayout(getContext());
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            // The index captured here is the one later passed to the click listener.
            menuView.addView(createButton(items.get(i), i));
        }
        addView(menuView);
        setContentView(contentView);
    }

    private View createButton(SwipeMenuItem item, final int index) {
        TextView button = new TextView(getContext());
        button.setLayoutParams(new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        button.setGravity(Gravity.CENTER);
        button.setText(item.getTitle());
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
        button.setTextColor(item.getTitleColor());
        button.setBackground(item.getBackground());
        // Only a minimum: onMeasure later forces every button to the row's full height.
        button.setMinimumHeight(item.getHeight());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.onMenuButtonClick(SwipeMenuLayout.this, index);
            }
        });
        return button;
    }

    void setContentView(View view) {
        // Setting the same view again does nothing, so a reused row keeps its child in place.
        if (contentView == view) {
            return;
        }
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        // Index 0 keeps the content first among the children, ahead of the menu strip.
        addView(view, 0);
    }

    View getContentView() {
        return contentView;
    }

    SwipeMenu getMenu() {
        return menu;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getMenuWidth() {
        // Zero until the row has been measured, and then setOffset clamps every shift to 0.
        return menuView.getMeasuredWidth();
    }

    int getOffset() {
        return offset;
    }

    /**
     * Shifts the row left by -offset pixels, kept between 0 (closed) and the menu width (open).
     */
    void setOffset(int newOffset) {
        // Example: with a 300 px menu, newOffset -450 becomes -300 and newOffset 40 becomes 0.
        offset = Math.max(-getMenuWidth(), Math.min(0, newOffset));
        contentView.setTranslationX(offset);
        menuView.setTranslationX(offset);
    }

    /** True when x (in the row's coordinates) falls on the revealed buttons. */
    boolean isOnMenu(float x) {
        // Example: row 1080 wide at offset -300 shows buttons over x 780 to 1080, so x = 800 is on
        // the menu; when closed only x >= 1080 counts.
        return x >= getWidth() + offset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // First pass finds the content's natural height under the list's own specs.
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        int height = contentView.getMeasuredHeight();
        // Unspecified specs let the strip take the sum of its buttons' widths and the tallest
        // minimum height.
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        height = Math.max(height, menuView.getMeasuredHeight());
        // Second pass forces the content to the full width and both children to the common height,
        // so the buttons fill the row vertically.
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        menuView.measure(MeasureSpec.makeMeasureSpec(menuView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // The row reports only the list's width; the menu lies beyond it and shows only once
        // translated.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        contentView.layout(0, 0, width, height);
        // The menu sits just past the right edge, off screen until the translation pulls it in.
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
    }
}
