/*
 * Drives the flow-light screen through ControlScreens and checks what reaches the lamp. The six
 * preset buttons and the stop button must each send one 8-byte frame, and the switch button must
 * turn power off and then on again.
 */
package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ControlScreens.await;
import static com.pelnovex.smartmesh.fragment.ControlScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class FlowFragmentTest {

    @Test
    public void flowLightRunsTheSixPresetsStopAndSwitch() {
        ControlScreens app = ControlScreens.open(0x8005, 0x5066, null);
        final StandInBridge.Lamp lamp = app.lamp;
        assertTrue(app.screen() instanceof FlowFragment);
        View root = app.screen().getView();

        int[] buttons = {R.id.flow_btn1, R.id.flow_btn2, R.id.flow_btn3, R.id.flow_btn4, R.id.flow_btn5,
                R.id.flow_btn6, R.id.flow_btn_stop};
        // Clicks go in array order, so frame op below belongs to the button at position op:
        // flow_btn1 must produce second byte 0 and flow_btn_stop second byte 6.
        for (int id : buttons) {
            click(root, id);
        }
        // All seven frames must have arrived before any is read by index, so the loop never reads
        // past the list.
        assertTrue(await(() -> lamp.dataReceived.size() == 7));
        for (int op = 0; op < 7; op++) {
            byte[] frame = lamp.dataReceived.get(op);
            // Every frame has the same length and the same first byte, 0x0E. Only the second byte
            // changes, and it follows the click order.
            assertEquals(8, frame.length);
            assertEquals(0x0E, frame[0]);
            assertEquals(op, frame[1]);
        }
        // The same button toggles, so two clicks in a row must bring power to 0 and then back to
        // 1.
        click(root, R.id.flow_btn_switch);
        assertTrue(await(() -> lamp.power == 0));
        click(root, R.id.flow_btn_switch);
        assertTrue(await(() -> lamp.power == 1));
    }
}
