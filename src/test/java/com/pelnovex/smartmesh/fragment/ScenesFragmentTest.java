/*
 * Opens the Scenes tab with one stored scene that holds lamp 5 and checks its row's name and
 * member count. It taps the row's switch icon and waits for the lamp to take the recall values.
 * Finally it detaches, reattaches and removes the fragment, so its view is torn down, rebuilt and
 * torn down again.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ScenesFragmentTest {

    @Test
    public void scenesTabListsScenesAndItsSwitchRecallsOneOnTheMesh_itsViewRebuiltIsDestroyedAgain() {
        SceneApp app = SceneApp.start(5);
        GroupInfo scene = new GroupInfo();
        scene.setSceneId(0x0107);
        scene.setSceneNameId(1);
        scene.setSceneName("Evening");
        scene.setMembers(new int[]{5});
        app.db.saveScene(scene);

        app.activity.setCurrentTab(2);
        assertTrue(app.shown() instanceof ScenesFragment);
        ListView list = app.list(R.id.scenes_listview, 1);
        assertEquals("Evening", ((TextView) list.getChildAt(0).findViewById(R.id.scene_name_tv)).getText().toString());
        // The count matches the single member stored.
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.scenarios_count_tv)).getText().toString());

        // The recall goes to address 0, the whole mesh.
        final StandInBridge.Lamp lamp = app.bridge.lamp(5);
        list.getChildAt(0).findViewById(R.id.switch_state_iv).performClick();
        // Scene id in red and green, blue 1.
        assertTrue(StandInBridge.await(() -> lamp.red == 1 && lamp.green == 7 && lamp.blue == 1, 10000));

        // The view destroyed and rebuilt on the same screen, then destroyed again.
        Fragment scenes = app.shown();
        FragmentManager fm = app.activity.getSupportFragmentManager();
        // commitNow runs each transaction at once. After the attach the list is waited for again,
        // so the rebuilt view has loaded its row before the second detach.
        fm.beginTransaction().detach(scenes).commitNow();
        fm.beginTransaction().attach(scenes).commitNow();
        app.list(R.id.scenes_listview, 1);
        fm.beginTransaction().detach(scenes).commitNow();
        fm.beginTransaction().remove(scenes).commitNow();
    }
}
