/*
 * Opens the switch box screen for device 7 by its router tag. It checks that tapping the colours
 * button and then the white light button sends two 8-byte frames in tap order. Each frame starts
 * with 8 followed by the mode, 2 for colours and 1 for white.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class SwitchBoxFragmentTest {

    @Test
    public void openedByItsRouterTagItsButtonsSendTheirModeToTheBox() {
        SceneApp app = SceneApp.start(7);
        Bundle args = new Bundle();
        args.putInt("deviceId", 7);
        app.activity.getLocalFragmentManager().showFragment("tag.switch.box.view", 0, false, args);
        assertTrue(app.shown() instanceof SwitchBoxFragment);
        app.click(R.id.adjust_colors_btn);
        app.click(R.id.adjust_white_light_btn);
        final StandInBridge.Lamp box = app.bridge.lamp(7);
        // Waits up to 10 s for both frames before checking their order.
        assertTrue(StandInBridge.await(() -> box.dataReceived.size() == 2, 10000));
        assertArrayEquals(new byte[]{8, 2, 0, 0, 0, 0, 0, 0}, box.dataReceived.get(0));
        assertArrayEquals(new byte[]{8, 1, 0, 0, 0, 0, 0, 0}, box.dataReceived.get(1));
    }
}
