/*
 * Checks both directions through a bridge connected to lamp 5. Power and RGB commands change the
 * lamp's state, and an acknowledged data block reaches the lamp and is reported as DATA_SENT. A
 * block sent by the lamp comes back as DATA_RECEIVE_STREAM carrying the lamp's id.
 */
package com.pelnovex.smartmesh.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;

import com.calterex.csrmesh2.DataCommands;
import com.calterex.csrmesh2.LightControl;
import com.calterex.csrmesh2.PowerControl;
import com.calterex.csrmesh2.PowerMode;
import com.calterex.internal.mesh_le.StandInBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerCommandTest {

    @Test
    public void screenCommandsReachTheLampAndItsRepliesAreBroadcast() {
        StandInBridge bridge = Broadcasts.connect(5);
        final StandInBridge.Lamp lamp = bridge.lamp(5);
        // Registered before anything is sent, so no broadcast is missed.
        Broadcasts broadcasts = new Broadcasts("DATA_SENT", "DATA_RECEIVE_STREAM");

        // As BulbControlFragment sends them over Bluetooth: no ack.
        PowerControl.setPowerState(5, PowerMode.ON, false);
        LightControl.setLightRgb(5, Color.rgb(10, 20, 30), 0x8400, false);
        // Waits up to 10 s for the last values of both commands before checking the rest.
        assertTrue(StandInBridge.await(() -> lamp.power == 1 && lamp.blue == 30, 10000));
        assertEquals(255, lamp.level);
        assertEquals(10, lamp.red);
        assertEquals(20, lamp.green);

        // As SceneSelectFragment sends a scene: acknowledged.
        byte[] scene = {0x0b, 1, 0, 7, 19, 0, 0, 0};
        DataCommands.sendData(5, scene, true);
        Bundle sent = broadcasts.await("DATA_SENT");
        assertEquals(5, sent.getInt("DEVICEID"));
        assertArrayEquals(scene, sent.getByteArray("DATA"));
        assertArrayEquals(scene, lamp.dataReceived.get(0));

        byte[] report = {(byte) 0xFF, (byte) 0xFE, 1, 0, 0, 3, 0, 0};
        lamp.sendBlock(0x8000, report);
        Bundle received = broadcasts.await("DATA_RECEIVE_STREAM");
        // The broadcast names lamp 5 as the source, whatever address the block was sent to.
        assertEquals(5, received.getInt("DEVICEID"));
        assertArrayEquals(report, received.getByteArray("DATA"));
    }
}
