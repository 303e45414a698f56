package com.pelnovex.smartmesh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * A custom view that present added value and subtracted value.
 */
public class CircularSlider extends View {
    private final float PI_VALUE = (float) Math.PI;
    private final int PROGRESS_COLOR = Color.rgb(246, 168, 0);
    private final int TRACK_COLOR = Color.rgb(242, 242, 242);
    private final int INVALID_MODE = -1;
    private final int MODE_ADD = 0;
    private final int MODE_SUBTRACT = 1;
    private final int START_ANGLE = 270;
    private final int QUARTER_ANGLE = 90;

    private RectF outerRect;
    private RectF arcRect;
    private RectF thumbRect;
    private float lastTouchAngle;
    /**
     * Starts full at 360. Touch handling keeps the value within 0..360, but updateAngle and
     * setAngleValue store whatever they are given.
     */
    private float angle = 360.0f;
    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * The rects are built once, on the first pre-draw pass. Later size changes do not rebuild
     * them.
     */
    private boolean boundsReady = false;
    private OnValueChangedListener valueListener = null;

    public CircularSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Returns the distance from the center of the view.
     *
     * @param x Touches coordinates.
     * @param y Touches coordinates.
     */
    public float distanceFromCenter(float x, float y) {
        // Get the center point coordinates.
        float centerX = outerRect.right / 2;
        // outerRect exists only after the first pre-draw pass. The centre is half of right and
        // bottom because the rect starts at 0,0.
        float centerY = outerRect.bottom / 2;
        float disX = x - centerX;
        float disY = y - centerY;
        return (float) Math.sqrt((disX * disX) + (disY * disY));
    }

    /**
     * Initializes paints for drawing on canvas.
     */
    public void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(TRACK_COLOR);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(6f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(PROGRESS_COLOR);

        thumbRect = new RectF();
        ViewTreeObserver vto = this.getViewTreeObserver();
        // Measured size is known by the pre-draw pass. Returning true lets the draw go ahead, and
        // the listener stays registered.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!boundsReady) {
                    outerRect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
                    // The 8 px inset keeps the 6 px stroke and the thumb of radius 8 inside the
                    // view.
                    arcRect = new RectF(8, 8, getMeasuredWidth() - 8, getMeasuredHeight() - 8);
                    boundsReady = true;
                }
                return true;
            }
        });
    }

    /**
     * Updates the value of the current angle, notify listener and forces the layout to redraw.
     *
     * @param val The new angle.
     */
    public void updateAngle(int val, boolean isUpdate) {
        // Notifies the listener with the caller's isUpdate flag. setAngleValue only redraws.
        angle = val;
        if (valueListener != null) {
            valueListener.onValueChanged(val, isUpdate);
        }
        invalidate();
    }

    /**
     * Gets the current value of the angle.
     */
    public int getAngleValue() {
        return (int) angle;
    }

    /**
     * Handles the events of painting on a canvas.
     *
     * @param canvas The canvas where the elements will be painted.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Angles are in degrees, clockwise from 3 o'clock. -180 starts both arcs at 9 o'clock, the
        // full disc first as the track and then the progress arc over it.
        canvas.drawArc(arcRect, -180, 360, true, fillPaint);
        canvas.drawArc(arcRect, -180, angle, false, strokePaint);

        // (PI_VALUE * 180 / PI_VALUE) is 180, so this converts (angle - 180) degrees to radians.
        // At angle 90 this gives -90°: cos 0 and sin -1, which puts the thumb at the top.
        float sa = (float) Math.sin(((angle - (PI_VALUE * 180 / PI_VALUE)) * PI_VALUE / (PI_VALUE * 180 / PI_VALUE)));
        float ca = (float) Math.cos(((angle - (PI_VALUE * 180 / PI_VALUE)) * PI_VALUE / (PI_VALUE * 180 / PI_VALUE)));
        float ms = (outerRect.right / 2) - 8f;
        float xc = (outerRect.right / 2) + ms * ca;
        // outerRect.right also serves as the vertical centre, which relies on onMeasure keeping
        // the view square.
        float yc = (outerRect.right / 2) + ms * sa;

        thumbRect.left = xc - 8;
        thumbRect.right = xc + 8;
        thumbRect.top = yc - 8;
        thumbRect.bottom = yc + 8;
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.drawArc(thumbRect, -180, 360, true, strokePaint);
    }

    /**
     * Handles activities related to the measurement of its view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = getMeasuredWidth();
        // Height is forced to the measured width so the view is square. Drawing and touch math
        // depend on that.
        int desiredHeight = getMeasuredWidth();
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Handles touch events to drag the slider around the track.
     *
     * @param event The touch event.
     * @return True value of touch events in the view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float distance;
        float angleDiff = 0;
        float actAngle = 0;
        float updAngle = 0;
        int modeChange = INVALID_MODE;

        // getAction() is not masked, so pointer events carrying an index fall through and are
        // consumed unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // On lift, the final value is reported with isContinue false.
                if (valueListener != null) {
                    valueListener.onValueChanged((int) angle, false);
                }
                return true;

            case MotionEvent.ACTION_DOWN:
                distance = distanceFromCenter(event.getX(), event.getY());
                // Rejects touches within 40 px of the centre or beyond the outer radius. Returning
                // false on DOWN means the view gets none of that gesture's later events.
                if (distance < 40 || distance > (outerRect.right / 2)) {
                    // Discard events of touches that are outside of the track
                    return false;
                }
                // Get the center point coordinates.
                float centerX = outerRect.right / 2;
                float centerY = outerRect.bottom / 2;
                float disX = event.getX() - centerX;
                float disY = event.getY() - centerY;
                // atan2 returns radians in (-π, π], with 0 pointing right and y growing downward.
                lastTouchAngle = (float) Math.atan2(disY, disX);
                return true;

            case MotionEvent.ACTION_MOVE:
                distance = distanceFromCenter(event.getX(), event.getY());
                if (distance < 40) {
                    // Moving touches off the track are not discarded.
                } else if (distance > (outerRect.right)) {
                    // Moving touches off the track are not discarded.
                }

                centerX = outerRect.right / 2;
                centerY = outerRect.bottom / 2;
                disX = event.getX() - centerX;
                disY = event.getY() - centerY;
                float touchAngle = (float) Math.atan2(disY, disX);

                // Both angles shift into 0..360 with 0 at 9 o'clock, matching the arc start. A
                // touch straight above the centre gives -90 + 180 = 90, the spot the thumb is
                // drawn at for angle 90.
                actAngle = lastTouchAngle * (float) 180d / PI_VALUE;
                actAngle = 180 + actAngle;
                updAngle = touchAngle * 180 / PI_VALUE;
                updAngle = 180 + updAngle;
                // A step over 270 is taken as crossing 0/360 the other way. Moving from 350 to 10
                // counts as +20, not -340. Steps between 90 and 270 are dropped. Equal angles
                // leave modeChange invalid and change nothing.
                if (updAngle > actAngle) {
                    // Case of input on the forward direction
                    angleDiff = updAngle - actAngle;
                    if ((angleDiff < QUARTER_ANGLE)) {
                        // Continuous touches up to quarter angle
                        modeChange = MODE_ADD;
                    } else if (angleDiff > (360 - QUARTER_ANGLE)) {
                        // Crossed the zero angle, so the movement is backward
                        angleDiff = 360 - updAngle;
                        angleDiff += actAngle;
                        if (angleDiff < QUARTER_ANGLE) {
                            modeChange = MODE_SUBTRACT;
                        } else {
                            // Ignore jumps greater than a quarter angle
                            return true;
                        }
                    } else {
                        // Ignore jumps where angle is greater than 90 and less than 270
                        return true;
                    }
                } else if (actAngle > updAngle) {
                    // Case of input on the backward direction
                    angleDiff = actAngle - updAngle;
                    if ((angleDiff < QUARTER_ANGLE)) {
                        // Continuous touches up to quarter angle
                        modeChange = MODE_SUBTRACT;
                    } else if (angleDiff > (360 - QUARTER_ANGLE)) {
                        // Crossed the zero angle, so the movement is forward
                        angleDiff = 360 - actAngle;
                        angleDiff += updAngle;
                        if (angleDiff < QUARTER_ANGLE) {
                            modeChange = MODE_ADD;
                        } else {
                            // Ignore jumps greater than a quarter angle
                            return true;
                        }
                    } else {
                        // Ignore jumps where angle is greater than 90 and less than 270
                        return true;
                    }
                }

                if (modeChange == MODE_ADD) {
                    // Touch movement is in the forward direction.
                    this.angle += angleDiff;
                    // Clamped so the arc never exceeds a full circle.
                    if (this.angle > 360) {
                        this.angle = 360;
                    }
                }
                else if (modeChange == MODE_SUBTRACT) {
                    // Touch movement is in the backward direction.
                    this.angle -= angleDiff;
                    if (this.angle < 0) {
                        this.angle = 0;
                    }
                }
                else {
                    // No movement detected.
                    return true;
                }
                // Updated only after an accepted step, so a dropped jump keeps the last accepted
                // point as the reference.
                lastTouchAngle = touchAngle;
                invalidate();
                if (valueListener != null) {
                    // isContinue is true while dragging.
                    valueListener.onValueChanged((int) angle, true);
                }
                return true;
        }
        return true;
    }

    /**
     * Does not call the listener.
     */
    public void setAngleValue(int p) {
        angle = p;
        invalidate();
    }

    /**
     * Sets a listener to receive notifications of changes to the click values.
     *
     * @param listener Listener that will be invoked.
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        valueListener = listener;
    }

    /**
     * Provides a hook for calling "onValueChanged".
     */
    public interface OnValueChangedListener {
        /**
         * isContinue is true during a drag, false on lift, and as passed through updateAngle.
         */
        public void onValueChanged(int value, boolean isContinue);
    }
}
