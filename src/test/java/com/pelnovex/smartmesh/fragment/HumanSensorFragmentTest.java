/*
 * Opens the human-sensor settings screen for 0x8007 and checks that it first shows the values read
 * from the sensor box. It then checks that edited spinners and seek bars are written back when
 * saved. Finally the fragment is detached and reattached with immediate commits, and the rebuilt
 * view must show the saved values before the fragment is removed.
 */
package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ControlScreens.await;
import static com.pelnovex.smartmesh.fragment.ControlScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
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
public class HumanSensorFragmentTest {

    @Test
    public void humanSensorShowsItsSettingsAndSavesTheEditedOnes() {
        ControlScreens app = ControlScreens.open(0x8007, 0x8069, StandInBoxes.Kind.HUMAN_SENSOR);
        final StandInBoxes sensor = app.box;
        assertTrue(app.screen() instanceof HumanSensorFragment);
        final View root = app.screen().getView();
        Spinner brightness = (Spinner) root.findViewById(R.id.human_sensor_brightness_sensitive_spinner);
        Spinner body = (Spinner) root.findViewById(R.id.human_sensor_human_body_sensitive_spinner);
        SeekBar on = (SeekBar) root.findViewById(R.id.human_body_bright_on_seekBar);
        SeekBar off = (SeekBar) root.findViewById(R.id.human_body_bright_off_seekBar);
        SeekBar duration = (SeekBar) root.findViewById(R.id.human_sensor_duration_seekBar);

        // The sync layout going GONE marks that the settings have been read, so the values below
        // are checked only after that.
        assertTrue(await(() -> root.findViewById(R.id.sync_human_sensor_layout).getVisibility() == View.GONE));
        assertEquals(1, brightness.getSelectedItemPosition());
        assertEquals(2, body.getSelectedItemPosition());
        assertEquals(90, on.getProgress());
        // Off brightness and duration are checked through their labels, so the label formats are
        // covered too.
        assertEquals("20%", ((TextView) root.findViewById(R.id.human_sensor_off_brightness_tv)).getText().toString());
        assertEquals("5 " + app.activity.getString(R.string.minutes_text), ((TextView) root.findViewById(R.id.human_sensor_body_duration_tv)).getText().toString());

        brightness.setSelection(0);
        body.setSelection(1);
        // Spinner selections are delivered through the main looper, so they are idled through
        // before the seek bars move.
        ControlScreens.idle();
        on.setProgress(70);
        off.setProgress(5);
        // Progress 10 reaches the sensor as durationSeconds 20, while brightness progresses 70 and
        // 5 arrive unchanged.
        duration.setProgress(10);
        click(root, R.id.text_btn);
        final String success = app.activity.getString(R.string.configure_success);
        // The success dialog is awaited first, then the sensor's fields are checked.
        assertTrue(await(() -> success.equals(ControlScreens.dialogText())));
        assertTrue(await(() -> sensor.onBrightness == 70));
        assertEquals(20, sensor.durationSeconds);
        assertEquals(0, sensor.brightSensitivity);
        assertEquals(1, sensor.bodySensitivity);
        assertEquals(5, sensor.offBrightness);

        // A view built again without a new onCreate still takes the sensor's reply, and closing is clean.
        FragmentManager fm = app.activity.getSupportFragmentManager();
        Fragment screen = app.screen();
        // commitNow runs each transaction at once, so the view is torn down and rebuilt before
        // getView is read.
        fm.beginTransaction().detach(screen).commitNow();
        fm.beginTransaction().attach(screen).commitNow();
        final View again = screen.getView();
        assertTrue(await(() -> again.findViewById(R.id.sync_human_sensor_layout).getVisibility() == View.GONE));
        // The rebuilt view shows 70, the value saved above, not the 90 read at first.
        assertEquals(70, ((SeekBar) again.findViewById(R.id.human_body_bright_on_seekBar)).getProgress());
        // Removing the fragment last checks that teardown after the reattach completes without
        // error.
        fm.beginTransaction().remove(screen).commitNow();
    }
}
