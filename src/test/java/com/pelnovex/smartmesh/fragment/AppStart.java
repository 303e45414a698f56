/*
 * Boots DeMeshMainActivity under Robolectric against a StandInBridge, then drives its screens the
 * way taps would. start() sets up preferences, permissions and GPS through agreed(), starts the
 * bridge, builds the activity and blocks until ConnectionManager reports a connection. Stored
 * devices reach the list when it loads, so tests store them before start() or reload the list
 * afterwards. Every wait goes through await(), which pumps the main looper in 20 ms steps. Every
 * tap is followed by settle(), so delayed clicks and posted work run before the next assertion.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.activity.DeMeshMainActivity;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.model.device.DefaultFrame;
import com.pelnovex.smartmesh.util.FlagPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does, past consent, Bluetooth, permissions and GPS, with the stand-in
 * bridge and its lamps in range, and waits for the bridge connection.
 */
final class AppStart {
    final StandInBridge bridge;
    final DeMeshMainActivity activity;

    private AppStart(StandInBridge bridge, DeMeshMainActivity activity) {
        this.bridge = bridge;
        this.activity = activity;
    }

    /**
     * Order matters here. agreed() runs before the activity is built, so the activity starts
     * already past the consent and permission checks. The bridge is started with its lamps before
     * it advertises. The result carries the bridge so tests can read each lamp's state.
     */
    static AppStart start(int... lampIds) {
        agreed();
        StandInBridge bridge = StandInBridge.start(lampIds);
        DeMeshMainActivity activity = Robolectric.buildActivity(DeMeshMainActivity.class).setup().get();
        bridge.advertise(-40);
        // Blocks for up to 10 s until the connection is made; await fails the test on a timeout.
        await(() -> ConnectionManager.getInstance().isConnected());
        // Let the bridge link finish its set-up before the first unacknowledged command.
        final long end = System.currentTimeMillis() + 1000;
        // A fixed 1 s of wall time is spent inside await rather than in a sleep, so the main
        // looper keeps running meanwhile.
        await(() -> System.currentTimeMillis() > end);
        return new AppStart(bridge, activity);
    }

    /** A user who agreed before, with Bluetooth, permissions and GPS on. */
    static void agreed() {
        Application app = RuntimeEnvironment.getApplication();
        FlagPrefs.setFlag(app, "AGREE_PRIVACY_POLICY", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Stores a device of this type, switched on, of the administrator role, in no group. */
    static BaseFrame storeDevice(int deviceId, int type, String name) {
        BaseFrame device = new DefaultFrame();
        device.setDeviceId(deviceId);
        // The hash is derived from the id, so each id gets its own; for example, 0x8001 gives
        // 32769 × 7 = 229383.
        device.setDeviceHash(deviceId * 7L);
        device.setName(name);
        device.setAppearance(type);
        device.setGroupIds(new int[]{0, 0, 0, 0});
        device.setSwitchState(0);
        device.setRoleType(1212);
        // Returns the device as saveDevice hands it back; callers may ignore it.
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).saveDevice(device);
    }

    /** Waits up to 10 s, running the main looper and moving its clock on with real time. */
    static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time. A condition that is already true returns at once,
        // without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked before each pump, so a timeout fails the test with "timed out" rather than
            // returning.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the paused looper's clock 20 ms and runs whatever falls due, then
            // sleeps 20 ms of real time. This keeps virtual and real time roughly in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper long enough for delayed clicks and the screens' send loops. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits until the screen of this tag is shown (its view built) and returns it. */
    <T extends Fragment> T screen(final String tag) {
        // The fragment must be found, resumed and have a view. A fragment that is found but not
        // yet created would hand find() a null getView().
        await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() && f.getView() != null;
        });
        // Unchecked cast: if the tag's fragment is of another type, the test fails with
        // ClassCastException where the caller assigns the result.
        @SuppressWarnings("unchecked")
        T f = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f;
    }

    static View find(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    static void click(Fragment f, int id) {
        // find() returns null for an id that is not in the fragment's view, so a wrong id fails
        // here with NullPointerException.
        find(f, id).performClick();
        settle();
    }

    /** Waits until the list shows this many rows, then returns it. */
    static ListView list(Fragment f, int id, final int rows) {
        final ListView list = (ListView) find(f, id);
        // Both the adapter count and the laid-out child count must match. Rows are read later
        // through getChildAt, which only sees views that are already laid out.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    static void clickRow(ListView list, int position) {
        // Passes the row's view and the adapter's id for that position, as a real tap on the row
        // would.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        settle();
    }

    /** Taps the first button of the row's swipe menu ("Edit"). */
    static void clickRowMenu(ListView list, int position) {
        // Child 1 of the row holds the menu buttons, and its child 0 is the first of them. A row
        // built any other way fails with a cast or null error.
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        settle();
    }

    static String rowName(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.device_name_tv)).getText().toString();
    }

    /** The check box of the device row with this name. */
    static View checkBox(ListView list, String name) {
        // Only rows that have views are searched, so a name scrolled out of view is not found; the
        // first matching row wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.device_name_tv)).getText().toString().equals(name)) {
                return row.findViewById(R.id.group_device_select_cb);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the confirm button of the dialog on screen. */
    static void confirmDialog() {
        // Takes the most recent dialog Robolectric recorded; with none shown, this fails with
        // NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm_btn).performClick();
        settle();
    }
}
