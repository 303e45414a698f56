package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ControlScreens.await;
import static com.pelnovex.smartmesh.fragment.ControlScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class BoxBrightnessFragmentTest {

    @Test
    public void glhBoxTakesThePercentButtonsAndATypedValueAndRefusesOneOutOfRange() {
        ControlScreens app = ControlScreens.open(0x8004, 0x6067, null);
        final StandInBridge.Lamp lamp = app.lamp;
        assertTrue(app.screen() instanceof BoxBrightnessFragment);
        View root = app.screen().getView();
        EditText power = (EditText) root.findViewById(R.id.glh_power_et);

        click(root, R.id.glh_box_50_percent_btn);
        assertTrue(await(() -> lamp.red == 127 && lamp.green == 127 && lamp.blue == 127));
        click(root, R.id.glh_box_100_percent_btn);
        assertTrue(await(() -> lamp.red == 255 && lamp.blue == 255));
        power.setText("75");
        click(root, R.id.glh_enter_btn);
        assertTrue(await(() -> lamp.red == 191 && lamp.green == 191 && lamp.blue == 191));

        power.setText("200");
        click(root, R.id.glh_enter_btn);
        assertEquals("Please enter a valid value.", ControlScreens.dialogText());
        assertFalse(StandInBridge.await(() -> lamp.red != 191 || lamp.blue != 191, 1000));
    }
}
