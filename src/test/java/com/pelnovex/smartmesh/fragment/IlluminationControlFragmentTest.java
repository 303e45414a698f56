/*
 * Checks the illumination-sensor screen for 0x8008. It must show the present and desired lux read
 * from the sensor box and keep refreshing the present value. An out-of-range desired value must be
 * refused with a dialog, and an accepted one must be written to the sensor.
 */
package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ControlScreens.await;
import static com.pelnovex.smartmesh.fragment.ControlScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
public class IlluminationControlFragmentTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void illuminationSensorShowsItsValuesAndSavesTheDesiredOne() {
        ControlScreens app = ControlScreens.open(0x8008, 0x8070, StandInBoxes.Kind.ILLUMINATION);
        final StandInBoxes sensor = app.box;
        assertTrue(app.screen() instanceof IlluminationControlFragment);
        final View root = app.screen().getView();

        assertTrue(await(() -> root.findViewById(R.id.sync_illumination_sensor_layout).getVisibility() == View.GONE));
        assertEquals("420", text(root, R.id.illumination_intensity_present_et));
        assertEquals("300", text(root, R.id.illumination_intensity_desired_et));
        // The screen polls the present value.
        sensor.presentLux = 515;
        // presentLux changed on the box with no user action must reach the screen, which only a
        // repeated read can do.
        assertTrue(await(() -> "515".equals(text(root, R.id.illumination_intensity_present_et))));

        ((TextView) root.findViewById(R.id.illumination_intensity_desired_et)).setText("12000");
        click(root, R.id.text_btn);
        // The refusal is checked right after the click, with no await, so the dialog must already
        // be up by then.
        assertEquals(app.activity.getString(R.string.illumination_value_invalid_text), ControlScreens.dialogText());
        ((TextView) root.findViewById(R.id.illumination_intensity_desired_et)).setText("350");
        click(root, R.id.text_btn);
        assertTrue(await(() -> app.activity.getString(R.string.configure_success).equals(ControlScreens.dialogText())));
        // The success dialog and the box's desiredLux are each awaited, since the write completes
        // after the click.
        assertTrue(await(() -> sensor.desiredLux == 350));
    }
}
