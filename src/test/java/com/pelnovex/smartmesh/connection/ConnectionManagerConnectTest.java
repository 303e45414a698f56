/*
 * Checks that the manifest's CSRApplication leaves ConnectionManager set to Bluetooth and not
 * connected. It then checks that connecting plus one advertisement yields CHANNEL_READY with the
 * bridge's address and a count of one connection.
 */
package com.pelnovex.smartmesh.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.CSRApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerConnectTest {

    @Test
    public void applicationCreatesItAndItConnectsTheBridge() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CSRApplication);
        ConnectionManager manager = ConnectionManager.getInstance();
        assertEquals(ConnectionManager.ConnectionType.BLUETOOTH, manager.getConnectionType());
        assertFalse(manager.isConnected());
        // Registered before connecting, so CHANNEL_READY is not missed.
        Broadcasts broadcasts = new Broadcasts("CHANNEL_READY");

        StandInBridge bridge = StandInBridge.start(5);
        manager.setBluetoothAndConnect();
        bridge.advertise(-40);

        Bundle ready = broadcasts.await("CHANNEL_READY");
        assertTrue(manager.isConnected());
        assertTrue(bridge.isConnected());
        assertEquals(StandInBridge.ADDRESS, ready.getString("DEVICEADDRESS"));
        assertEquals(1, ready.getInt("NUMCONNECTIONS"));
    }
}
