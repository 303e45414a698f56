/*
 * An immutable value: every field is final and set once by the constructor, and only getters
 * follow.
 */
package com.calterex.internal.mesh_le;

import android.bluetooth.BluetoothDevice;

/**
 * One sighting of a bridge advertising the mesh service: the device, its RSSI and when it was seen
 * (elapsed real time in nanoseconds).
 */
final class ScanEvent {
    private final BluetoothDevice device;
    private final int rssi;
    /**
     * Measured in elapsed real time, so subtracting two values gives the age between sightings and
     * wall-clock changes have no effect.
     */
    private final long timestampNanos;

    ScanEvent(BluetoothDevice device, byte[] scanRecord, int rssi, long timestampNanos) {
        this.device = device;
        this.rssi = rssi;
        this.timestampNanos = timestampNanos;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    int getRssi() {
        return rssi;
    }

    long getTimestampNanos() {
        return timestampNanos;
    }
}
