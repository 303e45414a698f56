/*
 * Keeps a row's menu items in a mutable list; getMenuItems returns that same list, so changes made
 * through it alter the menu.
 */
package com.pelnovex.libswipeview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons revealed behind one list row, in the order they were added (left to right).
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
