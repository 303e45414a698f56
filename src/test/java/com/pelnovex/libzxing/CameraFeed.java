package com.pelnovex.libzxing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;

import com.calterex.internal.mesh_le.StandInBridge;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelnovex.libzxing.camera.CameraManager;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.activity.DeMeshMainActivity;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.device.BaseFrame;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * Test helper: starts the app as the README's StartApp does, and plays the camera device: the
 * preview surface appears, and a QR image held in front of the lens reaches the app as a YUV
 * preview frame.
 */
public final class CameraFeed {

    /**
     * A fresh install for the next test of a class: the singletons keep the database and the
     * camera from test to test, so the rows go and the camera is let go.
     */
    public static void freshInstall() {
        DatabaseManager store = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // Devices, groups and scenes are removed one by one through the store's own delete
        // methods.
        for (BaseFrame device : store.getAllDevices()) {
            store.deleteDevice(device.getDeviceId());
        }
        for (int groupId : store.getAllGroupIds()) {
            store.deleteGroup(groupId);
        }
        for (int sceneId : store.getAllSceneIds()) {
            store.deleteScene(sceneId);
        }
        // CameraManager.get() can be null when no earlier test set it up, so the driver is closed
        // only when one exists.
        if (CameraManager.get() != null) {
            CameraManager.get().closeDriver();
        }
    }

    /** The launcher activity with the stand-in bridge in range; the user agrees to the policy and the Bluetooth notice. */
    public static ActivityController<DeMeshMainActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBridge.start(0x8001);
        // Camera and location permissions are granted and the GPS provider is enabled up front, so
        // startup finds them already present.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The beep's sound file plays for 150 ms on the shadow media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, and the idle that follows lets posted work show
        // the policy dialog.
        ActivityController<DeMeshMainActivity> main = Robolectric.buildActivity(DeMeshMainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.agree_check)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The preview surface is created, as the window system does once the screen shows. */
    public static void surfaceCreated(SurfaceView preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied to an array, so a callback that changes the holder's list
        // cannot break the loop.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    /** Shows the image to the camera and waits until the scanner has handled the code it read. */
    public static void scan(ScanCallback scanner, Bitmap qr) throws InterruptedException {
        Camera camera = CameraManager.get().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A 4:2:0 YUV frame holds width×height luminance bytes plus half as many chroma bytes. For
        // 640×480 that is 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xFF gives a white luminance background around the code. The loop below overwrites only
        // the code's own pixels in the luminance plane.
        Arrays.fill(frame, (byte) 0xFF);
        // Centres the code: a 640-wide preview and a 300-wide code give left = 170.
        int left = (size.width - qr.getWidth()) / 2;
        int top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                int pixel = qr.getPixel(x, y);
                // Luminance is the plain average of red, green and blue: black gives 0 and white
                // gives 255.
                int luma = (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) / 3;
                // Row-major index into the luminance plane, shifted to the centred position.
                frame[(top + y) * size.width + left + x] = (byte) luma;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        boolean handled = false;
        // Polls for up to 500 × 10 ms, about 5 s. Each round sleeps and then idles the main
        // looper, so a result posted from outside the looper gets handled.
        for (int i = 0; i < 500 && !handled; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // A queued restart_preview on the scanner's handler marks the code as handled.
            handled = scanner.getHandler().hasMessages(R.id.restart_preview);
        }
        assertTrue("the scanner read no code", handled);
        // The scanner restarts the preview two seconds after each code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /** The text of a QR image as drawn (a pure code: read without the finder search, which misses a few codes). */
    public static String read(Bitmap qr) throws Exception {
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the bitmap's ARGB pixels row by row into one array, which RGBLuminanceSource
        // converts to luminance.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
