/*
 * Checks the radar-box screen for 0x8003 the way the light screen is checked. It then opens the
 * same screen from a scene editor with scene arguments. A level set there must still be in the
 * scene frame sent to the lamp after a visit to the radar settings.
 */
package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ControlScreens.await;
import static com.pelnovex.smartmesh.fragment.ControlScreens.click;
import static com.pelnovex.smartmesh.fragment.ControlScreens.tick;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import com.pelnovex.smartmesh.view.CircularSlider;
import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class RadarBoxControlFragmentTest {

    @Test
    public void radarBoxTakesBrightnessFromTheSliderAndPower() {
        ControlScreens app = ControlScreens.open(0x8003, 0x2065, null);
        final StandInBridge.Lamp lamp = app.lamp;
        assertTrue(app.screen() instanceof RadarBoxControlFragment);
        View root = app.screen().getView();

        ((CircularSlider) root.findViewById(R.id.light_slider)).updateAngle(90, true);
        tick();
        // At angle 90 blue is expected at 63, which is 255 * 90 / 360 = 63.75 rounded down, and
        // 180 gives 127 the same way.
        assertTrue(await(() -> lamp.blue == 63));
        click(root, R.id.light_swtich);
        assertTrue(await(() -> lamp.power == 0));
        click(root, R.id.light_swtich);
        assertTrue(await(() -> lamp.blue == 255));

        // From the scene editor, a level set before a visit to the radar settings is what the scene saves.
        click(root, R.id.back);
        // The arguments name scene 77 and device 0x8003 with pickUpColor set. rollBackType is
        // passed as it stands.
        Bundle args = new Bundle();
        args.putInt("sceneId", 77);
        args.putInt("deviceId", 0x8003);
        args.putBoolean("pickUpColor", true);
        args.putInt("rollBackType", 52555);
        // The radar screen is opened straight under its tag with these arguments, replacing the
        // plain control screen shown before.
        app.activity.getLocalFragmentManager().showFragment("tag.radar.controlling.box.view", 0, false, args);
        ControlScreens.idle();
        root = app.screen().getView();
        ((CircularSlider) root.findViewById(R.id.light_slider)).updateAngle(180, true);
        tick();
        assertTrue(await(() -> lamp.blue == 127));
        // radar_btn goes to the radar settings, back returns from them, and text_btn saves, so the
        // 127 set before the visit must survive both moves.
        click(root, R.id.radar_btn);
        click(app.screen().getView(), R.id.back);
        click(app.screen().getView(), R.id.text_btn);
        // It waits for any frame whose first byte is 0x0b, then requires one whose byte 6 holds
        // 127.
        assertTrue(await(() -> lamp.dataReceived.stream().anyMatch(d -> d[0] == 0x0b)));
        assertTrue(lamp.dataReceived.stream().anyMatch(d -> d[0] == 0x0b && d[6] == 127));
    }
}
