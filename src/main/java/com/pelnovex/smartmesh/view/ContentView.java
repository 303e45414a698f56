/*
 * Plain FrameLayout with only the context constructor, so instances are made in code, not inflated
 * from XML.
 */
package com.pelnovex.smartmesh.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Frame for a view shown in place of a screen's list (SettingsFragment's content field).
 */
public class ContentView extends FrameLayout {

    public ContentView(Context context) {
        super(context);
    }
}
