/*
 * Sends data to lamp 5 over Bluetooth and over the cloud bearer. An acked send must post 212
 * echoing the request id, the device and the bytes, and the bytes must reach the device unchanged.
 * A third test repeats the cloud run under an Arabic locale and checks the device ids in the
 * requests.
 */
package com.calterex.csrmesh2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class DataCommandsTest extends CommandTestBase {

    private static final byte[] DATA = {0x0b, 1, 0, 7, 19, 0, 0, 0, 1, 2, 3, (byte) 0xFF};

    @Test
    public void a_bluetoothAckedDataPosts212() {
        final StandInBridge.Lamp lamp = bluetooth(5).lamp(5);
        // Acked send: the 212 Bundle echoes the request id and the exact bytes.
        int requestId = DataCommands.sendData(5, DATA, true);
        Bundle sent = inbox.await(212);
        assertEquals(requestId, sent.getInt("MESHREQUESTID"));
        assertEquals(5, sent.getInt("DEVICEID"));
        assertArrayEquals(DATA, sent.getByteArray("DATA"));
        assertArrayEquals(DATA, lamp.dataReceived.get(0));

        byte[] block = {8, 50, 0, 0, 0, 0, 0, 0};
        // The unacked send is checked only by waiting for the lamp's second received frame.
        DataCommands.sendData(5, block, false);
        assertTrue(StandInBridge.await(() -> lamp.dataReceived.size() == 2, 10000));
        assertArrayEquals(block, lamp.dataReceived.get(1));
    }

    @Test
    public void b_cloudAckedDataPosts212() throws Exception {
        CloudGatewayStandIn gateway = cloud(5);
        int requestId = DataCommands.sendData(5, DATA, true);
        Bundle sent = inbox.await(212);
        assertEquals(requestId, sent.getInt("MESHREQUESTID"));
        assertEquals(5, sent.getInt("DEVICEID"));
        assertArrayEquals(DATA, sent.getByteArray("DATA"));
        assertArrayEquals(DATA, gateway.getDevice(5).getReceivedData().get(0));
    }

    @Test
    public void c_cloudAckedDataUnderAnArabicLocale() throws Exception {
        arabicLocale();
        // Reuses the cloud test body, which starts its own gateway.
        b_cloudAckedDataPosts212();
        assertAsciiDeviceIds();
    }
}
