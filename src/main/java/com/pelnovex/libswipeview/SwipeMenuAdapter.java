/*
 * Wraps a plain ListAdapter so that each row comes inside a SwipeMenuLayout. When getView is
 * offered a recycled layout it reuses it and refills only its content; otherwise it builds a new
 * menu through the list's creator and a new layout around it. Every other ListAdapter method
 * forwards unchanged to the wrapped adapter.
 */
package com.pelnovex.libswipeview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the caller's adapter: each row view is put in a SwipeMenuLayout whose menu the list's
 * creator fills. Data and observers stay with the wrapped adapter, so its notifyDataSetChanged
 * refreshes the list.
 */
class SwipeMenuAdapter implements WrapperListAdapter {
    private final ListAdapter adapter;
    private final SwipeMenuListView listView;

    SwipeMenuAdapter(SwipeMenuListView listView, ListAdapter adapter) {
        this.listView = listView;
        this.adapter = adapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout;
        // A null recycled view, or one that is not a SwipeMenuLayout, goes to the else branch and
        // is never passed to the wrapped adapter.
        if (convertView instanceof SwipeMenuLayout) {
            layout = (SwipeMenuLayout) convertView;
            // Closing the row first stops a row that was swiped open from showing its menu over
            // the item now bound to this view.
            listView.closeRow(layout);
            // The menu built when the layout was created is kept, so the creator runs once per
            // layout and not once per position.
            layout.setContentView(adapter.getView(position, layout.getContentView(), layout));
        } else {
            SwipeMenu menu = new SwipeMenu();
            // Without a creator, the menu stays empty.
            if (listView.getMenuCreator() != null) {
                listView.getMenuCreator().create(menu);
            }
            layout = new SwipeMenuLayout(listView, adapter.getView(position, null, parent), menu);
        }
        // Position is set on both paths, so the layout always reports the item it currently shows.
        layout.setPosition(position);
        return layout;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }
}
