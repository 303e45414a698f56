/*
 * Creates a scene with the Scenes tab's add button and names it. It adds lamp 5 through the scene
 * device picker and the bulb control screen. It then checks the scene frame that reaches the lamp,
 * the stored scene, the member row back in the editor and that a new name is saved on leaving.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.model.GroupInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class StackBridgeTest {

    @Test
    public void createANamedSceneSaveADeviceIntoItFromItsControlScreenThenRenameIt() {
        SceneApp app = SceneApp.start(5);
        app.addDevice(5, 4192, "Lamp 5");
        app.activity.setCurrentTab(2);
        app.list(R.id.scenes_listview, 0);
        app.click(R.id.add);
        assertTrue(app.shown() instanceof StackBridge);
        // sceneId is a static field read right after the editor opens; the test uses it as the id
        // of the scene being created.
        int sceneId = StackBridge.sceneId;
        EditText name = app.view(R.id.et_scene_name);
        name.setText("Evening");

        app.click(R.id.add_scene_btn);
        assertTrue(app.shown() instanceof SceneDevicesFragment);
        app.tapRow(app.list(R.id.scene_devices_lv, 1), 0);
        assertTrue(app.shown() instanceof BulbControlFragment);
        app.click(R.id.btn_red);
        // Moves the main looper's clock on by 300 ms so delayed work from the colour tap runs
        // before OK is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        app.click(R.id.text_btn);

        // The scene frame reaches the lamp; the scene is stored with the device; back at the picker.
        final StandInBridge.Lamp lamp = app.bridge.lamp(5);
        assertTrue(StandInBridge.await(() -> lamp.dataReceived.size() == 1, 10000));
        // Only the first four bytes are checked: 0x0B, 0, then the scene id's high and low bytes;
        // for example, id 0x0105 gives 0x0B, 0, 1, 5.
        assertArrayEquals(new byte[]{0x0B, 0, (byte) (sceneId >> 8), (byte) sceneId},
                Arrays.copyOf(lamp.dataReceived.get(0), 4));
        GroupInfo scene = app.db.getSceneById(sceneId);
        assertEquals("Evening", scene.getSceneName());
        assertArrayEquals(new int[]{5}, scene.getMembers());
        assertTrue(app.shown() instanceof SceneDevicesFragment);
        // After the save the picker shows no rows.
        app.list(R.id.scene_devices_lv, 0);

        // Back in the editor the member is listed; a new name is kept on leaving.
        app.click(R.id.back);
        assertTrue(app.shown() instanceof StackBridge);
        ListView members = app.list(R.id.devices_select_lv, 1);
        assertEquals("Lamp 5", ((TextView) members.getChildAt(0).findViewById(R.id.device_name_tv)).getText().toString());
        ((EditText) app.view(R.id.et_scene_name)).setText("Night");
        app.click(R.id.back);
        assertTrue(app.shown() instanceof ScenesFragment);
        assertEquals("Night", app.db.getSceneById(sceneId).getSceneName());
    }
}
