/*
 * Builds one app session per test. A StandInBridge gets a single lamp, and an optional
 * StandInBoxes uses the same id. The device is stored in the database, and DeMeshMainActivity is
 * launched and connected, with the device's control screen opened from the first list row. The
 * static helpers tap, idle the main looper, read dialogs and count queued runnables. await returns
 * a boolean rather than failing, so callers wrap it in assertTrue or assertFalse.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calterex.internal.mesh_le.StandInBoxes;
import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.activity.DeMeshMainActivity;
import com.pelnovex.smartmesh.connection.ConnectionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the README's StartApp does (launcher intent), for a user who agreed before, with
 * Bluetooth, permissions and GPS on; connects it to a stand-in bridge whose one lamp is the device,
 * stored as an own device of the given type, and opens that device from the Devices tab.
 */
final class ControlScreens {
    final StandInBridge bridge;
    final StandInBridge.Lamp lamp;
    final StandInBoxes box;
    final DeMeshMainActivity activity;

    /**
     * The bridge, lamp power and box are set up and the device is stored before the activity is
     * built. This way the list finds the device and the screen reads a lamp that is already on.
     */
    private ControlScreens(int deviceId, int type, StandInBoxes.Kind kind) {
        Application app = RuntimeEnvironment.getApplication();
        bridge = StandInBridge.start(deviceId);
        lamp = bridge.lamp(deviceId);
        lamp.power = 1;
        box = kind == null ? null : StandInBoxes.start(bridge, deviceId, kind);
        AppStart.agreed();
        AppStart.storeDevice(deviceId, type, "Device " + (deviceId - 0x8000));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(DeMeshMainActivity.class, launch).setup().get();
        // Advertises on every poll, not just once, until ConnectionManager reports a connection or
        // 10 s pass.
        assertTrue("not connected", await(() -> {
            bridge.advertise(-40);
            return ConnectionManager.getInstance().isConnected();
        }));
        final ListView list = (ListView) activity.findViewById(R.id.devices_listview);
        assertTrue("no device row", await(() -> list.getCount() > 0));
        // Taps row 0 by position only, with no row view; idle() then lets the control screen come
        // up.
        list.performItemClick(null, 0, 0);
        idle();
    }

    /** The app connected to a bridge whose one lamp is this device, its control screen open. */
    static ControlScreens open(int deviceId, int type, StandInBoxes.Kind kind) {
        return new ControlScreens(deviceId, type, kind);
    }

    /** The message of the dialog shown last, or null when none is showing. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog still counts as the latest one, so isShowing is checked in order to
        // return null.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.custom_dialog_msg_tv)).getText().toString();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T screen() {
        // Reads whatever fragment is in the content container right now, without waiting; callers
        // idle first.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.id_content);
    }

    static void idle() {
        // Runs only what is due now; unlike tick(), it does not move the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screens' 100/200 ms send loops run once. */
    static void tick() {
        // 250 ms covers one pass of a 200 ms loop and two passes of a 100 ms one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** How many runnables of this screen's class wait on the main looper. */
    static int queued(Class<?> screen) {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        int count = 0;
        // Walks the queue's private message chain through reflection while holding the queue's
        // lock, so the chain cannot change during the walk.
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null;
                    m = ReflectionHelpers.getField(m, "next")) {
                // Counts a message only when its callback's class is declared directly inside the
                // given class.
                if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == screen) {
                    count++;
                }
            }
        }
        return count;
    }

    static boolean await(BooleanSupplier condition) {
        return StandInBridge.await(condition, 10000);
    }
}
