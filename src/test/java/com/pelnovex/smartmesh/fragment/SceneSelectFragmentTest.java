/*
 * Checks the scene picker of a touch panel. OK with no scene chosen only shows the select-scene
 * hint. With the panel set silent, OK after choosing a scene must end in the wake-up message, with
 * no data recorded by the panel and the picker still shown.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.model.GroupInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class SceneSelectFragmentTest {

    @Test
    public void okWithoutASceneOnlyHintsAndAPanelThatNeverAnswersAsksToWakeItUp() {
        SceneApp app = SceneApp.start(7);
        GroupInfo scene = new GroupInfo();
        scene.setSceneId(0x0105);
        scene.setSceneName("Evening");
        scene.setMembers(new int[0]);
        app.db.saveScene(scene);
        Bundle args = new Bundle();
        args.putInt("deviceId", 7);
        // Opens the panel screen for device 7 directly by its router tag, without going through
        // the devices list.
        app.activity.getLocalFragmentManager().showFragment("tag.switch.box2.view", 0, false, args);
        app.click(R.id.touch_panel_btn_a);
        SceneSelectFragment select = (SceneSelectFragment) app.shown();

        app.click(R.id.text_btn);
        assertEquals(app.activity.getString(R.string.touch_panel_select_scene_hint), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        final StandInBridge.Lamp panel = app.bridge.lamp(7);
        // From here the panel is silent, and the test allows up to 30 s for the wake-up message.
        panel.silent = true;
        app.tapRow(app.list(R.id.select_scene_lv, 1), 0);
        app.click(R.id.text_btn);
        final String wakeUp = app.activity.getString(R.string.wake_up_device);
        assertTrue(StandInBridge.await(() -> wakeUp.equals(dialogText()), 30000));
        assertTrue(panel.dataReceived.isEmpty());
        assertTrue(app.shown() == select);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, so the await keeps polling instead of failing.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.custom_dialog_msg_tv)).getText().toString();
    }
}
