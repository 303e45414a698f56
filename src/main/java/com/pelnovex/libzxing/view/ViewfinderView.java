/*
 * Draws around CameraManager's framing square, so it draws nothing until CameraManager.init has
 * run. Each draw advances the scan line and schedules a redraw of only the square 80 ms later, so
 * the animation keeps itself going for as long as the view draws; drawViewfinder and showResult
 * only ask for a full redraw.
 */
package com.pelnovex.libzxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelnovex.libzxing.ScreenConfig;
import com.pelnovex.libzxing.camera.CameraManager;

/**
 * Drawn over the camera preview: dims everything outside the framing square, draws the square,
 * a scan line, and the last scanned result under the square.
 */
public final class ViewfinderView extends View {

    /**
     * Delay between scan line frames, in milliseconds.
     */
    private static final long ANIMATION_DELAY = 80L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    private static final int LASER_COLOR = 0xFFFF0000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String resultText;
    /**
     * Distance of the scan line below the square's top, in pixels.
     */
    private int laserOffset;

    public ViewfinderView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw (Canvas canvas) {
        if (CameraManager.get() == null) {
            return;
        }
        Rect frame = CameraManager.get().getFramingRect();
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four strips above, left of, right of and below the square leave the square itself clear.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // Falls back to 1 when ScreenConfig has not been filled in.
        float density = ScreenConfig.density > 0 ? ScreenConfig.density : 1f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LASER_COLOR);
        // Moves 4 dp per frame and wraps at the square's height, with max guarding against a
        // zero-height square; example: at density 3 and height 810 the step is 12 px, and 804
        // wraps to 816 % 810 = 6.
        laserOffset = (laserOffset + (int) (4 * density)) % Math.max(1, frame.height());
        canvas.drawRect(frame.left, frame.top + laserOffset, frame.right, frame.top + laserOffset + 2 * density, paint);

        if (resultText != null) {
            paint.setColor(FRAME_COLOR);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // Centred horizontally, with its baseline 24 dp below the square.
            canvas.drawText(resultText, frame.centerX(), frame.bottom + 24 * density, paint);
        }

        // Only the square is redrawn on the timer, so the text below it changes only on a full
        // redraw.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    public void drawViewfinder () {
        invalidate();
    }

    /**
     * Shows the last scanned result under the framing square.
     */
    public void showResult (String result) {
        resultText = result;
        invalidate();
    }
}
