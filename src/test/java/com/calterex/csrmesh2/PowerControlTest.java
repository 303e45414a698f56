/*
 * Sets, toggles and reads the power state of lamp 5 on each bearer, and each call posts 208 with
 * POWERSTATE. After the set to on, a toggle turns the lamp off and a get confirms 0. The third
 * test repeats the cloud run under an Arabic locale.
 */
package com.calterex.csrmesh2;

import static org.junit.Assert.assertEquals;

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
public class PowerControlTest extends CommandTestBase {

    @Test
    public void a_bluetoothSetToggleAndGetPost208() {
        StandInBridge bridge = bluetooth(5);
        int requestId = PowerControl.setPowerState(5, PowerMode.ON, true);
        Bundle set = inbox.await(208);
        assertEquals(requestId, set.getInt("MESHREQUESTID"));
        assertEquals(5, set.getInt("DEVICEID"));
        // Bluetooth posts POWERSTATE as an int, 1 for ON.
        assertEquals(1, set.getInt("POWERSTATE"));
        assertEquals(1, bridge.lamp(5).power);

        PowerControl.togglePowerState(5, true);
        assertEquals(0, inbox.await(208).getInt("POWERSTATE"));
        PowerControl.getPowerState(5);
        assertEquals(0, inbox.await(208).getInt("POWERSTATE"));
    }

    @Test
    public void b_cloudSetToggleAndGetPost208() throws Exception {
        CloudGatewayStandIn gateway = cloud(5);
        int requestId = PowerControl.setPowerState(5, PowerMode.ON_FROM_STANDBY, true);
        Bundle set = inbox.await(208);
        assertEquals(requestId, set.getInt("MESHREQUESTID"));
        assertEquals(5, set.getInt("DEVICEID"));
        // The cloud posts it as a byte: ON_FROM_STANDBY gives 3, and the gateway records the
        // mode's name.
        assertEquals(3, set.getByte("POWERSTATE"));
        assertEquals("OnFromStandby", gateway.getDevice(5).getPower());

        PowerControl.togglePowerState(5, true);
        // A toggle from ON_FROM_STANDBY also lands on 0.
        assertEquals(0, inbox.await(208).getByte("POWERSTATE"));
        PowerControl.getPowerState(5);
        assertEquals(0, inbox.await(208).getByte("POWERSTATE"));
    }

    @Test
    public void c_cloudSetToggleAndGetUnderAnArabicLocale() throws Exception {
        arabicLocale();
        b_cloudSetToggleAndGetPost208();
        assertAsciiDeviceIds();
    }
}
