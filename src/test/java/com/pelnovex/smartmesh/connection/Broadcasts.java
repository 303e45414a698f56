/*
 * Collects broadcasts for the given actions on the application context so tests can wait on them.
 * await polls the list through StandInBridge.await and consumes the first match. connect brings
 * ConnectionManager up over Bluetooth against StandInBridge. A Broadcasts must be created before
 * the broadcast is triggered, or that broadcast is missed.
 */
package com.pelnovex.smartmesh.connection;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calterex.internal.mesh_le.StandInBridge;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Receives the app's broadcasts the way the screens register for them, and the stand-in bridge. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * A copy-on-write list, because await iterates it while onReceive may be adding to it.
     */
    final List<Intent> received = new CopyOnWriteArrayList<Intent>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The extras of the first broadcast of this action, waited for up to 15 s. */
    Bundle await(final String action) {
        // A one-element array, since the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        StandInBridge.await(() -> {
            for (Intent i : received) {
                if (i.getAction().equals(action)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 15000);
        assertNotNull("no " + action, found[0]);
        // Removing the match makes a second await for the same action wait for a later broadcast.
        received.remove(found[0]);
        return found[0].getExtras();
    }

    /** Connects the stand-in bridge, with lamps of these ids, as the main activity does. */
    static StandInBridge connect(int... deviceIds) {
        StandInBridge bridge = StandInBridge.start(deviceIds);
        ConnectionManager.getInstance().setBluetoothAndConnect();
        bridge.advertise(-40);
        // Fails if the manager has not connected within 10 s of the advertisement.
        assertTrue("no bridge", StandInBridge.await(() -> ConnectionManager.getInstance().isConnected(), 10000));
        return bridge;
    }
}
