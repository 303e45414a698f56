/*
 * Copies the display's density and pixel size into ScreenConfig's static fields, along with the
 * width and height converted to dp by ScreenConfig.toDp. A null context leaves those fields
 * unchanged. Call init before reading them.
 */
package com.pelnovex.libzxing;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stores the display metrics of the screen in {@link ScreenConfig}.
 */
public class ScreenMetricsHelper {

    public static void init (Context context) {
        if (context == null) {
            return;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ScreenConfig.density = dm.density;
        ScreenConfig.densityDpi = dm.densityDpi;
        ScreenConfig.screenWidth = dm.widthPixels;
        ScreenConfig.screenHeight = dm.heightPixels;
        ScreenConfig.screenWidthDp = ScreenConfig.toDp(context, dm.widthPixels);
        ScreenConfig.screenHeightDp = ScreenConfig.toDp(context, dm.heightPixels);
    }
}
