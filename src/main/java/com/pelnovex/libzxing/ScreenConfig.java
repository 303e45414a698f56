/*
 * Static store of display metrics shared by the scanner classes; the fields stay zero until set,
 * and CameraManager and ViewfinderView then fall back to live metrics or a density of 1.
 */
package com.pelnovex.libzxing;

import android.content.Context;

/**
 * Display metrics of the screen, filled in by {@link ScreenMetricsHelper#init(Context)}.
 */
public class ScreenConfig {

    public static float density;
    public static int densityDpi;
    public static int screenWidth;
    public static int screenHeight;
    public static float screenWidthDp;
    public static float screenHeightDp;

    /**
     * px ==> dp
     */
    public static float toDp (Context context, int px) {
        // Uses the live density, not the stored one: at density 3, 300 px gives 100 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }
}
