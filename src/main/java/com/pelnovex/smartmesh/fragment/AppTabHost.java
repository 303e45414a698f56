/*
 * A TabHost built in code. setup creates a vertical layout with the screen frame on top, the
 * hidden tab content frame that TabHost requires, and the tab strip at the bottom. It then runs
 * TabHost's own setup and listens for tab changes. Tabs carry empty content views; each tab's real
 * screen is opened by LocalFragmentManager in the containerId frame whenever the current tab
 * changes. setLocalFragmentManager must come before the first addTab, because that first add
 * already fires the change.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * Tab bar of the main activity. The screens sit in the content frame above the tab strip; a tab
 * change opens the screen of the tab's tag through LocalFragmentManager.
 */
public class AppTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private LocalFragmentManager localFragmentManager;

    public AppTabHost(Context context) {
        // Only this code-side constructor exists, so the view cannot be inflated from XML.
        super(context, null);
    }

    /**
     * Builds the content frame (containerId) and the tab strip below it.
     */
    public void setup(Context context, android.support.v4.app.FragmentManager manager, int containerId) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout content = new FrameLayout(context);
        content.setId(containerId);
        // Height 0 with weight 1 makes this frame take all the height left after the tab strip.
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        FrameLayout tabContent = new FrameLayout(context);
        // TabHost.setup looks up this id and android.R.id.tabs, so both views must exist before
        // super.setup() runs. The frame has zero size because the tab contents are empty
        // placeholders.
        tabContent.setId(android.R.id.tabcontent);
        layout.addView(tabContent, new LinearLayout.LayoutParams(0, 0, 0));

        TabWidget tabWidget = new TabWidget(context);
        tabWidget.setId(android.R.id.tabs);
        tabWidget.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(tabWidget, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));

        super.setup();
        setOnTabChangedListener(this);
    }

    /**
     * Takes all the height it is given, so the screens fill the window above the tab strip.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Turns an upper bound into an exact size: given AT_MOST 1800 px, the host measures
        // exactly 1800. The weighted frame then gets the space that is left over instead of
        // wrapping its content.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setLocalFragmentManager(LocalFragmentManager manager) {
        localFragmentManager = manager;
    }

    /**
     * The class is not used: the tab's tag names the screen.
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                // An empty View satisfies TabHost; nothing from it is shown.
                return new View(getContext());
            }
        });
        // The first tab added becomes current and reports the change, which opens its screen.
        addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Until a manager is set, tab changes open nothing.
        if (localFragmentManager != null) {
            localFragmentManager.showFragment(tabId, 0, false, null);
        }
    }
}
