package com.calterex.csrmesh2;

import android.bluetooth.BluetoothDevice;

public class ScanResultHandler {

    /**
        Override onScanResult() to handle each advertisement found by a scan.
    */
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The base version always throws, so subclasses must override it.
        throw new NullPointerException();
    }
}
