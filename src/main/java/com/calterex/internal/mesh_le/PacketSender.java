package com.calterex.internal.mesh_le;

import com.calterex.csrmesh2.j.TemperatureSetting;

/**
 * Class to send packets out to the mesh.
 * 
 */
public final class PacketSender {
	
	/**
	 * Default number of hops.
	 */
    public static int DEFAULT_HOPS = 5;

    /**
     * Sends a packet to the mesh to set the type of temperature units in which temperature
     * reports will be sent.
     * @param deviceId the id of the target device.
     * @param type The type of temperature units to be reported.
     * @see #sendTemperature(int, TemperatureSetting, boolean)
     */
    public static int sendTemperatureType(final int deviceId, final TemperatureSetting.TemperatureType type) {
    	// Rejects an invalid target before anything is built.
    	MeshManager.validateDeviceId(deviceId);
        // An 11-byte payload: bytes 8-9 carry the unit type and byte 10 the request id.
        Packet packet = McpCodec.getInstance().buildPacket(11, (byte)0x30, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        
        // Raise the TTL to at least 20
        if(packet.getTtl() < 20)
        {
        	packet.setTtl(20);
        }
        
        // The unit type is the enum ordinal as 2 bytes big-endian, so the order of the
        // TemperatureType constants is visible on the wire.
        packet.writeInt(type.ordinal(), 8, 2, true);
        packet.writeInt(McpCodec.getInstance().nextSequence(), 10, 1, false);
        
        return McpCodec.getInstance().sendWithState(packet, 11, null, 220);
    }
    
    /**
     * Sends a packet to the mesh to set the temperature in various units.
     * @param deviceId the id of the target device.
     * @param setting the type and value of the temperature to send.
     * @param requestResponse whether a response is requested.
     * @return 0 if no response is requested.
     * @see #sendTemperatureType(int, TemperatureSetting.TemperatureType)
     */
    public static int sendTemperature(final int deviceId, final TemperatureSetting setting, final boolean requestResponse) { 
    	MeshManager.validateDeviceId(deviceId);
        // The length is 10 plus the value size, plus one byte for the request id when a response
        // is wanted. A 2-byte value gives 12 or 13 bytes.
        Packet packet = McpCodec.getInstance().buildPacket(setting.getByteSize() + 10 + (requestResponse ? 1 : 0), 
        		(byte)(requestResponse ? 51 : 50), McpCodec.getInstance().getLocalDeviceId(), deviceId);
        
        // Raise the TTL to at least 20
        if(packet.getTtl() < 20)
        {
        	packet.setTtl(20);
        }
        
        packet.writeInt(setting.getType().ordinal(), 8, 2, true);
        // The value is written big-endian over getByteSize() bytes starting at offset 10.
        packet.writeLong(setting.getValue(), 10, setting.getByteSize(), true);

    	//If the response is requested, request id needs to be set.
        if(requestResponse)
        {
        	// The request id goes in the byte right after the value.
        	packet.setByte(McpCodec.getInstance().nextSequence(), 10 + setting.getByteSize());
        	return McpCodec.getInstance().sendWithState(packet, 10, null, 221);
        }
        else
        {
        	McpCodec.getInstance().deliver(packet);
        	// Without a response there is no request to track, so 0 is returned.
        	return 0;
        }
    }
}
