/*
 * Launches the app as its manifest declares and leaves it connected. Permissions and GPS are set
 * in advance so no prompt stops the start, and the privacy dialog is answered if it shows.
 * StandInBridge is then advertised until the connection banner hides. Finally, the decor view is
 * drawn into a bitmap and written as a PNG; the native graphics mode is what makes the drawing
 * real pixels.
 */
package com.pelnovex.smartmesh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.view.PrivacyPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: runs the app as Android starts it (the manifest's application, then
 * its launcher activity) with the stand-in bridge and two lamps in range, answers the first-start
 * questions as a user who agrees, waits for the bridge and saves the screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Two lamps, 0x8001 and 0x8002, are reachable through the bridge.
        final StandInBridge bridge = StandInBridge.start(0x8001, 0x8002);
        // Granting these up front skips the permission request, and turning GPS on skips the
        // location dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The launcher is read from the manifest's launch intent rather than named, so the run
        // follows whatever activity the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Launcher activity: " + launcher.getName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The policy dialog shows only while consent is not stored. Checking agree, then
        // confirming the latest alert dialog, continues as a consenting user.
        if (ShadowDialog.getLatestDialog() instanceof PrivacyPolicyDialog) {
            ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.agree_check)).setChecked(true);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        final View banner = activity.findViewById(R.id.mesh_connected_state_tv);
        // Each poll advertises again at -40 and succeeds once the banner is gone, giving up after
        // 30 s.
        boolean connected = StandInBridge.await(() -> {
            bridge.advertise(-40);
            return banner.getVisibility() == View.GONE;
        }, 30000);
        System.out.println("Connected to the stand-in bridge: " + connected);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/app-start.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
        // The assertion comes last, so the screenshot is written even when the connection fails.
        assertTrue(connected);
    }
}
