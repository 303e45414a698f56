/*
 * Sends bytes to one device either as a single unacknowledged packet or as an acknowledged stream
 * run by McpCodec's state machine. The packet path delivers at once and returns 0, while the
 * stream path returns the id that sendWithState gives.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;

/**
 * Data to a device over the Bluetooth bearer: a block (opcode 0x73, no reply) or an acknowledged
 * stream (0x70 / 0x71 / 0x72), which ends in message 212.
 */
public final class LeDataCommands {

    /**
     * The device the last data went to.
     */
    public static int deviceId;

    /**
     * Sends data to a device.
     *
     * @param deviceId the 16 bit address of the device
     * @param data the bytes to send; a block without ack carries at most 13 bytes
     * @param ack true to send an acknowledged stream, false to send one data block
     * @return the request id of the stream, or 0 for a block
     */
    public static int sendData(int deviceId, byte[] data, boolean ack) {
        MeshManager.validateDeviceId(deviceId);
        // This static is overwritten on every call, so concurrent sends leave it holding whichever
        // device was set last.
        LeDataCommands.deviceId = deviceId;
        McpCodec codec = McpCodec.getInstance();

        if (!ack) {
            // The packet is 8 header bytes plus the payload, which is copied in from offset 8; for
            // example, 5 bytes of data make a 13-byte packet.
            Packet p = codec.buildPacket(8 + data.length, (byte) 0x73, codec.getLocalDeviceId(), deviceId);
            p.writeBytes(data, 0, 8, data.length, false);
            codec.deliver(p);
            return 0;
        }

        // Opens the stream with length 0; states 3 and 6 of McpStateMachine send the rest.
        Packet first = codec.buildPacket(10, (byte) 0x70, codec.getLocalDeviceId(), deviceId);
        first.writeInt(0, 8, 2, true);
        Bundle extras = new Bundle();
        extras.putByteArray("DATASTREAM", data);
        extras.putInt("DEVICEID", deviceId);
        return codec.sendWithState(first, 3, extras, 212);
    }
}
