/*
 * Builds model-layer packets for one device and hands them to the shared McpCodec, which waits for
 * a matching response and returns its request id. Each method validates the device id and then
 * range-checks each field against the width it occupies. It writes the fields from offset 8 and
 * puts a fresh sequence number in the last byte of the packet. setModelGroup and bindModelToGroup
 * both wait for response code 17, and getModelStatus waits for 14.
 */
package com.calterex.internal.mesh_le;

/*
 * ModelCommands Class represents all the commands relating to the Model Layer.
 *
 */
//@hide
public final class ModelCommands {
    /**
     * Requests information about a particular model instance on a node.
     *
     * @param deviceId the 16 bit address of device to get info from.
     * @param modelNumber uint8 model number – the model id for the info you are requesting.
     * @return uniqueRequestId requestid.
     */
    public static int getModelStatus(int deviceId, int modelNumber) {
        MeshManager.validateDeviceId(deviceId);
        // The model number occupies one byte, so values outside 0 to 255 are rejected instead of
        // being truncated by the byte cast.
        if (modelNumber < 0 || modelNumber > 255) {
            throw new IllegalArgumentException("modelNo field range is 0 to 255");
        }

        Packet packet = McpCodec.getInstance().buildPacket(10, (byte) 13, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        // Values from 128 to 255 become negative Java bytes here but keep the same bit pattern on
        // the wire. For example, 200 is stored as 0xC8.
        packet.setByte((byte) modelNumber, 8);
        packet.setByte(McpCodec.getInstance().nextSequence(), 9);
        return McpCodec.getInstance().sendWithExpectedResponse(packet, 14);
    }

    /**
     * Sets a group that a model instance will subscribe to.
     *
     * @param deviceId the 16 bit address of device to get info from.
     * @param modelNumber uint8 model number – the model id that you are subscribing.
     * @param groupIndex first group that we are wanting to subscribe to
     * @return uniqueRequestId the request id of this command that is contained with the responses to this command.
     */
    public static int setModelGroup(int deviceId, int modelNumber, int groupIndex) {
        MeshManager.validateDeviceId(deviceId);
        if (modelNumber < 0 || modelNumber > 255) {
            throw new IllegalArgumentException("modelNo field range is 0 to 255");
        }
        if (groupIndex < 0 || groupIndex > 255) {
            throw new IllegalArgumentException("groupIndex field range is 0 to 255");
        }

        // Layout of the 11-byte packet: model number at 8, group index at 9 and sequence number at
        // 10.
        Packet packet = McpCodec.getInstance().buildPacket(11, (byte) 16, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        packet.setByte((byte) modelNumber, 8);
        packet.setByte((byte) groupIndex, 9);
        packet.setByte(McpCodec.getInstance().nextSequence(), 10);

        // The same response code 17 is awaited by bindModelToGroup, so the returned request id is
        // what tells the two replies apart.
        return McpCodec.getInstance().sendWithExpectedResponse(packet, 17);
    }

    /**
     * This API is used to bind a model instance to a specified group.
     * The same model instance may be used as a publisher on one group and
     * as a subscriber to another group
     *
     * @param deviceId the 16 bit address of device to get info from.
     * @param modelNumber uint8 model number – the model id that you are binding.
     * @param xpt group index (8 bit)
     * @param instance instance of the model (8 bit)
     * @param groupIndex uint16 group ID
     * @return uniqueRequestId the request id of this command that is contained with the responses to this command.
     */
    public static int bindModelToGroup(int deviceId, int modelNumber, int xpt, int instance, int groupIndex) {
        MeshManager.validateDeviceId(deviceId);
        if (modelNumber < 0 || modelNumber > 255) {
            throw new IllegalArgumentException("modelNo field range is 0 to 255");
        }
        if (xpt < 0 || xpt > 255) {
            throw new IllegalArgumentException("groupIndex field range is 0 to 255");
        }
        if (instance < 0 || instance > 255) {
            throw new IllegalArgumentException("instance field range is 0 to 255");
        }
        // The group id is the only two-byte field in this command, so it accepts values up to
        // 65535.
        if (groupIndex < 0 || groupIndex > 65535) {
            throw new IllegalArgumentException("groupId field range is 0 to 65535");
        }

        // Layout of the 14-byte packet: model at 8, xpt at 9, instance at 10, group id
        // little-endian at 11-12 and sequence number at 13. For example, group 0x0102 is stored as
        // 0x02, 0x01.
        Packet packet = McpCodec.getInstance().buildPacket(14, (byte) 15, McpCodec.getInstance().getLocalDeviceId(), deviceId);
        packet.setByte((byte) modelNumber, 8);
        packet.setByte((byte) xpt, 9);
        packet.setByte((byte) instance, 10);
        packet.writeInt(groupIndex, 11, 2, true);
        packet.setByte(McpCodec.getInstance().nextSequence(), 13);

        return McpCodec.getInstance().sendWithExpectedResponse(packet, 17);
    }
}
