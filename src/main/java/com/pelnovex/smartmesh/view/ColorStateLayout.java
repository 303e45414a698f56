/*
 * A RelativeLayout that sets its background to a fixed grey when disabled and to enabledColor when
 * enabled. It also keeps redrawing itself while a view animation runs, using a flag that the
 * animation start and end callbacks set and clear.
 */
package com.pelnovex.smartmesh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ColorStateLayout extends RelativeLayout {
    public boolean selected = false;
    final int disabledColor = Color.parseColor("#E2E2E2");
    int enabledColor;
    boolean animating = false;


    public ColorStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        animating = false;
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        animating = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Asking for a redraw from inside onDraw schedules the next frame, so frames keep coming
        // until onAnimationEnd clears the flag.
        if (animating)
            invalidate();
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        setBackgroundColor(enable ? enabledColor : disabledColor);
        invalidate();
    }
}
