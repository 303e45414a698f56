/*
 * Builds device-layer packets for a target device address and hands them to the shared McpCodec.
 * Every method validates the device id first. Commands that expect a reply go through
 * sendWithExpectedResponse or sendWithState, are tracked by a state machine, and return a request
 * id. registerDevice and resetDevice instead use deliver, which queues the packet for output with
 * no tracking and no return value. Payload fields start at offset 8 and are little-endian. Where a
 * sequence number is written, it fills the last byte of the packet.
 */
package com.calterex.internal.mesh_le;

/*
 * DeviceCommands Class represents all the commands relating to the Device Layer.
 *
 */
//@hide
public final class DeviceCommands {
    /**
     * This API retrieves the current status of the specified device.
     *
     * @param deviceId the 16 bit address of device as set in the address field of the MCP Header
     * @return uniqueRequestId requestId of this command.
     */
    public static int getDeviceInfo(int deviceId) {
        MeshManager.validateDeviceId(deviceId);
        Packet packet = McpCodec.getInstance().buildPacket(9, (byte) 9, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        packet.setByte(McpCodec.getInstance().nextSequence(), 8);
        // The reply is matched on response code 10, and the returned request id identifies that
        // reply.
        return McpCodec.getInstance().sendWithExpectedResponse(packet, 10);
    }

    /**
     * Set the advertising parameters. Includes the transmit interval and duration,
     * receive duty cycle, transmit power and time to live. All data is little endian.
     *
     * @param deviceId         the 16 bit address of device as set in the address field of the MCP Header
     * @param transmitIntervalMs   transmit interval (16 bit)
     * @param transmitDurationMs   transmit duration (16 bit)
     * @param receiveDutyCycle     receive duty cycle (8 bit)
     * @param defaultTransmitPower default transmit power (8 bit)
     * @param defaultTtl           default message TTL (8 bit)
     * @return uniqueRequestId requestId of this command
     */
    public static int setAdvertisingParams(int deviceId, int transmitIntervalMs, int transmitDurationMs,
                                           int receiveDutyCycle, int defaultTransmitPower, int defaultTtl) {
        MeshManager.validateDeviceId(deviceId);
        // Each value is range-checked against the width it will occupy, so oversized values fail
        // here instead of being truncated by writeInt.
        if (transmitIntervalMs < 0 || transmitIntervalMs > 0xFFFF) {
            throw new IllegalArgumentException("txInterval parameter is out of range.");
        }
        if (transmitDurationMs < 0 || transmitDurationMs > 0xFFFF) {
            throw new IllegalArgumentException("txDuration parameter is out of range.");
        }
        if (receiveDutyCycle < 0 || receiveDutyCycle > 0xFF) {
            throw new IllegalArgumentException("rxDutyCycle parameter is out of range.");
        }
        if (defaultTransmitPower < 0 || defaultTransmitPower > 0xFF) {
            throw new IllegalArgumentException("txPower parameter is out of range.");
        }
        if (defaultTtl < 0 || defaultTtl > 0xFF) {
            throw new IllegalArgumentException("ttl parameter is out of range.");
        }
        Packet packet = McpCodec.getInstance().buildPacket(16, (byte) 6, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        // Layout of the 16-byte packet: interval at 8-9 and duration at 10-11, both little-endian,
        // then duty cycle at 12, power at 13, TTL at 14 and the sequence number at 15. For
        // example, an interval of 100 is stored as 0x64, 0x00.
        packet.writeInt(transmitIntervalMs, 8, 2, true);
        packet.writeInt(transmitDurationMs, 10, 2, true);
        packet.writeInt(receiveDutyCycle, 12, 1, true);
        packet.writeInt(defaultTransmitPower, 13, 1, true);
        packet.writeInt(defaultTtl, 14, 1, true);
        packet.setByte(McpCodec.getInstance().nextSequence(), 15);
        // The same response code 8 is awaited by getDeviceStatus.
        return McpCodec.getInstance().sendWithExpectedResponse(packet, 8);
    }

    /**
     * Supported characteristics.
     */
    public enum CharacteristicType { UUID_LOW, UUID_HIGH, MODEL_LOW, MODEL_HIGH, VID_PID_VERSION, APPEARANCE, LAST_ETAG };

    /**
     * Request an advertised characteristic of the given device - e.g. model number.
     *
     * @param deviceId the 16 bit address of device as set in the address field of the MCP Header
     * @param type         the type of characteristic you want to get
     * @return uniqueRequestId requestId of this command
     */
    public static int requestCharacteristic(int deviceId, CharacteristicType type) {
        MeshManager.validateDeviceId(deviceId);
        Packet packet = McpCodec.getInstance().buildPacket(10, (byte) 11, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        // A null type throws NullPointerException here, after the packet and before a sequence
        // number is taken.
        packet.setByte((byte) type.ordinal(), 8);
        packet.setByte(McpCodec.getInstance().nextSequence(), 9);
        // This request runs through state 7 with no extra state data, and it completes on client
        // response 209 instead of a processor response.
        return McpCodec.getInstance().sendWithState(packet, 7, null, 209);
    }

    /**
     *  This API sets a device's address and its corresponding unique ID.
     *
     * @param deviceId    the 16 bit address of device as set in the address field of the MCP Header
     * @param uniqueDeviceId  the unique id of the device being registered
     * @param assignedDeviceId the 16 bit address of device that you want to register
     */
    public static void registerDevice(int deviceId, long uniqueDeviceId, int assignedDeviceId) {
        MeshManager.validateDeviceId(deviceId);
        // Address 0 is rejected for the assigned id, so the accepted range is 1 to 65535.
        if (assignedDeviceId < 1 || assignedDeviceId > 65535) {
            throw new IllegalArgumentException(String.format("Device id out of range. Must be between 0x%4x and 0x%4x.", 1, 65535));
        }
        Packet packet = McpCodec.getInstance().buildPacket(18, (byte) 5, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        // The 64-bit unique id fills offsets 8 to 15 in little-endian order, and the assigned
        // address fills 16-17, which exactly uses up the 18-byte packet. No sequence byte is
        // written.
        packet.writeLong(uniqueDeviceId & ~0L, 8, 8, true);
        packet.writeInt(assignedDeviceId, 16, 2, true);
        //There is no response for this command, so do not send it with uniqueRequestId;
        McpCodec.getInstance().deliver(packet);
    }

    /**
     * This API resets a device.
     *
     * @param deviceId the 16 bit address of device as set in the address field of the MCP Header
     */
    public static void resetDevice(int deviceId) {
        MeshManager.validateDeviceId(deviceId);
        // The packet is eight bytes and gets no payload bytes or sequence number here.
        Packet packet = McpCodec.getInstance().buildPacket(8, (byte) 4, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        //There is no response for this command, so do not send it with uniqueRequestId;
        McpCodec.getInstance().deliver(packet);
    }

    /**
     * This API returns current device status value.
     *
     * @param deviceId the 16 bit address of device as set in the address field of the MCP Header
     * @return uniqueRequestId requestId of this command
     */
    public static int getDeviceStatus(int deviceId) {
        MeshManager.validateDeviceId(deviceId);
        Packet packet = McpCodec.getInstance().buildPacket(9, (byte) 7, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        packet.setByte(McpCodec.getInstance().nextSequence(), 8);

        // The reply is matched on response code 8, the same code setAdvertisingParams waits for.
        return McpCodec.getInstance().sendWithExpectedResponse(packet, 8);
    }
}
