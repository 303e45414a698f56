/*
 * Process-wide singleton: init must run before get returns anything, and openDriver before the
 * preview methods act, since each of them checks for an open camera. The usual order is
 * openDriver, startPreview, repeated requestPreviewFrame and requestAutoFocus, then stopPreview
 * and closeDriver. The two callbacks are made once and reused, each request arming them again with
 * the caller's handler. The framing square decides both what ViewfinderView draws and which part
 * of each frame is decoded.
 */
package com.pelnovex.libzxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.pelnovex.libzxing.ScreenConfig;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera: opens it, runs the preview and hands preview frames and focus results
 * to the handlers that ask for them.
 */
public final class CameraManager {

    /**
     * Set once by init; later init calls keep the first instance and its context.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private final PreviewCallback previewCallback;
    private final AutoFocusCallback autoFocusCallback;
    private Camera camera;
    /**
     * Computed on first use and then cached, so later changes to the screen metrics are not picked
     * up.
     */
    private Rect framingRect;
    /**
     * Size of the preview frames, chosen in setPreviewSize and sent along with every frame.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * True between startPreview and the next stopPreview or closeDriver.
     */
    private boolean previewing;

    public static void init (Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get () {
        return cameraManager;
    }

    private CameraManager (Context context) {
        this.context = context;
        this.previewCallback = new PreviewCallback(this);
        this.autoFocusCallback = new AutoFocusCallback();
    }

    public void openDriver (SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open with no argument opens the first back-facing camera and returns null
            // when there is none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back camera");
            }
            // The size is chosen only on this first open; a second openDriver with the camera
            // already open does nothing.
            camera.setPreviewDisplay(holder);
            setPreviewSize();
        }
    }

    public void closeDriver () {
        if (camera != null) {
            // A released camera can no longer preview, so previewing is reset with it.
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public Camera getCamera () {
        return camera;
    }

    public boolean isPreviewing () {
        return previewing;
    }

    public void setPreviewing (boolean previewing) {
        this.previewing = previewing;
    }

    /**
     * Frames are asked for one at a time with setOneShotPreviewCallback.
     */
    public boolean isOneShotPreview () {
        // Fixed at true to match requestPreviewFrame, which always uses the one-shot callback.
        return true;
    }

    public PreviewCallback getPreviewCallback () {
        return previewCallback;
    }

    public AutoFocusCallback getAutoFocusCallback () {
        return autoFocusCallback;
    }

    int getPreviewWidth () {
        return previewWidth;
    }

    int getPreviewHeight () {
        return previewHeight;
    }

    public void startPreview () {
        // The guard makes repeated calls, and calls before openDriver, do nothing.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview () {
        if (camera != null && previewing) {
            camera.stopPreview();
            // Dropping the handlers means a frame or focus result already in flight is not
            // delivered after the stop.
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Asks for one preview frame; it reaches the handler as message {@code what} with the width
     * in arg1, the height in arg2 and the YUV bytes as obj.
     */
    public void requestPreviewFrame (Handler handler, int what) {
        if (camera != null && previewing) {
            // One-shot: the camera calls back for the next frame only, so every decode round has
            // to ask again.
            previewCallback.setHandler(handler, what);
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public void requestAutoFocus (Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, what);
            // The result comes back delayed by AutoFocusCallback, which paces the focus runs.
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * The square in the middle of the screen, in screen pixels, where the code is to be held.
     */
    public Rect getFramingRect () {
        if (framingRect == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The stored ScreenConfig size wins when set; otherwise the live display size is used.
            int width = ScreenConfig.screenWidth > 0 ? ScreenConfig.screenWidth : dm.widthPixels;
            int height = ScreenConfig.screenHeight > 0 ? ScreenConfig.screenHeight : dm.heightPixels;
            // Example: a 1080 x 1920 screen gives side 810, left 135, top 555.
            int side = Math.min(width, height) * 3 / 4;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The luminance of the part of the frame under the framing square. The square is centred,
     * so it stays centred whichever way the camera is turned against the screen.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource (byte[] data, int width, int height) {
        Rect rect = getFramingRect();
        // Recovers the screen's shorter side from the centred square, since left * 2 + width is
        // the screen width; example: the 1080 x 1920 square gives min(1080, 1920) = 1080.
        int screenSide = Math.min(rect.left * 2 + rect.width(), rect.top * 2 + rect.height());
        int frameSide = Math.min(width, height);
        // Scales the square to the frame by the ratio of the short sides, never past the frame;
        // example: a 1280 x 720 frame gives 810 * 720 / 1080 = 540, cropped at (370, 90).
        int side = Math.min(frameSide, rect.width() * frameSide / screenSide);
        return new PlanarYUVLuminanceSource(data, width, height,
                (width - side) / 2, (height - side) / 2, side, side, false);
    }

    /**
     * Picks the supported preview size whose pixel count is nearest the screen's.
     */
    private void setPreviewSize () {
        Camera.Parameters parameters = camera.getParameters();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        long screenPixels = (long) dm.widthPixels * dm.heightPixels;
        // Starts from the current size, so it is kept when the camera lists no supported sizes.
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Pixel counts are taken as long to avoid int overflow, and ties keep the earlier
                // size; example: a 1080 x 1920 screen has 2,073,600 pixels, which 1920 x 1080
                // matches exactly, beating 1280 x 720.
                if (Math.abs((long) size.width * size.height - screenPixels)
                        < Math.abs((long) best.width * best.height - screenPixels)) {
                    best = size;
                }
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
        // On a portrait screen the preview display turns 90 degrees; the frame bytes stay in the
        // camera's orientation, which the centred square crop does not mind.
        if (dm.heightPixels > dm.widthPixels) {
            camera.setDisplayOrientation(90);
        }
        previewWidth = best.width;
        previewHeight = best.height;
    }
}
