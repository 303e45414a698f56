package com.calterex.internal.mesh_le;

import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calterex.csrmesh2.ScanResultHandler;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: a client Handler that keeps what it gets, and a MeshManager joined to a stand-in bridge. */
final class MeshTestSupport {

    static final class Inbox extends Handler {
        final List<Message> messages = new ArrayList<Message>();

        Inbox() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Copies what and data, because the Looper recycles the Message it passes in once
            // handling returns.
            Message copy = Message.obtain(null, msg.what);
            copy.setData(new Bundle(msg.getData()));
            messages.add(copy);
        }

        /** Waits for the next message of this kind and returns its data, or null. */
        Bundle poll(final int what, long timeoutMs) {
            // A one-element array lets the lambda hand the match out.
            final Message[] found = new Message[1];
            // Scans from the start of the list, so the earliest stored message of this kind is
            // taken and messages of other kinds stay.
            StandInBridge.await(() -> {
                for (Message m : messages) {
                    if (m.what == what) {
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }, timeoutMs);
            if (found[0] == null) {
                return null;
            }
            // Removing the match lets the next poll of the same kind return the one after it.
            messages.remove(found[0]);
            return found[0].getData();
        }

        Bundle await(int what) {
            // Waits up to 10 s and fails with the missing code in the message.
            Bundle b = poll(what, 10000);
            assertNotNull("no message " + what, b);
            return b;
        }
    }

    /** A MeshManager on the Handler, scanning and auto-connecting to one bridge, connected to this one. */
    static MeshManager connect(Inbox inbox, StandInBridge bridge) {
        MeshManager mesh = start(inbox);
        bridge.advertise(-40);
        inbox.await(1);
        return mesh;
    }

    /** A MeshManager on the Handler, scanning and auto-connecting to one bridge. */
    static MeshManager start(Inbox inbox) {
        final MeshManager mesh = new MeshManager(RuntimeEnvironment.getApplication());
        mesh.setHandler(inbox);
        mesh.startScan(new ScanResultHandler() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Each scan result goes to onScanRecord, which decides whether the device is a
                // mesh bridge.
                mesh.onScanRecord(device, scanRecord, rssi);
            }
        });
        mesh.startAutoConnect(1, 1000, 0, 0);
        return mesh;
    }
}
