/*
 * Builds lighting control packets for one mesh device and hands them to McpCodec. Every method
 * checks the device id through MeshManager and range-checks its fields. McpCodec.buildPacket then
 * writes the shared header: nonce, local source id, destination, and opcode -118 at byte 7. Each
 * method writes a sub-opcode at byte 8 and its payload from byte 9. Acknowledged commands end with
 * a sequence byte and go through sendCommand, which is told to expect the (-118, 8) reply;
 * unacknowledged ones go to deliver and return 0. Each packet size equals the offset of its last
 * byte plus one.
 */
package com.calterex.internal.mesh_le;

import com.calterex.csrmesh2.PowerMode;

/**
 * Static command builders for standard Lighting ctrl operations.
 * 
 */
public final class LightingCommands {

    /**
     * Sends a command to set the colour temperature of a device
     *
     * @param destId device id to receive packet
     * @param colourTemp colour temperature, 0 to 65535
     * @param duration transition duration, 0 to 65535
     * @return result of sending the command
     */
    public static int sendColorTemperature(final int destId, final int colourTemp, final int duration) {
        // The checks run before any packet is built, so a rejected call never draws a nonce or a
        // sequence number.
        MeshManager.validateDeviceId(destId);
        
        if (duration < 0 || duration > 65535) {
            throw new IllegalArgumentException("duration field range is 0 to 65535");
        }
        
        if (colourTemp < 0 || colourTemp > 65535) {
            throw new IllegalArgumentException("temperature field range is 0 to 65535");
        }
            
        // Size 14 lays out as header bytes 0 to 7, sub-opcode 6 at byte 8, temperature at 9 and
        // 10, duration at 11 and 12, and the sequence byte at 13.
        Packet p = McpCodec.getInstance().buildPacket(14,
                (byte)-118,
                McpCodec.getInstance().getLocalDeviceId(),
                destId);
        p.setByte((byte)6, 8);
        p.writeInt(colourTemp, 9, 2, true);
        p.writeInt(duration, 11, 2, true);

        // The sequence byte always goes last, after the payload; nextSequence yields 1, 2, up to
        // 255, then 0, as its counter wraps.
        p.setByte(McpCodec.getInstance().nextSequence(), 13);

        // The reply is matched on opcode -118 and sub-opcode 8, the status layout McpCodec's
        // static block registers with POWERSTATE, LEVEL, RED, GREEN, BLUE, COLORTEMP and SUPPORTS
        // fields.
        return McpCodec.getInstance().sendCommand(p, (byte)-118,
                (byte)8);
    }

    /**
     * Sends a command to set the brightness level of a device.
     *
     * @param destId device id to receive packet
     * @param level brightness level, written as one byte
     * @param acknowledged whether or not a success status is
     * expected back from the device or not.
     * @return result of sending the command, or 0 when not acknowledged.
     */
    public static int sendLevel(final int destId, final int level, final boolean acknowledged) {
        MeshManager.validateDeviceId(destId);
        
        Packet p;

        // The two variants differ in sub-opcode (1 acknowledged, 0 not) and in size: the
        // acknowledged packet is one byte longer to hold the sequence byte at offset 10.
        if (acknowledged)
        {
            p = McpCodec.getInstance().buildPacket(11,
                    (byte)-118,
                    McpCodec.getInstance().getLocalDeviceId(),
                    destId);
            p.setByte((byte)1, 8);
            p.writeInt(level, 9, 1, false);

            p.setByte(McpCodec.getInstance().nextSequence(), 10);
            
            return McpCodec.getInstance().sendCommand(p, (byte)-118,
                    (byte)8);
        }
        else
        {
            // Size 10 ends with the level byte at offset 9, with no sequence byte after it.
            p = McpCodec.getInstance().buildPacket(10,
                    (byte)-118,
                    McpCodec.getInstance().getLocalDeviceId(),
                    destId);
            p.setByte((byte)0, 8);
            p.writeInt(level, 9, 1, false);

            // This branch returns 0 without waiting on any reply, so the result says nothing about
            // what the device did with the packet.
            McpCodec.getInstance().deliver(p);
            return 0;
        }
    }

    /**
     * Sends a command to fade the colour and brightness of a device.
     * 
     * @param destId device id to receive packet
     * @param red level of the red LED, written as one byte
     * @param green level of the green LED, written as one byte
     * @param blue level of the blue LED, written as one byte
     * @param level power level, written as one byte
     * @param duration transition duration, 0 to 65535
     * @param acknowledged whether or not a success status is
     * expected back from the device or not.
     * @return result of sending the command, or 0 when not acknowledged.
     */
    public static int sendColorFade(final int destId, final int red, final int green,
                                    final int blue, final int level, final int duration,
                                    final boolean acknowledged) {

        // Only duration is range-checked; the level and colour values are each written as a single
        // byte with no check here.
        MeshManager.validateDeviceId(destId);

        if (duration < 0 || duration > 65535) {
            throw new IllegalArgumentException("duration field range is 0 to 65535");
        }
        
        // Both variants share one payload layout: level at 9, red, green and blue at 10 to 12, and
        // duration at 13 and 14. Only the sub-opcode (3 versus 2) and the trailing sequence byte
        // at 15 differ, giving sizes 16 and 15.
        if (acknowledged)
        {
            Packet p = McpCodec.getInstance().buildPacket(16,
                    (byte)-118,
                    McpCodec.getInstance().getLocalDeviceId(),
                    destId);

            p.setByte((byte)3, 8);
            p.writeInt(level, 9, 1, false);
            p.writeInt(red, 10, 1, false);
            p.writeInt(green, 11, 1, false);
            p.writeInt(blue, 12, 1, false);
            p.writeInt(duration, 13, 2, true);

            p.setByte(McpCodec.getInstance().nextSequence(), 15);
            
            return McpCodec.getInstance().sendCommand(p, (byte)-118,
                    (byte)8);
        }
        else
        {
            Packet p = McpCodec.getInstance().buildPacket(15,
                    (byte)-118,
                    McpCodec.getInstance().getLocalDeviceId(),
                    destId);

            p.setByte((byte)2, 8);
            p.writeInt(level, 9, 1, false);
            p.writeInt(red, 10, 1, false);
            p.writeInt(green, 11, 1, false);
            p.writeInt(blue, 12, 1, false);
            p.writeInt(duration, 13, 2, true);

            McpCodec.getInstance().deliver(p);
            return 0;
        }
    }

    /**
     * Sends a command to use an envelope fade to set the brightness
     * of a light.
     * 
     * @param destId device id to receive packet
     * @param mode fade mode
     * @param level maximum target brightness from 0 to 255.
     * @param attack fade-in duration, 0 to 65535.
     * @param sustain time at the maximum level, 0 to 65535.
     * @param decay fade-out duration, 0 to 65535.
     * @param acknowledged whether or not a success status is
     * expected back from the device or not.
     * @return result of sending the command, or 0 when not acknowledged.
     */
    public static int sendLevelEnvelope(final int destId, final PowerMode mode, final int level,
                                        final int attack, final int sustain, final int decay,
                                        final boolean acknowledged) {

        // All four numeric fields are checked before the branch, so both variants reject the same
        // inputs; for example, a level of 256 or a decay of -1 throws IllegalArgumentException.
        MeshManager.validateDeviceId(destId);

        if (level < 0 || level > 255) {
            throw new IllegalArgumentException("level field range is 0 to 255");
        }
        
        if (attack < 0 || attack > 65535) {
            throw new IllegalArgumentException("duration field range is 0 to 65535");
        }
        
        if (sustain < 0 || sustain > 65535) {
            throw new IllegalArgumentException("sustain field range is 0 to 65535");
        }
        
        if (decay < 0 || decay > 65535) {
            throw new IllegalArgumentException("decay field range is 0 to 65535");
        }
        
        Packet p;

        if (acknowledged)
        {
            // The size 18 layout is sub-opcode 5 at 8, mode at 9, level at 10, attack at 11 and
            // 12, sustain at 13 and 14, decay at 15 and 16, and the sequence byte at 17.
            p = McpCodec.getInstance().buildPacket(18,
                    (byte)-118, McpCodec.getInstance().getLocalDeviceId(),
                    destId);

            p.setByte((byte)5, 8);
            // The mode is sent as its enum ordinal, so reordering the PowerMode constants changes
            // the byte on the wire; a null mode throws NullPointerException here, after the range
            // checks.
            p.writeInt(mode.ordinal(), 9, 1, false);
            p.writeInt(level, 10, 1, false);
            p.writeInt(attack, 11, 2, true);
            p.writeInt(sustain, 13, 2, true);
            p.writeInt(decay, 15, 2, true);

            p.setByte(McpCodec.getInstance().nextSequence(), 17);
            
            return McpCodec.getInstance().sendCommand(p, (byte)-118,
                    (byte)8);
        }
        else
        {
            // The unacknowledged size of 17 ends at the decay field, and sub-opcode 4 marks this
            // variant.
            p = McpCodec.getInstance().buildPacket(17,
                    (byte)-118, McpCodec.getInstance().getLocalDeviceId(),
                    destId);

            p.setByte((byte)4, 8);
            p.writeInt(mode.ordinal(), 9, 1, false);
            p.writeInt(level, 10, 1, false);
            p.writeInt(attack, 11, 2, true);
            p.writeInt(sustain, 13, 2, true);
            p.writeInt(decay, 15, 2, true);

            McpCodec.getInstance().deliver(p);
            
            return 0;
        }
    }

    /**
     * Ask the device to respond with the current state.
     *
     * @param devId the device to request status from.
     * @return result of sending the command
     */
    public static int requestStatus(final int devId)
    {
        MeshManager.validateDeviceId(devId);
        
        // A status request carries no payload: sub-opcode 7 at byte 8 and the sequence byte at 9
        // fill the 10-byte packet. The reply awaited is the same (-118, 8) status message that
        // acknowledges the set commands.
        Packet p = McpCodec.getInstance().buildPacket(10, (byte)-118,
                McpCodec.getInstance().getLocalDeviceId(), devId);
        p.setByte((byte)7, 8);
        p.setByte(McpCodec.getInstance().nextSequence(), 9);
        return McpCodec.getInstance().sendCommand(p, (byte)-118,
                (byte)8);
    }
}
