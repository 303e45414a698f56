/*
 * Works the scene editor StackBridge, reached by swiping a Scenes row and tapping its edit item.
 * The first test switches the only member lamp from its row and then removes it. It then re-saves
 * lamp 5 under scene 301, deletes scene 300 and checks that 301 keeps lamp 5's settings, and
 * finally checks that a blank name on a new scene is marked. The second test removes a device that
 * the scene's members array does not list and checks that the listed member stays.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.libswipeview.SwipeMenuListView;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.model.ControlStatus;
import com.pelnovex.smartmesh.model.GroupInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class StackBridgeEditTest {

    @Test
    public void editASceneFromItsSwipeMenuSwitchAndRemoveItsDeviceAndDeleteIt_anotherScenesSettingsStay_anEmptyNameIsMarked() {
        SceneApp app = SceneApp.start(5);
        app.addDevice(5, 4192, "Lamp 5");
        // The setting is stored disabled, and the tap on its icon is expected to bring the lamp to
        // power 1.
        ControlStatus member = lamp5In(300);
        member.setEnabled(false);
        app.db.saveScenario(member);
        GroupInfo scene = evening(300, 5);
        app.db.saveScene(scene);

        openFromItsSwipeMenu(app);
        assertTrue(app.shown() instanceof StackBridge);
        assertEquals("Evening", ((EditText) app.view(R.id.et_scene_name)).getText().toString());

        // The member's on/off icon switches the lamp.
        ListView members = app.list(R.id.devices_select_lv, 1);
        members.getChildAt(0).findViewById(R.id.scenario_switch_state_iv).performClick();
        final StandInBridge.Lamp lamp = app.bridge.lamp(5);
        assertTrue(StandInBridge.await(() -> lamp.power == 1, 10000));

        // Remove the device: its scenario row goes and the scene keeps no member.
        members.getChildAt(0).findViewById(R.id.scenario_delete_btn).performClick();
        app.confirm();
        assertEquals(0, members.getAdapter().getCount());
        assertNull(app.db.getScenarioByDeviceId(5));
        assertEquals(0, app.db.getSceneById(300).getMembers().length);

        // Lamp 5 saved into this scene again, then into scene 301, which now holds its settings.
        scene.setMembers(new int[]{5});
        app.db.saveScene(scene);
        scene.setSceneId(301);
        app.db.saveScene(scene);
        member.setSceneId(301);
        app.db.saveScenario(member);

        // Delete the scene: scene 301 keeps lamp 5's settings.
        app.click(R.id.scene_delete_btn);
        app.confirm();
        assertTrue(app.shown() instanceof ScenesFragment);
        app.list(R.id.scenes_listview, 1);
        // Only scene 300 goes; deleting it must not take the scenario that now belongs to 301.
        assertNull(app.db.getSceneById(300));
        assertEquals(1, app.db.getScenariosBySceneId(301).size());

        // A new scene with an empty name: the name box is marked.
        app.click(R.id.add);
        EditText name = app.view(R.id.et_scene_name);
        // A name of spaces only is treated as empty.
        name.setText("  ");
        app.click(R.id.back);
        assertNotNull(name.getError());
    }

    /** Lamp 5's settings, held by this scene. */
    private static ControlStatus lamp5In(int sceneId) {
        ControlStatus member = new ControlStatus();
        member.setDeviceId(5);
        member.setAppearance(4192);
        member.setDeviceName("Lamp 5");
        member.setSceneId(sceneId);
        member.setRole(1212);
        return member;
    }

    /** The scene "Evening" under this id, listing these members. */
    private static GroupInfo evening(int sceneId, int... members) {
        GroupInfo scene = new GroupInfo();
        scene.setSceneId(sceneId);
        scene.setSceneNameId(1);
        scene.setSceneName("Evening");
        scene.setMembers(members);
        return scene;
    }

    /** Opens the Scenes tab's only scene through its swipe menu's edit item. */
    private static void openFromItsSwipeMenu(SceneApp app) {
        app.activity.setCurrentTab(2);
        SwipeMenuListView list = (SwipeMenuListView) app.list(R.id.scenes_listview, 1);
        // Touches at the vertical middle of the first row.
        float y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
        int width = list.getWidth();
        // Swipes left from 20 px inside the right edge to 300 px inside it, in steps, to open the
        // row's menu. The tap that follows, near the right edge, hits the edit item, and the
        // one-second idle lets the menu and fragment change finish.
        touch(list, MotionEvent.ACTION_DOWN, width - 20, y);
        touch(list, MotionEvent.ACTION_MOVE, width - 150, y);
        touch(list, MotionEvent.ACTION_MOVE, width - 300, y);
        touch(list, MotionEvent.ACTION_UP, width - 300, y);
        touch(list, MotionEvent.ACTION_DOWN, width - 20, y);
        touch(list, MotionEvent.ACTION_UP, width - 20, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(SwipeMenuListView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the event is recycled once it
        // has been dispatched.
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(ev);
        ev.recycle();
        SceneApp.idle();
    }

    @Test
    public void removingADeviceTheSceneDoesNotListKeepsTheOtherMembers() {
        SceneApp app = SceneApp.start(5);
        app.addDevice(5, 4192, "Lamp 5");
        app.db.saveScenario(lamp5In(301));
        // Lamp 5's scenario points at scene 301, whose members list only 6. The editor shows one
        // row, and deleting it must remove the scenario while member 6 stays.
        app.db.saveScene(evening(301, 6));

        openFromItsSwipeMenu(app);
        ListView members = app.list(R.id.devices_select_lv, 1);
        members.getChildAt(0).findViewById(R.id.scenario_delete_btn).performClick();
        app.confirm();
        assertEquals(0, members.getAdapter().getCount());
        assertNull(app.db.getScenarioByDeviceId(5));
        assertArrayEquals(new int[]{6}, app.db.getSceneById(301).getMembers());
    }
}
