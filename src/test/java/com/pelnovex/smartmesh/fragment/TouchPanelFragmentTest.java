/*
 * Binds key C of a four-key panel (appearance 0x1064) to scene 0x0105 through SceneApp.bindKey,
 * then checks the 8-byte frame and that the app returns to the panel screen.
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
public class TouchPanelFragmentTest {

    @Test
    public void fourKeyPanelBindsAKeyToAScene_theFrameReachesThePanelAndDataSentBringsThePanelBack() {
        SceneApp app = SceneApp.start(7);
        // Key C = button 2; scene 0x0105; checksum 2 + 1 + 5.
        byte[] frame = app.bindKey(0x1064, R.id.touch_panel_btn_c);
        assertArrayEquals(new byte[]{0x0B, 2, 1, 5, 8, 0, 0, 0}, frame);
        // The return to the panel screen follows the send, so the test waits up to 10 s for it.
        assertTrue(StandInBridge.await(() -> app.shown() instanceof TouchPanelFragment, 10000));
    }
}
