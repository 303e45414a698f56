/*
 * Drives the radar settings screen of a control box through ControlScreens. It checks that the
 * values the box holds show on the slider labels and on the sensor and output buttons, and that a
 * frame failing its checksum leaves them unchanged. It then checks that every edit is written back
 * to the box once the text button leaves the screen.
 */
package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ControlScreens.await;
import static com.pelnovex.smartmesh.fragment.ControlScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.content.Intent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calterex.internal.mesh_le.StandInBoxes;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class RadarSettingFragmentTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void radarSettingsShowWhatTheDeviceHoldsAndSendTheEditedOnes() {
        // Opens the app with a box of the RADAR kind; app.box is the object whose fields receive
        // the edited settings.
        ControlScreens app = ControlScreens.open(0x8006, 0x2065, StandInBoxes.Kind.RADAR);
        final StandInBoxes radar = app.box;
        click(app.screen().getView(), R.id.radar_btn);
        assertTrue(app.screen() instanceof RadarSettingFragment);
        final View root = app.screen().getView();

        // Threshold 200, on 80 %, off 10 %, 300 s, sensor A0 simulation, A1 level, output 0-10 V.
        assertTrue(await(() -> root.findViewById(R.id.sync_radar_layout).getVisibility() == View.GONE));
        // Sensitivity is shown as a percentage of a stored threshold: 200 reads 50 %, and a slider
        // set to 60 arrives as a threshold of 180, so these two points run against each other.
        assertEquals(" 50%", text(root, R.id.sensitivity_text));
        assertEquals(" 80%", text(root, R.id.on_text));
        assertEquals(" 10%", text(root, R.id.off_text));
        // The stored 300 seconds is shown in minutes, 300 / 60 = 5.
        assertEquals(" 5 " + app.activity.getString(R.string.minutes_text), text(root, R.id.duration_text));
        int selected = app.activity.getResources().getColor(R.color.default_text_color2);
        assertEquals(selected, ((Button) root.findViewById(R.id.radar_sensor_type_simulation_a0_btn)).getCurrentTextColor());
        assertEquals(selected, ((Button) root.findViewById(R.id.radar_sensor_type_level_a1_btn)).getCurrentTextColor());
        assertEquals(selected, ((Button) root.findViewById(R.id.radar_0_10v_btn)).getCurrentTextColor());

        // A frame whose checksum does not match changes nothing.
        app.activity.sendBroadcast(new Intent("DATA_RECEIVE_STREAM").setPackage(app.activity.getPackageName())
                .putExtra("DATA", new byte[]{0x13, 0, 0, 0, 0, 0, 0, 1}));
        // Lets the main looper deliver the broadcast before the check that the on value still
        // reads 80 %.
        ControlScreens.idle();
        assertEquals(" 80%", text(root, R.id.on_text));

        ((SeekBar) root.findViewById(R.id.sensitivity_seekBar)).setProgress(60);
        ((SeekBar) root.findViewById(R.id.on_seekBar)).setProgress(55);
        ((SeekBar) root.findViewById(R.id.off_seekBar)).setProgress(5);
        ((SeekBar) root.findViewById(R.id.duration_seekBar)).setProgress(9);
        // Each choice flips to its pair: A0 from simulation to level, A1 from level to simulation,
        // and the output from 0-10 V to PWM.
        click(root, R.id.radar_sensor_type_level_a0_btn);
        click(root, R.id.radar_sensor_type_simulation_a1_btn);
        click(root, R.id.radar_pwm_btn);
        click(root, R.id.text_btn);
        assertTrue(app.screen() instanceof RadarBoxControlFragment);
        assertEquals(0, ControlScreens.queued(RadarSettingFragment.class));
        // The box gets its values asynchronously, so the test waits for the new A1 type and then
        // reads the other fields set by the same send.
        assertTrue(await(() -> radar.sensorTypeB == 1));
        assertEquals(55, radar.onPercent);
        assertEquals(180, radar.threshold);
        assertEquals(5, radar.offPercent);
        // A duration slider at 9 arrives as 20 seconds, so slider steps are not seconds one to
        // one.
        assertEquals(20, radar.durationSeconds);
        assertEquals(0, radar.sensorTypeA);
        assertEquals(0, radar.outputType);
    }
}
