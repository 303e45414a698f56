package com.pelnovex.libzxing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelnovex.libzxing.camera.CameraManager;
import com.pelnovex.smartmesh.R;

import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.Arrays;

/**
 * Test helper playing the camera device: the preview surface appears, and a QR image held in
 * front of the lens reaches the app as a YUV preview frame.
 */
public final class CameraFeed {

    /** The preview surface is created, as the window system does once the screen shows. */
    public static void surfaceCreated(SurfaceView preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    /** Shows the image to the camera and waits until the scanner has handled the code it read. */
    public static void scan(ScanCallback scanner, Bitmap qr) throws InterruptedException {
        Camera camera = CameraManager.get().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        int left = (size.width - qr.getWidth()) / 2;
        int top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                int pixel = qr.getPixel(x, y);
                int luma = (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) / 3;
                frame[(top + y) * size.width + left + x] = (byte) luma;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        boolean handled = false;
        for (int i = 0; i < 500 && !handled; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            handled = scanner.getHandler().hasMessages(R.id.restart_preview);
        }
        assertTrue("the scanner read no code", handled);
        // The scanner restarts the preview two seconds after each code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /** The text of a QR image, as a phone held over the screen reads it. */
    public static String read(Bitmap qr) throws Exception {
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
