/*
 * Opens several control screens over one stored device, using the tags and arguments the app uses,
 * and checks which address each command reaches the lamp by. The lamp is a member of GROUP through
 * its first group slot. A change on the lamp therefore proves delivery whether the screen
 * addressed the device or the group.
 */
package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ControlScreens.await;
import static com.pelnovex.smartmesh.fragment.ControlScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opened from the scene editor a screen addresses the device, opened from the group list the group;
 * back from the scene editor's device returns to that scene.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ControlScreenAddressTest {

    // 0x800A is stored as "Device 10", because storeDevice names a device by deviceId - 0x8000;
    // this matches deviceName below.
    private static final int DEVICE = 0x800A, GROUP = 0x0123;

    // idle() runs the transaction, so the returned view belongs to the screen that was just shown.
    private static View show(ControlScreens app, String tag, Bundle args) {
        app.activity.getLocalFragmentManager().showFragment(tag, 0, false, args);
        ControlScreens.idle();
        return app.screen().getView();
    }

    private static Bundle fromSceneEditor(int rollBackType) {
        Bundle args = new Bundle();
        args.putInt("sceneId", 77);
        args.putInt("sceneNameId", 3);
        args.putString("sceneName", "Kitchen");
        args.putInt("deviceId", DEVICE);
        args.putString("deviceName", "Device 10");
        args.putInt("role", 1212);
        args.putBoolean("pickUpColor", true);
        args.putInt("rollBackType", rollBackType);
        return args;
    }

    @Test
    public void sceneEditorScreensAddressTheDeviceAndGroupScreensTheGroup() {
        ControlScreens app = ControlScreens.open(DEVICE, 0x4063, null);
        final StandInBridge.Lamp lamp = app.lamp;
        // Slot 0 of the lamp's groups holds GROUP, so commands sent to the group also change this
        // lamp.
        lamp.groups.put(0, GROUP);

        click(show(app, "tag.panel.light.control.view", fromSceneEditor(5555)), R.id.cold_btn);
        assertTrue(await(() -> lamp.red == 255));
        click(show(app, "tag.radar.controlling.box.view", fromSceneEditor(52555)), R.id.light_swtich);
        assertTrue(await(() -> lamp.power == 0));
        // Switched back on so that the next switch tap again shows up as a change to 0.
        lamp.power = 1;
        View box = show(app, "tag.controlling.box.view", fromSceneEditor(52555));
        click(box, R.id.light_swtich);
        assertTrue(await(() -> lamp.power == 0));
        click(box, R.id.back);
        assertTrue(app.screen() instanceof StackBridge);
        assertEquals("Kitchen", ((EditText) app.screen().getView().findViewById(R.id.et_scene_name)).getText().toString());

        Bundle group = new Bundle();
        group.putInt("groupId", GROUP);
        group.putBoolean("isGroup", true);
        group.putString("name", "Group 1");
        group.putInt("rollBackType", 42444);
        click(show(app, "tag.glh.box.view", group), R.id.glh_box_60_percent_btn);
        // 60 % of 255 is 153 on each channel.
        assertTrue(await(() -> lamp.red == 153 && lamp.blue == 153));
    }
}
