/*
 * Drives each LightControl call against lamp 5 on Bluetooth and on the cloud, and each call is
 * answered by a 207 carrying the lamp's state. The calls run in a fixed order, so the final
 * getLightState shows the combined level, red and colour temperature. The cloud test also asks
 * about a missing device and expects 228.
 */
package com.calterex.csrmesh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh_le.StandInBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LightControlTest extends CommandTestBase {

    /** Runs every LightControl call on the current bearer; each posts 207 with the lamp's state. */
    private void lightCallsPost207() {
        // The asserts read 0x80FF4000 as level 0x80 = 128, then red 0xFF = 255, green 0x40 = 64
        // and blue 0.
        int requestId = LightControl.setLightRgb(5, 0x80FF4000, 0, true);
        Bundle rgb = inbox.await(207);
        assertEquals(requestId, rgb.getInt("MESHREQUESTID"));
        assertEquals(5, rgb.getInt("DEVICEID"));
        assertEquals(128, rgb.getInt("LEVEL"));
        assertEquals(255, rgb.getInt("RED"));
        assertEquals(64, rgb.getInt("GREEN"));
        assertEquals(0, rgb.getInt("BLUE"));

        LightControl.setLightLevel(5, 200, true);
        assertEquals(200, inbox.await(207).getInt("LEVEL"));
        LightControl.setColorTemperature(5, 3000, 0);
        assertEquals(3000, inbox.await(207).getInt("COLORTEMP"));
        LightControl.setPowerLevel(5, PowerMode.ON, 100, 0, 0, 0, true);
        // setPowerLevel's level of 100 replaces the 200 set before.
        assertEquals(100, inbox.await(207).getInt("LEVEL"));
        LightControl.getLightState(5);
        // The state keeps red from setLightRgb and the temperature from setColorTemperature, while
        // the level is the latest 100.
        Bundle state = inbox.await(207);
        assertEquals(100, state.getInt("LEVEL"));
        assertEquals(255, state.getInt("RED"));
        assertEquals(3000, state.getInt("COLORTEMP"));
    }

    @Test
    public void a_bluetoothCallsPost207() {
        StandInBridge bridge = bluetooth(5);
        lightCallsPost207();
        assertEquals(100, bridge.lamp(5).level);
    }

    @Test
    public void b_cloudCallsPost207AndAFailurePosts228() throws Exception {
        CloudGatewayStandIn gateway = cloud(5);
        lightCallsPost207();
        assertEquals(100, gateway.getDevice(5).getLevel());

        int requestId = LightControl.getLightState(9);
        Bundle failed = inbox.await(228);
        assertEquals(207, failed.getInt("EXPECTEDMESSAGE"));
        assertEquals(requestId, failed.getInt("MESHREQUESTID"));
        // The failure Bundle carries no DEVICEID.
        assertFalse(failed.containsKey("DEVICEID"));
    }

    @Test
    public void c_cloudCallsUnderAnArabicLocale() throws Exception {
        arabicLocale();
        // The locale is set before cloud() starts the gateway.
        cloud(5);
        lightCallsPost207();
        assertAsciiDeviceIds();
    }
}
