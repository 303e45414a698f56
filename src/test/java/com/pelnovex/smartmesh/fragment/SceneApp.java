/*
 * Wraps AppStart for the scene and panel tests, keeping the bridge, the main activity and its
 * database. Every helper that touches the UI idles the main looper afterwards, so posted work and
 * fragment changes are done before the next assertion. bindKey chains these helpers into the whole
 * flow of binding a touch panel key to a stored scene and returns the frame the panel received.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.activity.DeMeshMainActivity;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.GroupInfo;

import org.robolectric.shadows.ShadowDialog;

/** The app started as the README starts it, with the stand-in bridge and lamps, and the scene screens' helpers. */
final class SceneApp {
    final StandInBridge bridge;
    final DeMeshMainActivity activity;
    final DatabaseManager db;

    private SceneApp(StandInBridge bridge, DeMeshMainActivity activity) {
        this.bridge = bridge;
        this.activity = activity;
        // One database instance for the activity, through which tests save scenes and scenarios
        // before opening screens.
        this.db = DatabaseManager.getInstance(activity);
    }

    /** Consent given, Bluetooth, permissions and GPS on, lamps of these ids behind a bridge in range. */
    static SceneApp start(int... lampIds) {
        AppStart app = AppStart.start(lampIds);
        return new SceneApp(app.bridge, app.activity);
    }

    /** A device row as the QR scan stores it: own device (1212), switched on. */
    void addDevice(int deviceId, int appearance, String name) {
        AppStart.storeDevice(deviceId, appearance, name);
    }

    Fragment shown() {
        // Idles first, so that a fragment committed by the last action is the one found in the
        // content container.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.id_content);
    }

    <T extends View> T view(int id) {
        // The generic return lets callers assign to the view type they expect; a wrong type fails
        // with ClassCastException at the caller.
        return shown().getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Waits for the list's load task, then taps a row's view. */
    ListView list(int id, int rows) {
        final ListView list = view(id);
        // The adapter may be set after the screen opens, so the test polls up to 10 s for that
        // exact row count. Measuring and laying out at 480 by 1600 pixels then creates the row
        // views that getChildAt and tapRow need.
        assertTrue("rows", StandInBridge.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows, 10000));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    void tapRow(ListView list, int position) {
        // The position is passed as both position and id; the child index equals the position only
        // while the list shows its first row at the top.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Taps the confirm button of the dialog shown last. */
    void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails with NullPointerException if no dialog has been shown or the latest one has no
        // confirm button.
        dialog.findViewById(R.id.confirm_btn).performClick();
        idle();
    }

    /**
     * Panel 7 of this type in the device list, scene 0x0105 stored: opens the panel from the list,
     * taps the key, picks the scene and OKs; returns the frame the panel received.
     */
    byte[] bindKey(int panelType, int key) {
        addDevice(7, panelType, "Panel");
        GroupInfo scene = new GroupInfo();
        scene.setSceneId(0x0105);
        scene.setSceneNameId(1);
        scene.setSceneName("Evening");
        scene.setMembers(new int[]{5});
        db.saveScene(scene);
        // Back to the Devices tab, which reloads the list.
        activity.setCurrentTab(1);
        idle();
        activity.setCurrentTab(0);
        tapRow(list(R.id.devices_listview, 1), 0);
        // The key opens SceneSelectFragment; picking the single stored scene and pressing OK sends
        // the bind frame to panel 7.
        click(key);
        assertTrue(shown() instanceof SceneSelectFragment);
        tapRow(list(R.id.select_scene_lv, 1), 0);
        click(R.id.text_btn);
        final StandInBridge.Lamp panel = bridge.lamp(7);
        // Waits up to 10 s for exactly one received frame.
        assertTrue(StandInBridge.await(() -> panel.dataReceived.size() == 1, 10000));
        return panel.dataReceived.get(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
