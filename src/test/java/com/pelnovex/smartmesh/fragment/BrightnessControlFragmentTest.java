/*
 * Checks the panel light screen: slider drags, the cold, warm and mixed buttons, and the power
 * switch each change what the lamp holds. As the asserted pairs show, red carries the cold channel
 * and blue the warm one.
 */
package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ControlScreens.await;
import static com.pelnovex.smartmesh.fragment.ControlScreens.click;
import static com.pelnovex.smartmesh.fragment.ControlScreens.tick;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.view.CircularSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class BrightnessControlFragmentTest {

    @Test
    public void panelLightTakesColdWarmBothTheSliderAndPower() {
        ControlScreens app = ControlScreens.open(0x8001, 0x4063, null);
        final StandInBridge.Lamp lamp = app.lamp;
        assertTrue(app.screen() instanceof BrightnessControlFragment);
        View root = app.screen().getView();

        // A drag before any colour button takes the cold-warm mix, not black.
        ((CircularSlider) root.findViewById(R.id.light_slider)).updateAngle(360, true);
        // Drags are sent by the screen's periodic send loop rather than at once, so tick() runs
        // that loop before the wait.
        tick();
        // At a full-circle angle, the mix splits 255 into 127 and 128.
        assertTrue(await(() -> lamp.red == 127 && lamp.blue == 128));
        click(root, R.id.cold_btn);
        assertTrue(await(() -> lamp.red == 255 && lamp.blue == 0));
        ((CircularSlider) root.findViewById(R.id.light_slider)).updateAngle(180, true);
        tick();
        // The 180° drag halves the level while cold stays the only channel, so 255 becomes 127.
        assertTrue(await(() -> lamp.red == 127 && lamp.blue == 0));
        click(root, R.id.warm_btn);
        // Warm keeps the halved level and moves it to the other channel.
        assertTrue(await(() -> lamp.red == 0 && lamp.blue == 127));
        click(root, R.id.cold_warm_btn);
        // The mix keeps the half level, so 127 splits into 63 and 64.
        assertTrue(await(() -> lamp.red == 63 && lamp.blue == 64));

        click(root, R.id.light_swtich);
        assertTrue(await(() -> lamp.power == 0));
        click(root, R.id.light_swtich);
        assertTrue(await(() -> lamp.power == 1));
    }
}
