package com.pelnovex.smartmesh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pelnovex.smartmesh.R;

/**
 * A custom view that presents a circular swatch where a user can pick a color.
 */
public class GColorPickView extends View {
    private Bitmap colorWheelBitmap;
    /**
     * Also the margin around the wheel. The bitmap is scaled to fit the view minus twice this and
     * drawn offset by it.
     */
    private int indicatorRadius = 10;
    private Point centerPoint;
    private Point indicatorPoint;
    private int wheelRadius;
    private int selectedDistance;
    private Paint bitmapPaint;
    private Paint indicatorPaint;
    /**
     * Set after the first pre-draw pass even if prepareBitmap failed, so that pass never retries.
     * onSizeChanged still rebuilds.
     */
    private boolean bitmapReady = false;
    private OnColorChangedListener colorListener = null;

    public GColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorWheelBitmap = null;
        registerPreDrawListener();
    }

    /**
     * Prepares a bitmap and other paints to drawn using a canvas.
     * <p>
     * <p>Prepares and draw a bitmap in a view.</p>
     *
     * @return True when the bitmap is ready, false when an error occurs.
     */
    private boolean prepareBitmap() {
        boolean bitmapPrepared = false;
        // The scaled bitmap is cached. It is rebuilt only after onSizeChanged clears it.
        if (this.colorWheelBitmap == null) {
            Bitmap background = BitmapFactory.decodeResource(
                    this.getResources(), R.drawable.second_color_pick_background);
            if (background != null) {
                int maxWidth = this.getMeasuredWidth();
                int maxHeight = this.getMeasuredHeight();

                float uniformScale = 0f;
                // Example: a 300 px view minus 2 × 10 leaves 280. A 560 px background then scales
                // by 0.5.
                uniformScale = (maxWidth - (2f * indicatorRadius)) / background.getWidth();
                float scaleHeight = (maxHeight - (2f * indicatorRadius)) / background.getHeight();
                if (uniformScale > scaleHeight) {
                    // Use the minimum uniform scale needed to fit the bitmap
                    // within view bounds while maintaining aspect ratio
                    uniformScale = scaleHeight;
                }

                // Apply bitmap matrix.
                Matrix matrix = new Matrix();
                matrix.postScale(uniformScale, uniformScale);
                this.colorWheelBitmap = Bitmap.createBitmap(background,
                        0, 0, background.getWidth(), background.getHeight(), matrix, true);
                background.recycle();
                this.bitmapPaint = new Paint();
                this.bitmapPaint.setAntiAlias(true);
                this.indicatorPaint = new Paint();
                this.indicatorPaint.setAntiAlias(true);
                this.indicatorPaint.setColor(Color.WHITE);

                // Calculate elements related to the wheel center, and draw a pick point.
                this.wheelRadius = maxWidth / 2;
                this.centerPoint = new Point(this.wheelRadius, this.wheelRadius);
                this.wheelRadius -= this.indicatorRadius;
                // The indicator starts at the centre.
                this.indicatorPoint = new Point(this.centerPoint);
                bitmapPrepared = true;
            }
        } else {
            bitmapPrepared = true;
        }
        return bitmapPrepared;
    }

    /**
     * Gets a point representative of a location on a cartesian plane.
     * <p>
     * <p>Gets the coordinates of the corresponding angle coordinates.</p>
     *
     * @param centerPt The point identifying a location on a cartesian plane.
     * @param outerPt  The point identifying a location on a cartesian plane.
     * @return A point representative of a location on a cartesian plane.
     */
    public Point pointOnCircle(Point centerPt, Point outerPt, int radius) {
        float angle = angleBetween(centerPt, outerPt);
        int xPos = centerPt.x + (int) (radius * Math.cos(angle));
        // centerPt.x is used for y as well. This holds only while the centre's x equals its y, as
        // prepareBitmap sets it.
        int yPos = centerPt.x + (int) (radius * Math.sin(angle));
        return new Point(xPos, yPos);
    }

    /**
     * Gets the distance in the X and Y directions.
     * <p>
     * <p>Obtain at a distance within a point on the wheel and the center point.</p>
     *
     * @param x1 Coordinate of point a
     * @param y1 Coordinate of point a
     * @param x2 Coordinate of point b
     * @param y2 Coordinate of point b
     * @return The distance between two points
     */
    public int distance(float x1, float y1, float x2, float y2) {
        // Truncated to whole pixels.
        return (int) (Math.sqrt((Math.pow(x1 - x2, 2)) + (Math.pow(y1 - y2, 2))));
    }

    /**
     * Gets the angle between the two points.
     * <p>
     * <p>Gets the angle between dots, depending on the point coordinates.</p>
     *
     * @param centerPt The point identifying a location on a cartesian plane.
     * @param outerPt  The point identifying a location on a cartesian plane.
     * @return The angle between the two points.
     */
    public float angleBetween(Point centerPt, Point outerPt) {
        float delta_x = outerPt.x - centerPt.x;
        float delta_y = outerPt.y - centerPt.y;
        float radius = (float) Math.sqrt(delta_x * delta_x + delta_y * delta_y);
        // acos gives 0..π, and the sign is negative when outerPt is above the centre. The result
        // covers (-π, π] in screen coordinates. Coincident points divide by zero and give NaN.
        return (float) (Math.acos(delta_x / radius) * (outerPt.y < centerPt.y ? -1 : 1)); // radians
    }

    /**
     * Adds a callback to be invoked when the view tree is about to be drawn.
     */
    public void registerPreDrawListener() {
        ViewTreeObserver vto = this.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs once. The flag is set even when the bitmap could not be built.
                if (!bitmapReady) {
                    prepareBitmap();
                    bitmapReady = true;
                }
                return true;
            }
        });
    }

    /**
     * Handles the events of painting on a canvas.
     *
     * @param canvas The canvas where the elements will be painted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Offset by indicatorRadius, so bitmap pixel (px, py) appears at view (px + r, py + r).
        canvas.drawBitmap(this.colorWheelBitmap, indicatorRadius, indicatorRadius, bitmapPaint);
        canvas.drawCircle(indicatorPoint.x, indicatorPoint.y, indicatorRadius, indicatorPaint);
    }

    /**
     * Handles activities related to the measurement of its view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = getMeasuredWidth();
        // Height is forced to the measured width. Centre and radius math depend on a square view.
        int desiredHeight = getMeasuredWidth();
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Rebuilds the bitmap when the size of the view changes.
     *
     * @param width  Actual view width.
     * @param height Actual view height.
     * @param oldw   Old view width.
     * @param oldh   Old view height.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        if (this.colorWheelBitmap != null) {
            // The old bitmap must be cleared, because prepareBitmap builds one only when the field
            // is null.
            this.colorWheelBitmap.recycle();
            this.colorWheelBitmap = null;
        }
        prepareBitmap();
    }

    /**
     * Moves the pick point with the touch and reports the color under it.
     *
     * @param event The touch event.
     * @return True when the event is completed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until the bitmap exists.
        if (this.colorWheelBitmap == null) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float x1 = event.getX();
                float y1 = event.getY();
                float x2 = this.centerPoint.x;
                float y2 = this.centerPoint.y;
                this.selectedDistance = distance(x1, y1, x2, y2);
                // Inside the radius, the indicator follows the finger. Outside, it is projected
                // onto radius - 1, which keeps getPixel inside the bitmap.
                if (this.selectedDistance < this.wheelRadius) {
                    // Selection of an internal point.
                    this.indicatorPoint.set((int) event.getX(), (int) event.getY());
                } else {
                    // When a user touches the outside, the closest point on the wheel will be selected.
                    Point movingPoint = new Point((int) event.getX(), (int) event.getY());
                    this.indicatorPoint = pointOnCircle(this.centerPoint, movingPoint, this.wheelRadius - 1);
                }
                if (this.colorListener != null) {
                    // Subtracting the draw offset turns view coordinates into bitmap pixels. An
                    // indicator at (150, 150) with r = 10 reads pixel (140, 140).
                    int colorValue = this.colorWheelBitmap.getPixel(
                            this.indicatorPoint.x - this.indicatorRadius,
                            this.indicatorPoint.y - this.indicatorRadius);
                    // Called for DOWN, MOVE and UP. The event is passed on so the listener can
                    // tell them apart.
                    this.colorListener.onColorChanged(colorValue, event);
                } else {
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (this.colorListener == null) {
                    invalidate();
                    return true;
                } else {
                    int colorValue = this.colorWheelBitmap.getPixel(
                            this.indicatorPoint.x - this.indicatorRadius,
                            this.indicatorPoint.y - this.indicatorRadius);
                    this.colorListener.onColorChanged(colorValue, event);
                }
                break;

            // Other actions only redraw.
            default:
                invalidate();
                return true;
        }
        invalidate();
        return true;
    }

    /**
     * Sets a listener to receive notifications of changes to the color tones.
     *
     * @param listener Listener that will be invoked.
     */
    public void setOnColorChangedListener(OnColorChangedListener listener) {
        colorListener = listener;
    }

    /**
     * Provides a hook for calling "onColorChanged".
     */
    public interface OnColorChangedListener {
        public void onColorChanged(int value, MotionEvent event);
    }
}
