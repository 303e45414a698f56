package com.calterex.internal.mesh_le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

/** A new lamp associated through MeshManager, MaspCodec and AssociationTransaction. */
// The stack alone: the app's own Application would take the stack's client Handler first.
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class AssociationTest {

    @Test
    public void newLampIsSeenAssociatedAndGivenAnId() {
        MeshTestSupport.Inbox inbox = new MeshTestSupport.Inbox();
        StandInBridge bridge = StandInBridge.start(1);
        final StandInBridge.Lamp lamp = bridge.addLamp(0, UUID.randomUUID());
        MeshManager mesh = MeshTestSupport.connect(inbox, bridge);
        // Without notifications on, the announcement would not be posted as 101.
        mesh.setNotifications(true);
        int hash = MeshManager.uuidHash(lamp.uuid);

        lamp.announce();
        assertEquals(hash, inbox.await(101).getInt("UUIDHASH31"));

        // The returned id must come back as MESHREQUESTID in 102.
        int request = mesh.startAssociation(hash, 5000, true, 0);
        Bundle done = inbox.await(102);
        assertEquals(request, done.getInt("MESHREQUESTID"));
        assertEquals(hash, done.getInt("UUIDHASH31"));
        // The lamp must end up with the same bytes the stack keeps under "NETKEY".
        assertArrayEquals(MeshSecurity.getKey("NETKEY"), lamp.networkKey);

        mesh.configureDevice(hash, true, 0x0042);
        // configureDevice takes effect asynchronously, so the lamp's deviceId is polled for up to
        // 5 s.
        assertTrue(StandInBridge.await(() -> lamp.deviceId == 0x0042, 5000));
        LightingCommands.requestStatus(0x0042);
        assertEquals(0x0042, inbox.await(207).getInt("DEVICEID"));

        // A device that does not answer: 201 expecting 102, and the next association may start.
        mesh.setTimeout(100);
        mesh.setRetries(2);
        // A hash of a fresh random UUID that no lamp in the bridge owns.
        int silent = MeshManager.uuidHash(UUID.randomUUID());
        int second = mesh.startAssociation(silent, 5000, true, 0);
        try {
            // A second start for the same device while the first is still running must throw
            // AssociationException.
            mesh.startAssociation(silent, 5000, true, 0);
            fail("parallel association accepted");
        } catch (AssociationException expected) {
        }
        Bundle timeout = inbox.await(201);
        assertEquals(102, timeout.getInt("EXPECTEDMESSAGE"));
        assertEquals(silent, timeout.getInt("UUIDHASH31"));
        assertEquals(second, timeout.getInt("MESHREQUESTID"));
        // Once 201 has been posted, a new start is accepted, and with the same silent hash it
        // again ends in 201.
        mesh.startAssociation(silent, 5000, true, 0);
        inbox.await(201);
    }
}
