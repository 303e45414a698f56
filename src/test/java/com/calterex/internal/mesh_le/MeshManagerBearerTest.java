package com.calterex.internal.mesh_le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The stack alone: the app's own Application would take the stack's client Handler first.
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class MeshManagerBearerTest {

    @Test
    public void scanConnectDisconnectBluetoothOffAndStop() {
        MeshTestSupport.Inbox inbox = new MeshTestSupport.Inbox();
        StandInBridge bridge = StandInBridge.start(1);
        MeshManager mesh = MeshTestSupport.start(inbox);
        // A bridge of another network is passed over.
        mesh.setFilter(java.util.UUID.randomUUID().toString());
        // advertise returns 1 here. With a filter for another network, no connect message may
        // arrive within 300 ms.
        assertEquals(1, bridge.advertise(-40));
        assertNull(inbox.poll(1, 300));
        // Once the filter is the bridge's own network UUID, the same advertisement leads to a
        // connection.
        mesh.setFilter(StandInBridge.networkUuid());
        bridge.advertise(-40);

        Bundle connected = inbox.await(1);
        assertEquals(StandInBridge.ADDRESS, connected.getString("DEVICEADDRESS"));
        // NUMCONNECTIONS is 1 after connecting and 0 after the loss.
        assertEquals(1, connected.getInt("NUMCONNECTIONS"));

        bridge.dropConnection();
        Bundle lost = inbox.await(2);
        assertEquals(StandInBridge.ADDRESS, lost.getString("DEVICEADDRESS"));
        assertEquals(0, lost.getInt("NUMCONNECTIONS"));

        // The bearer scans again by itself and takes the bridge back.
        bridge.advertise(-40);
        inbox.await(1);

        // With Bluetooth off, dropping the connection posts 2 and then 4.
        StandInBridge.setBluetooth(false);
        bridge.dropConnection();
        inbox.await(2);
        inbox.await(4);

        mesh.stop();
        inbox.await(3);

        // Started again with a limit of two scans and no bridge advertising: message 5.
        StandInBridge.setBluetooth(true);
        mesh.startAutoConnect(1, 1000, 0, 2);
        assertEquals(0, inbox.await(5).getInt("NUMCONNECTIONS"));
    }

    @Test
    public void scanRecordWithATruncatedLastFieldIsNotMesh() {
        // A bare manager with no handler is enough, because the return value of onScanRecord is
        // checked directly.
        MeshManager mesh = new MeshManager(RuntimeEnvironment.getApplication());
        // Flags, then a service data field that declares five bytes where one is left.
        byte[] record = {2, 0x01, 0x06, 5, 0x16};
        // The test requires false for this record.
        assertFalse(mesh.onScanRecord(StandInBridge.adapter().getRemoteDevice(StandInBridge.ADDRESS), record, -40));
    }
}
