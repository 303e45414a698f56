/*
 * Builds power-model packets with the McpCodec singleton, each addressed from the local device to
 * deviceId after validateDeviceId, with payload bytes starting at offset 8. Forms that expect an
 * answer put a byte from nextSequence at the last offset and return sendCommand's result; the
 * other forms pass the packet to deliver and return 0. In each case the size given to buildPacket
 * is the last written offset plus one.
 */
package com.calterex.internal.mesh_le;

import android.util.Log;

import com.calterex.csrmesh2.PowerMode;

public final class PowerModelApi
{
    public static int queryPowerModel(int deviceId) {
        MeshManager.validateDeviceId(deviceId);
        Packet packet = McpCodec.getInstance().buildPacket(10, (byte) -119, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        // Offset 8 holds a selector byte: 4 here, 1 or 0 in setPowerState, 3 or 2 in setPowerMode.
        packet.setByte((byte) 4, 8);
        packet.setByte(McpCodec.getInstance().nextSequence(), 9);
        return McpCodec.getInstance().sendCommand(packet, (byte)-119, (byte) 5);
    }

    /**
     * The state is sent as the PowerMode ordinal, so the enum's constant order fixes the byte on
     * the wire; the reply form is one byte longer to hold the sequence at offset 10.
     */
    public static int setPowerState(int deviceId, PowerMode state, boolean reply) {
        Log.d("PowerModelApi", String.format("deviceId: 0x%x, state:%s", new Object[] { Integer.valueOf(deviceId), state.toString() }));
        MeshManager.validateDeviceId(deviceId);
        Packet packet;
        if (reply) {
            packet= McpCodec.getInstance().buildPacket(11,(byte) -119, McpCodec.getInstance().getLocalDeviceId(), deviceId);
            packet.setByte((byte) 1, 8);
            packet.setByte((byte) state.ordinal(), 9);
            packet.setByte(McpCodec.getInstance().nextSequence(), 10);
            return McpCodec.getInstance().sendCommand(packet,(byte) -119, (byte) 5);
        }
        packet = McpCodec.getInstance().buildPacket(10, (byte) -119, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        packet.setByte((byte) 0, 8);
        packet.setByte((byte) state.ordinal(), 9);
        McpCodec.getInstance().deliver(packet);
        return 0;
   }
    
    /**
     * Sends only the selector, plus a sequence byte in the reply form, so the packet is 10 bytes
     * with a reply and 9 without.
     */
    public static int setPowerMode(int deviceId, boolean reply) {
        MeshManager.validateDeviceId(deviceId);
        Packet packet;
       if (reply)
        {
            packet = McpCodec.getInstance().buildPacket(10, (byte) -119, McpCodec.getInstance().getLocalDeviceId(), deviceId);
            packet.setByte((byte) 3, 8);
            packet.setByte(McpCodec.getInstance().nextSequence(), 9);
            return McpCodec.getInstance().sendCommand(packet, (byte) -119, (byte) 5);
        }
       packet = McpCodec.getInstance().buildPacket(9, (byte) -119, McpCodec.getInstance().getLocalDeviceId(), deviceId);
       packet.setByte((byte) 2, 8);
       McpCodec.getInstance().deliver(packet);
       return 0;
     }

}
