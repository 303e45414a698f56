/*
 * Binds key F of a six-key panel (appearance 0xE064) to scene 0x0105 with SceneApp.bindKey, then
 * checks the frame and that the app returns to the panel screen.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class TouchPanelFragment2Test {

    @Test
    public void sixKeyPanelBindsItsLastKeyToAScene_theFrameReachesThePanelAndDataSentBringsThePanelBack() {
        SceneApp app = SceneApp.start(7);
        byte[] frame = app.bindKey(0xE064, R.id.touch_panel_btn_f);
        // Key F is button 5; the checksum byte is 5 + 1 + 5 = 11.
        assertArrayEquals(new byte[]{0x0B, 5, 1, 5, 11, 0, 0, 0}, frame);
        assertTrue(StandInBridge.await(() -> app.shown() instanceof TouchPanelFragment2, 10000));
    }
}
