/*
 * Drives the GLH box brightness screen of a device opened through ControlScreens and checks the
 * colour levels the lamp receives. The percent buttons and a typed value each set all three
 * channels alike. An out-of-range value raises a dialog and sends nothing. When the screen is
 * reopened from the scene editor, an empty value blocks the scene save.
 */
package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ControlScreens.await;
import static com.pelnovex.smartmesh.fragment.ControlScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class BoxBrightnessFragmentTest {

    @Test
    public void glhBoxTakesThePercentButtonsAndATypedValueAndRefusesOneOutOfRangeOrEmpty() {
        ControlScreens app = ControlScreens.open(0x8004, 0x6067, null);
        final StandInBridge.Lamp lamp = app.lamp;
        assertTrue(app.screen() instanceof BoxBrightnessFragment);
        View root = app.screen().getView();
        EditText power = (EditText) root.findViewById(R.id.glh_power_et);

        click(root, R.id.glh_box_50_percent_btn);
        // Half of 255 is 127.5, which is kept as 127 on each channel.
        assertTrue(await(() -> lamp.red == 127 && lamp.green == 127 && lamp.blue == 127));
        click(root, R.id.glh_box_100_percent_btn);
        assertTrue(await(() -> lamp.red == 255 && lamp.blue == 255));
        power.setText("75");
        click(root, R.id.glh_enter_btn);
        // 75 % of 255 is 191.25, which is sent as 191.
        assertTrue(await(() -> lamp.red == 191 && lamp.green == 191 && lamp.blue == 191));

        power.setText("200");
        click(root, R.id.glh_enter_btn);
        assertEquals("Please enter a valid value.", ControlScreens.dialogText());
        // Waits 1 s for any change and expects none: the refused 200 leaves the lamp at the 75 %
        // level.
        assertFalse(StandInBridge.await(() -> lamp.red != 191 || lamp.blue != 191, 1000));

        // From the scene editor, an empty typed value picks no brightness, so the save is refused:
        // the screen stays and neither a frame nor the scene is stored.
        click(root, R.id.back);
        Bundle args = new Bundle();
        args.putInt("deviceId", 0x8004);
        args.putBoolean("pickUpColor", true);
        args.putInt("sceneId", 77);
        // Opens the screen with arguments as the scene editor passes them, for device 0x8004 and
        // scene 77. The idle() that follows makes sure the screen is shown before its view is
        // fetched.
        app.activity.getLocalFragmentManager().showFragment("tag.glh.box.view", 0, false, args);
        ControlScreens.idle();
        root = app.screen().getView();
        click(root, R.id.glh_enter_btn);
        click(root, R.id.text_btn);
        assertTrue(app.screen() instanceof BoxBrightnessFragment);
        assertFalse(StandInBridge.await(() -> !lamp.dataReceived.isEmpty(), 1000));
        assertNull(DatabaseManager.getInstance(app.activity).getSceneById(77));
    }
}
