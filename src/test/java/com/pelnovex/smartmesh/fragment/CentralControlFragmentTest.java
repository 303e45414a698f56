/*
 * Opens a central box whose StandInBoxes answers the reads and writes. It then checks the status
 * the screen shows, a save of both the main and AVX outputs, the Fahrenheit display round trip,
 * and the failure path when the box stays silent. The box fields are read after each save to see
 * exactly what the screen wrote.
 */
package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ControlScreens.await;
import static com.pelnovex.smartmesh.fragment.ControlScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calterex.csrmesh2.MeshService;
import com.calterex.internal.mesh_le.StandInBoxes;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.view.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class CentralControlFragmentTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void centralBoxShowsItsStatusAndSavesMainAndAvxOutputs() {
        ControlScreens app = ControlScreens.open(0x8009, 0x7068, StandInBoxes.Kind.CENTRAL);
        final StandInBoxes box = app.box;
        assertTrue(app.screen() instanceof CentralControlFragment);
        final View root = app.screen().getView();

        // Limits, clock and sensors, then both outputs are read; the box's clock is set to the phone's.
        assertTrue(await(() -> root.findViewById(R.id.sync_gll_layout).getVisibility() == View.GONE));
        String celsius = app.activity.getString(R.string.gll_temperature_unit_centIgrade);
        assertEquals("Temperature : 25" + celsius, text(root, R.id.gll_temperature_tv));
        assertEquals("Humidity : 60%th", text(root, R.id.gll_humidity_tv));
        Calendar now = Calendar.getInstance();
        // Phone time as seconds since midnight; for example, 08:30:15 is 8 × 3600 + 30 × 60 + 15 =
        // 30615. The box clock must land within 10 s of it.
        final int phone = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        assertTrue(await(() -> Math.abs(box.clock - phone) < 10));
        assertTrue(text(root, R.id.gll_time_tv).startsWith("Time : "));
        assertEquals("70", text(root, R.id.output_power_percent_et));
        assertEquals("08:30", text(root, R.id.timing_setting_on));
        Switch power = (Switch) root.findViewById(R.id.power_switch);
        assertTrue(power.isChecked());

        // Main: 80 %, off, on-timer enabled, relays 60 / 120. AVX: 90 %, on.
        ((EditText) root.findViewById(R.id.output_power_percent_et)).setText("80");
        // The watt field follows the typed percent, so 80 shows as 960.
        assertEquals("960", text(root, R.id.output_power_w_et));
        power.setChecked(false);
        ((CheckBox) root.findViewById(R.id.on_timer_enable_checkbox)).setChecked(true);
        ((EditText) root.findViewById(R.id.relay_control_r1_off)).setText("60");
        ((EditText) root.findViewById(R.id.relay_control_r2_off)).setText("120");
        // Switching to AVX keeps the main edits for the save and shows the AVX output's own 60 %.
        click(root, R.id.avx_btn);
        assertEquals("60", text(root, R.id.output_power_percent_et));
        ((EditText) root.findViewById(R.id.output_power_percent_et)).setText("90");
        power.setChecked(true);
        click(root, R.id.text_btn);

        final String success = app.activity.getString(R.string.configure_success);
        assertTrue(await(() -> success.equals(ControlScreens.dialogText())));
        assertEquals(80, box.percent[0]);
        assertFalse(box.power[0]);
        // Enabling the on-timer sets the 0x80 bit on the hour taken from the 08:30 on-time: 8 |
        // 0x80 = 136.
        assertEquals(8 | 0x80, box.onHour[0]);
        // Fields that were not edited keep the values the box reported, and so does the AVX
        // relay's 55 below.
        assertEquals(20, box.offHour[0]);
        assertEquals(60, box.relayR1[0]);
        assertEquals(120, box.relayR2[0]);
        assertEquals(90, box.percent[1]);
        assertTrue(box.power[1]);
        assertEquals(55, box.relayR1[1]);

        // In Fahrenheit, 37 degrees C shows as 98; saved unchanged it stays 37.
        box.unit = 1;
        box.relayR1[0] = 37;
        click(root, R.id.main_btn);
        click(root, R.id.gll_refresh_btn);
        // 37 × 9 / 5 + 32 = 98.6, which is shown truncated as 98.
        assertTrue(await(() -> "98".equals(text(root, R.id.relay_control_r1_off))));
        // Dismisses the latest dialog so that dialogText reads the result of the save that
        // follows.
        ShadowDialog.getLatestDialog().dismiss();
        click(root, R.id.text_btn);
        assertTrue(await(() -> success.equals(ControlScreens.dialogText())));
        assertEquals(37, box.relayR1[0]);

        // A save the box never answers fails on the fourth timeout the mesh stack reports, and
        // the sync overlay goes.
        app.lamp.silent = true;
        click(root, R.id.text_btn);
        for (int i = 0; i < 4; i++) {
            // Each message 201 goes to the mesh service's app handler and is handled by idle()
            // before the next one is sent. The failure dialog appears only after the fourth.
            MeshService.getInstance().getAppHandler().obtainMessage(201).sendToTarget();
            ControlScreens.idle();
        }
        assertEquals(app.activity.getString(R.string.configure_fail), ControlScreens.dialogText());
        assertEquals(View.GONE, root.findViewById(R.id.sync_gll_layout).getVisibility());
    }
}
