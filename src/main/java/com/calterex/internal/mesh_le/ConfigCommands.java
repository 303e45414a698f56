/*
 * Builds the two configuration packets for one device and sends them through the shared McpCodec.
 * Each packet is nine bytes long, with the sequence number in the last byte. getConfig waits for
 * response 121 and returns a request id, while resetConfig goes out directly with no response
 * tracking.
 */
package com.calterex.internal.mesh_le;

public final class ConfigCommands {

	/**
	 * Get Config Information for a node.
	 *
	 * @param deviceId    the 16 bit address of device to get info from.
	 * @return uniqueRequestId requestid.
	 */
	public static int getConfig(int deviceId) {
		MeshManager.validateDeviceId(deviceId);
		Packet packet = McpCodec.getInstance().buildPacket(9, (byte) 120, McpCodec.getInstance().getLocalDeviceId(), deviceId);
		packet.setByte(McpCodec.getInstance().nextSequence(), 8);
		// The request id is allocated at queue time and comes back in the matching response, so
		// callers can match replies with it.
		return McpCodec.getInstance().sendWithExpectedResponse(packet, 121);
	}

	/**
	 * Reset Config Information for a node.
	 *
	 * @param deviceId    the 16 bit address of device to reset.
	 */
	public static void resetConfig(int deviceId) {
		MeshManager.validateDeviceId(deviceId);
		Packet packet = McpCodec.getInstance().buildPacket(9, (byte) 122, McpCodec.getInstance().getLocalDeviceId(), deviceId);
		packet.setByte(McpCodec.getInstance().nextSequence(), 8);
		// deliver skips the worker state machines, so no request id exists and the reset cannot be
		// cancelled or matched to a reply.
		McpCodec.getInstance().deliver(packet);
	}

}
