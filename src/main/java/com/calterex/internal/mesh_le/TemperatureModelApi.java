/*
 * Builds temperature-model packets with the McpCodec singleton, each from the local device to a
 * validated deviceId. Every packet has its TTL raised to at least 20 and carries temperature type
 * ordinals as 2-byte fields starting at offset 8, so the enum order of TemperatureType fixes the
 * bytes on the wire. Forms that expect an answer end with a nextSequence byte and finish through
 * sendWithState or sendWithExpectedResponse; the unacknowledged form of sendTypedPayload uses
 * deliver and returns 0.
 */
package com.calterex.internal.mesh_le;

import com.calterex.csrmesh2.j.TemperatureSetting;
import com.calterex.csrmesh2.j.TemperatureSetting.TemperatureType;

public final class TemperatureModelApi
{
		  public static int defaultSizeB=4;
		  public static int defaultSizeA=4;
      
		   /**
		    * Layout is the type at offsets 8-9 and the sequence at 10, giving 11 bytes.
		    */
		   public static int sendSingleType(int deviceId, TemperatureType type ) {
			   MeshManager.validateDeviceId(deviceId);
			   Packet packet = McpCodec.getInstance().buildPacket(11,(byte) 32, McpCodec.getInstance().getLocalDeviceId(), deviceId);
			   // Packets with fewer than 20 transmissions left get 20.
			   if (packet.getTtl()<20)
				   packet.setTtl(20);
			   packet.writeLong(type.ordinal(), 8, 2, true);
		       packet.writeLong(McpCodec.getInstance().nextSequence(), 10, 1, true);
			   return McpCodec.getInstance().sendWithState(packet, 9, null, 218);
		    }
		   
		   /**
		    * The value takes one byte at offset 10 and the sequence sits at 11, giving 12 bytes.
		    */
		   public static int sendTypeWithValue(int deviceId, TemperatureType type, int value) {
		        MeshManager.validateDeviceId(deviceId);
		        Packet packet = McpCodec.getInstance().buildPacket(12,(byte) 34, McpCodec.getInstance().getLocalDeviceId(), deviceId);
		        if (packet.getTtl()<20) {
		        	packet.setTtl(20);
		        }
		        packet.writeLong(type.ordinal(), 8, 2, true);
		        packet.writeLong(value, 10, 1, true);
		        packet.writeLong(McpCodec.getInstance().nextSequence(), 11, 1, true);
		        return McpCodec.getInstance().sendWithExpectedResponse(packet, 36);
		   }

		    /**
		     * The packet is 11 bytes with one type and 13 with two; the sequence always takes the
		     * last byte, e.g. offset 12 when types fill 8-9 and 10-11.
		     */
		    public static int sendTwoTypes(int deviceId, TemperatureType firstType, TemperatureType secondType) {
		        MeshManager.validateDeviceId(deviceId);
		        if (firstType == null) {
		            throw new IllegalArgumentException("type1 value is mandatory.");
		        }
		        
		        int numBytes=10+((secondType==null)? 0 : 2);
		        numBytes=numBytes+1;
		        Packet packet = McpCodec.getInstance().buildPacket(numBytes,(byte) 39, McpCodec.getInstance().getLocalDeviceId(), deviceId);
		        if (packet.getTtl()<20) {
		        	packet.setTtl(20);
		        }
		        packet.writeLong(firstType.ordinal(), 8, 2, true);
		        if (secondType!=null) packet.writeLong(secondType.ordinal(), 10, 2, true);
		        packet.setByte(McpCodec.getInstance().nextSequence(), numBytes-1);
		        return McpCodec.getInstance().sendWithState(packet, 8, null, 217);
		    }
		    
		    public static int sendTypedPayload(int deviceId, TemperatureSetting firstTempSetting,
		    							TemperatureSetting secondTempSetting, boolean reply) {
		        MeshManager.validateDeviceId(deviceId);
		        // Size example: a first setting of 2 bytes, a second of 1 byte, and reply true
		        // give 10+2+(2+1)+1=16; the first value goes at 10, the second type at 12, its
		        // value at 14 and the sequence at 15.
		        int numBytes=10+firstTempSetting.getByteSize()+((secondTempSetting==null)? 0 : 2+secondTempSetting.getByteSize());
		        numBytes+= (reply? 1 : 0);
		        // Opcode 37 is used with reply and 38 without.
		        byte opcode= (reply? (byte) 37 : (byte) 38);
		        Packet packet = McpCodec.getInstance().buildPacket(numBytes, opcode, McpCodec.getInstance().getLocalDeviceId(), deviceId);
		        if (packet.getTtl()<20) {
		        	packet.setTtl(20);
		        }
		        packet.writeLong(firstTempSetting.getType().ordinal(), 8, 2, true);
		        packet.writeLong(firstTempSetting.getValue(), 10, firstTempSetting.getByteSize(), true);
		        if (secondTempSetting!=null) {
		        	packet.writeLong(secondTempSetting.getType().ordinal(), 10+firstTempSetting.getByteSize(), 2, true);
		        	packet.writeLong(secondTempSetting.getValue(), 10+firstTempSetting.getByteSize()+2, secondTempSetting.getByteSize(), true);
		        }
		        if (reply) {
			        // This offset equals numBytes-1 because reply added one byte to the size.
			        packet.setByte(McpCodec.getInstance().nextSequence(), 10+firstTempSetting.getByteSize()+ ((secondTempSetting==null)? 0 : 2+secondTempSetting.getByteSize()));
			     return McpCodec.getInstance().sendWithState(packet, 8, null, 217);
		        }
		        else {
			     McpCodec.getInstance().deliver(packet);
			     return 0;
		        }
		    }

		    /**
		     * Same layout as sendSingleType with a different opcode, and it finishes through
		     * sendWithExpectedResponse with 36, as sendTypeWithValue does.
		     */
		    public static int sendTypeRequest(int deviceId, TemperatureType type ) {
		        MeshManager.validateDeviceId(deviceId);
		        Packet packet = McpCodec.getInstance().buildPacket(11,(byte) 35, McpCodec.getInstance().getLocalDeviceId(), deviceId);
		        if (packet.getTtl()<20) {
		        	packet.setTtl(20);
		        }
		        packet.writeLong(type.ordinal(), 8, 2, true);
		        packet.writeLong(McpCodec.getInstance().nextSequence(), 10, 1, true);
		        return McpCodec.getInstance().sendWithExpectedResponse(packet, 36);
		    }

}
