/*
 * Runs the connection manager's failure paths in name order, since the mesh stack's link state
 * carries from one test to the next. First, a request to a silent lamp times out, and Bluetooth
 * going off while connected asks for it and drops the channel. Next, connecting with Bluetooth
 * already off only asks for it. Last, connection-count messages posted straight to the mesh
 * service's handler switch the ready state.
 */
package com.pelnovex.smartmesh.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.calterex.csrmesh2.GroupCommands;
import com.calterex.csrmesh2.MeshService;
import com.calterex.internal.mesh_le.StandInBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The Bluetooth test runs first: the mesh stack keeps its bridge link in statics. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionManagerTimeoutTest {

    @Test
    public void a_unansweredRequestTimesOutAndBluetoothOffAsksForIt() {
        StandInBridge bridge = Broadcasts.connect(5);
        Broadcasts broadcasts = new Broadcasts("TIMEOUT", "BT_REQUEST", "CHANNEL_NOT_READY");
        // The lamp stops answering, so the group request can only time out.
        bridge.lamp(5).silent = true;

        int requestId = GroupCommands.setModelGroupid(5, 2, 1, 0, 0x8001);
        // The stack's retries run on the clock: let it run.
        assertTrue(StandInBridge.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !broadcasts.received.isEmpty();
        }, 15000));
        Bundle timeout = broadcasts.await("TIMEOUT");
        assertEquals(204, timeout.getInt("EXPECTEDMESSAGE"));
        assertEquals(5, timeout.getInt("DEVICEID"));
        // The timeout carries the id that setModelGroupid returned, tying it to that request.
        assertEquals(requestId, timeout.getInt("MESHREQUESTID"));

        // Bluetooth goes off and the link drops together before BT_REQUEST and CHANNEL_NOT_READY
        // are awaited.
        StandInBridge.setBluetooth(false);
        bridge.dropConnection();
        broadcasts.await("BT_REQUEST");
        broadcasts.await("CHANNEL_NOT_READY");
        assertFalse(ConnectionManager.getInstance().isConnected());
    }

    @Test
    public void b_connectWithBluetoothOffOnlyAsksForIt() {
        StandInBridge.setBluetooth(false);
        Broadcasts broadcasts = new Broadcasts("BT_REQUEST");
        ConnectionManager.getInstance().setBluetoothAndConnect();
        broadcasts.await("BT_REQUEST");
        // The connection type and the service bearer both stay Bluetooth after the failed attempt.
        assertEquals(ConnectionManager.ConnectionType.BLUETOOTH, ConnectionManager.getInstance().getConnectionType());
        assertEquals(MeshService.Bearer.BLUETOOTH, MeshService.getInstance().getBearer());
    }

    @Test
    public void c_bridgeLostWithAnotherLeftStaysReady() {
        Broadcasts broadcasts = new Broadcasts("CHANNEL_READY", "CHANNEL_NOT_READY");
        // Two connections, then one, keep the channel ready; only zero turns it not ready.
        post(1, 2);
        post(2, 1);
        broadcasts.await("CHANNEL_READY");
        assertTrue(ConnectionManager.getInstance().isConnected());
        post(2, 0);
        broadcasts.await("CHANNEL_NOT_READY");
        assertFalse(ConnectionManager.getInstance().isConnected());
        // await consumed each match, so an empty list means exactly one READY and one NOT_READY
        // arrived.
        assertTrue(broadcasts.received.isEmpty());
    }

    /**
     * Builds a message with the given what and a NUMCONNECTIONS extra from the mesh service's app
     * handler, and queues it on that handler.
     */
    private static void post(int what, int numConnections) {
        Message msg = MeshService.getInstance().getAppHandler().obtainMessage(what);
        Bundle data = new Bundle();
        data.putInt("NUMCONNECTIONS", numConnections);
        msg.setData(data);
        msg.sendToTarget();
    }
}
