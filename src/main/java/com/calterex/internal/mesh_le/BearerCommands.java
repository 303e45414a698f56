/*
 * Builds bearer-layer packets addressed to one device and hands them to the shared McpCodec for
 * sending. Both methods follow the same order: check the device id, build a packet from the local
 * device to the target, fill payload bytes starting at offset 8, and write a fresh sequence number
 * into the final byte. They differ only in the sub-command byte at offset 8 and in the three
 * 16-bit flag fields that the set command carries. Both pass the same id pair to sendCommand, so
 * they wait for the same processor response and return the request id that sendCommand allocates.
 */
package com.calterex.internal.mesh_le;

/*
 * BearerCommand Class represents all the commands relating to the Bearer Layer.
 *
 */
//@hide
public final class BearerCommands {
	public static int protocolVersion = 0x0b;

	/**
	 * Sends a Bearer Query to the deviceId.
	 * This Bearer Query returns the current status of the different bearer
	 * layers for this particular deviceId.
	 *
	 * @param deviceId the deviceId of the device to send this query to.
	 * @return uniqueRequestId the requestId of this query.
	 */
	public static int sendBearerQuery(int deviceId) {
		// An invalid id is rejected here before any packet or sequence number is used.
		MeshManager.validateDeviceId(deviceId);
		Packet packet = McpCodec.getInstance().buildPacket(10, (byte) -127, McpCodec.getInstance().getLocalDeviceId(), deviceId);
		// Sub-command byte 1 marks a query. setBearerFlags writes 0 at the same offset, and that
		// byte is all that separates the two packets apart from their length.
		packet.setByte((byte) 1, 8);
		packet.setByte(McpCodec.getInstance().nextSequence(), 9);

		// The pair (-127, 2) becomes expected processor response 0x8102 inside sendCommand, and
		// setBearerFlags uses the same pair.
		return McpCodec.getInstance().sendCommand(packet, (byte) -127, (byte) 2);
	}

	/**
	 * Sends a set Bearer Flags Command to the deviceId.
	 * This packet sets the different bearer flag states for any bearer layer that
	 * has bits reserved for user configuration.
	 *
	 * @param deviceId        the deviceId of the device to send this query to.
	 * @param bearerRelayActive The current active relay bearers.
	 * @param bearerEnabled     The bearers that are currently able to be relayed.
	 * @param bearerPromiscuous The bearers that are promiscuous and relay all their packets.
	 * @return uniqueRequestId the requestId of this command.
	 */
	public static int setBearerFlags(int deviceId, int bearerRelayActive, int bearerEnabled, int bearerPromiscuous) {
		MeshManager.validateDeviceId(deviceId);
		// Each mask must fit in two bytes because it is written with length 2. For example,
		// 0x10000 is rejected here and is never truncated to 0x0000.
		if (bearerRelayActive < 0 || bearerRelayActive > 0xFFFF) {
			throw new IllegalArgumentException("bearerRelayActive is a 16-bit field.");
		}
		if (bearerEnabled < 0 || bearerEnabled > 0xFFFF) {
			throw new IllegalArgumentException("bearerEnabled is a 16-bit field.");
		}
		if (bearerPromiscuous < 0 || bearerPromiscuous > 0xFFFF) {
			throw new IllegalArgumentException("promiscuous is a 16-bit field.");
		}
		Packet packet = McpCodec.getInstance().buildPacket(16, (byte) -127, McpCodec.getInstance().getLocalDeviceId(), deviceId);
		packet.setByte((byte) 0, 8);
		// The three masks are little-endian at offsets 9-10, 11-12 and 13-14, which leaves offset
		// 15 of the 16-byte packet for the sequence number.
		packet.writeInt(bearerRelayActive, 9, 2, true);
		packet.writeInt(bearerEnabled, 11, 2, true);
		packet.writeInt(bearerPromiscuous, 13, 2, true);

		//header
		packet.setByte(McpCodec.getInstance().nextSequence(), 15);

		return McpCodec.getInstance().sendCommand(packet, (byte) -127, (byte) 2);

	}

}
