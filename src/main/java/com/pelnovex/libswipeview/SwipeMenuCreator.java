/*
 * Callback contract through which the app adds the buttons to each row's menu.
 */
package com.pelnovex.libswipeview;

/**
 * Fills the menu of one list row; SwipeMenuListView calls it once for each row it builds.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
