package com.pelnovex.smartmesh;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own framework code, as on a device. Robolectric's default TabHost shadow
 * keeps tabs in a list of its own, adds no indicators to the TabWidget and looks the TabWidget up
 * in the activity instead of the host. Use both: @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class}).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Lets TabSpec keep its indicator and content, as on a device. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
