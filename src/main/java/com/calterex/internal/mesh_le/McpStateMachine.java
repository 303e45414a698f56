/*
 * Decodes and answers MCP packets for one request to one remote device, using a table of states
 * whose transitions map an opcode to a handler. The constructor builds that table, and
 * parseStateId takes the opcode from byte 7. The matching handler reads fields at fixed byte
 * offsets, may return a reply packet, posts its result as a Message to the handler given at
 * construction, and then moves on with setState or ends with finish. The stream receive and send
 * handlers share the receivedBytes and streamOffset counters, which reset() zeroes, and onPacket
 * writes a nonce into bytes 0 to 2 of each packet passed to it.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calterex.csrmesh2.j.DesiredAirTemperature;
import com.calterex.csrmesh2.j.InternalAirTemperature;
import com.calterex.csrmesh2.j.TemperatureSetting;
import com.calterex.csrmesh2.j.TemperatureSetting.TemperatureType;

import java.util.ArrayList;
import java.util.Arrays;

// This class receives packets, and depending on the type and content handles them appropriately.
final class McpStateMachine extends StateMachine {
    /**
     * Each handler is a single instance, so a handler listed under several states
     * (dataLengthHandler, dataChunkHandler, sensorValueHandler) behaves the same in each and works
     * on this machine's shared counters.
     */
    private final StateHandler dataLengthHandler = new DataLengthState();
    private final StateHandler dataChunkHandler  = new DataChunkState();
    private final StateHandler dataReportHandler = new DataReportState();
    private final StateHandler dataStreamHandler = new DataStreamSendState();
    private final CommandHandler resetHandler    = new ResetState();
    private final StateHandler streamCompleteHandler = new StreamCompleteState();
    private final StateHandler deviceInfoHandler = new DeviceInfoState();
    private final StateHandler sensorValueHandler = new SensorValueState();
    private final StateHandler actuatorValueHandler = new ActuatorValueState();
    private final StateHandler sensorTypesHandler = new SensorTypesState();
    private final StateHandler actuatorTypesHandler = new ActuatorTypesState();

    /**
     * Offset of the page most recently sent by DataStreamSendState; zeroed by ResetState and by
     * reset().
     */
    private int streamOffset;
    /**
     * Count of stream bytes accepted in order by DataChunkState; DataLengthState compares
     * announced lengths with it and may overwrite it with the announced length.
     */
    private int receivedBytes;

    McpStateMachine(int deviceId, long machineId, Handler clientRef) {
        // The first argument, 2, is the same id given to the "MCP: IDLE" state below.
        super(2, deviceId, machineId, clientRef);

        // IDLE accepts unsolicited length, report, chunk and sensor-value packets without any
        // request having been made.
        addState(2, "MCP: IDLE")
           .addTransition((byte) 112, dataLengthHandler)
           .addTransition((byte) 115, dataReportHandler)
           .addTransition((byte) 113, dataChunkHandler)
           .addTransition((byte) 38, sensorValueHandler);

        // State 3 answers each 114 acknowledgement by sending the next page of the outgoing
        // stream; resetHandler is attached as its action.
        addState(3, "MCP:DATASTREAM")
           .addTransition((byte) 114, dataStreamHandler)
           .setAction(resetHandler)
           .activate();

        // DataStreamSendState switches here once every byte is acknowledged; only the closing 114
        // is accepted here, and its length must confirm the whole stream.
        addState(6, "MCP:FLUSH END")
           .addTransition((byte) 114, streamCompleteHandler);

        // Each wait state accepts exactly one reply opcode, and its handler posts the result and
        // calls finish().
        addStateWithTimeout(7, "MCP:CONFIG GET INFO", 209)
           .addTransition((byte) 12, deviceInfoHandler);

        // Entered from DataLengthState; it accepts the same length and chunk opcodes as IDLE, and
        // the same handler objects process them.
        addState(4, "MCP: STREAM RX")
           .addTransition((byte) 112, dataLengthHandler)
           .addTransition((byte) 113, dataChunkHandler)
           .activate();

        // Opcode 40 goes to the same handler as the unsolicited opcode 38 in IDLE, so both cases
        // post message 217.
        addStateWithTimeout(8, "MCP: WAIT SENSOR VALUE", 217)
           .addTransition((byte) 40, sensorValueHandler);
        addStateWithTimeout(10, "MCP: WAIT ACTUATOR VALUE", 221)
          .addTransition((byte) 52, actuatorValueHandler);

        addStateWithTimeout(9, "MCP: WAIT SENSOR TYPES", 218)
            .addTransition((byte) 33, this.sensorTypesHandler);
        addStateWithTimeout(11, "MCP: WAIT ACTUATOR TYPES", 220)
            .addTransition((byte) 49, this.actuatorTypesHandler);

    }

    @Override
    protected int parseStateId(Packet packet) {
        byte result = packet.getByte(7);
        // With the top bit of byte 7 clear, the opcode is that single byte, 0 to 127 (0x70 gives
        // 112). With it set, bytes 7 and 8 are read together; one of them has 0x80 set, so the
        // result is at least 128 and can never match the single-byte transitions registered above.
        if ((result & 0x80) == 0x80) {
            // Extended opcode: two bytes wide.
            return packet.readInt(7, 2, false);
        }
        return result;
    }

    @Override
    void onIdle() {
        Message msg;

        // State 1 looks up the registered id of the expected response opcode in
        // AttributeDefinitions; every other state reports getClientResponse() as is. Both branches
        // post message 201 with the same three keys.
        if (getCurrentState() == 1) {
            int expectedResponse = AttributeDefinitions.lookup(getExpectedResponseOp()).getId();
            Bundle initialData = new Bundle();

            msg = Message.obtain(getHandlerRef(), 201);
            initialData.putInt("EXPECTEDMESSAGE", expectedResponse);
            initialData.putInt("DEVICEID", getRxDeviceId());
            initialData.putInt("MESHREQUESTID", getUniqueHandle());
            msg.setData(initialData);
        } else {
            Bundle initialData = new Bundle();

            msg = Message.obtain(getHandlerRef(), 201);
            initialData.putInt("EXPECTEDMESSAGE", getClientResponse());
            initialData.putInt("DEVICEID", getRxDeviceId());
            initialData.putInt("MESHREQUESTID", getUniqueHandle());
            msg.setData(initialData);
        }

        msg.sendToTarget();
    }

    @Override
    void reset(int deviceId, long machineId) {
        super.reset(deviceId, machineId);
        // Zeroing both counters after the base reset stops a previous stream's progress from being
        // matched against the next stream's offsets.
        this.streamOffset = 0;
        this.receivedBytes = 0;
    }

    @Override
    void onCancel() {
        Bundle initialData = new Bundle();
        // Message 224 carries only the request id, which lets the receiver tell which request was
        // cancelled.
        Message message =  Message.obtain(getHandlerRef(), 224);
        initialData.putInt("MESHREQUESTID", getUniqueHandle());
        message.setData(initialData);
        message.sendToTarget();
    }

    @Override
    protected void onPacket(Packet packet) {
        // Write the nonce into the first three bytes of the packet.
        packet.writeInt((int) McpCodec.getInstance().nextNonce(), 0, 3, true);
    }

    private TemperatureType toSensorType(byte[] rawBytes) {
        // Reads the two bytes little-endian, so {0x01, 0x00} gives 1. Byte 1 is sign-extended, so
        // a high byte of 0x80 or more yields a negative number: {0x00, 0x80} gives -32768, which
        // the range check turns into null.
        int sensorTypeAsInt = (rawBytes[1] << 8) | (0xFF & rawBytes[0]);
        TemperatureType[] types = TemperatureType.values();
        // Numbers outside the enum's ordinal range return null, and the type-list handlers skip
        // them.
        if ((sensorTypeAsInt < 0) || (sensorTypeAsInt >= types.length)) {
            return null;
        }
        return types[sensorTypeAsInt];
    }

    private TemperatureSetting readTemperatureSetting(Packet packet, int offset) {
        TemperatureSetting result = null;
        // Layout at offset: a two-byte type ordinal, then a two-byte signed raw value, so four
        // bytes from offset are needed. With fewer bytes, or with a type other than internal or
        // desired air temperature, the method returns null.
        if (packet.getLength() >= (offset + 2)) {
            int sensorType = packet.readInt(offset, 2, true);
            offset += 2;

            if (TemperatureType.INTERNAL_AIR_TEMPERATURE.ordinal() == sensorType) {
                if (packet.getLength() >= (offset + 2)) {
                    short rawValue = packet.readShort(offset, 2, true);
                    // The raw short is divided by the class's multiplier before it is wrapped.
                    result = new InternalAirTemperature((float) (rawValue / InternalAirTemperature.multiplier));
                }
            } else if (TemperatureType.DESIRED_AIR_TEMPERATURE.ordinal() == sensorType) {
                if (packet.getLength() >= (offset + 2)) {
                    short rawValue = packet.readShort(offset, 2, true);
                    result = new DesiredAirTemperature((float) (rawValue / DesiredAirTemperature.multiplier));
                }
            }
        }
        return result;
    }

    // Handle DATA_LENGTH packets and pass completion to the top layer.
    private final class DataLengthState extends StateHandler {
        @Override
        Packet process(Packet command, Bundle dataBundle) {
            // The announced stream length is in bytes 8-9 and the sender's device id in bytes 3-4.
            int length = command.readInt(8, 2, true);
            int rxDeviceId = command.readInt(3, 2, true);
            // A 10-byte acknowledgement (opcode 114) echoing the announced length is built up
            // front; the give-up branch drops it by returning null.
            Packet rxPkt = McpCodec.getInstance().buildPacket(10,
                                                               (byte) 114,
                                                               McpCodec.getInstance().getLocalDeviceId(),
                                                               rxDeviceId);
            rxPkt.writeInt(length, 8, 2, true);

            // Example: a fresh machine (receivedBytes 0) that receives length 0 moves to STREAM
            // RX. After chunks totalling 20 bytes, a length of 20 equals receivedBytes and
            // completes the stream. A length of 25 at that point exceeds the count and ends the
            // request.
            if ((length == 0) || (length < receivedBytes)) {
                // Switch to the stream receive state.
                setState(4);
                // Storing the announced value restarts the in-order count from it, which is 0 for
                // a new stream.
                receivedBytes = length;
            } else if (receivedBytes == length) {
                // All data received - fire done msg right now.
                setState(0);
                // Message 215 reports completion with the final length; the acknowledgement is
                // still returned.
                Message msg = Message.obtain(getHandlerRef(), 215);
                Bundle msgData = new Bundle();
                msgData.putInt("MESHREQUESTID", getUniqueHandle());
                msgData.putInt("DEVICEID", rxDeviceId);
                msgData.putInt("DATALENGTH", length);
                msg.setData(msgData);
                msg.sendToTarget();

            } else {    // Fewer bytes received than announced - give up.
                finish();
                return null;
            }

            return rxPkt;
        }
    }

    // Process data out from a PTS device.
    private final class DataChunkState extends StateHandler {
        @Override
        Packet process(Packet command, Bundle dataBundle) {
            // Bytes 8-9 hold this chunk's byte offset within the stream, and the payload runs from
            // byte 10 to the end of the packet.
            int sqn = command.readInt(8, 2, true);
            int rxDeviceId = command.readInt(3, 2, true);
            // Only the chunk that starts exactly at receivedBytes is accepted. A repeated or early
            // chunk is dropped and the count stays where it is.
            if (sqn == receivedBytes) { // Got exactly the expected data
                byte[] chunk = command.readBytes(10, command.getLength() - 10, false);

                // Send the message to the upper layer.
                Message msg = Message.obtain(getHandlerRef(), 213);
                Bundle msgData = new Bundle();
                // Advancing the count here, before the acknowledgement is built, means the ack
                // below already reports the new total.
                receivedBytes += chunk.length;
                msgData.putByteArray("DATA", chunk);
                msgData.putInt("DATASQN", sqn);
                msgData.putInt("MESHREQUESTID", getUniqueHandle());
                msgData.putInt("DEVICEID", rxDeviceId);

                msg.setData(msgData);
                msg.sendToTarget();
            }

            // Acknowledge packet regardless...
            Packet rxPkt = McpCodec.getInstance().buildPacket(10,
                                                               (byte) 114,
                                                               McpCodec.getInstance().getLocalDeviceId(),
                                                               rxDeviceId);
            // The ack always reports receivedBytes, which tells the sender where to resume.
            // Accepting an 8-byte chunk at offset 8 gives 16, and a duplicate chunk at offset 0
            // also gets 16.
            rxPkt.writeInt(receivedBytes, 8, 2, true);
            return rxPkt;
        }
    }

    // Forward a data report to the upper layer.
    private final class DataReportState extends StateHandler {
        @Override
        Packet process(Packet command, Bundle dataBundle) {
            // We can now send the report to the upper layer.
            byte[] chunk = command.readBytes(8, command.getLength() - 8, false);
            int rxDeviceId = command.readInt(3, 2, true);

            // The whole payload from byte 8 is posted at once as message 214, with no
            // acknowledgement, and the request ends.
            Message msg = Message.obtain(getHandlerRef(), 214);
            Bundle msgData = new Bundle();
            msgData.putByteArray("DATA", chunk);
            msgData.putInt("DEVICEID", rxDeviceId);
            msgData.putInt("MESHREQUESTID", getUniqueHandle());
            msg.setData(msgData);
            msg.sendToTarget();

            finish();
            return null;
        }
    }

    // This isn't a handler as such, but resets the stream offset and sets the worker
    // running when a request to send a data stream has been received.
    private class ResetState extends CommandHandler {
        @Override
        void handle(Bundle parameters) {
            // Restarts the outgoing page offset at zero before the first acknowledgement arrives
            // and starts the worker running.
            streamOffset = 0;
            setRunning(true);
        }
    }

    // Send the data stream in pages of up to 8 bytes.
    private class DataStreamSendState extends StateHandler {
        @Override
        Packet process(Packet command, Bundle commandData) {
            Packet packet;
            int pageSize = 8;
            byte[] data;
            int pageOffset;
            int remaining;

            // The bytes to send come from the request data under "DATASTREAM"; if they are
            // missing, the request ends with no reply.
            if ((commandData == null) || !commandData.containsKey("DATASTREAM")) {
                Log.e("Mesh:McpStateMachine","Failed to get state data!");
                finish();
                return null;
            } else {
                data = commandData.getByteArray("DATASTREAM");
            }

            int rxDeviceId = command.readInt(3, 2, true);
            // Bytes 8-9 of the incoming 114 hold the offset the peer has received up to, the same
            // value DataChunkState writes, and that offset chooses what is sent next.
            pageOffset = command.readInt(8, 2, true);
            if (pageOffset < data.length) {
                // Send data (we know how much remains)
                streamOffset = pageOffset;
                remaining = data.length - streamOffset;
                // Example with 20 bytes of data: ack 0 sends bytes 0-7 in an 18-byte packet, ack 8
                // sends bytes 8-15, ack 16 sends the last 4 bytes in a 14-byte packet, and ack 20
                // triggers the end notice.
                pageSize = Math.min(remaining, 8);

                // Page packet: opcode 113, offset in bytes 8-9, data from byte 10, the layout
                // DataChunkState parses.
                packet = McpCodec.getInstance().buildPacket(10 + pageSize, (byte) 113, McpCodec.getInstance().getLocalDeviceId(), rxDeviceId);
                packet.writeInt(streamOffset, 8, 2, true);
                packet.writeBytes(data, streamOffset, 10, pageSize, false);
            } else {
                // End notification.
                packet = McpCodec.getInstance().buildPacket(10, (byte) 112, McpCodec.getInstance().getLocalDeviceId(), rxDeviceId);
                // The end notice is an opcode 112 length packet, the form DataLengthState reads.
                // State 6 then waits for the closing acknowledgement.
                packet.writeInt(commandData.getByteArray("DATASTREAM").length, 8, 2, true);
                setState(6);
            }

            return packet;
        }
    }

    // Finally notify the upper layer when the transmit has completed successfully.
    private class StreamCompleteState extends StateHandler {
        @Override
        Packet process(Packet command, Bundle commandData) {
            byte[] data;
            int length = command.readInt(8, 2, true);

            data = commandData.getByteArray("DATASTREAM");
            // Completion needs the acknowledged length to equal the whole stream. Any other value
            // returns null without finishing, and the machine stays in FLUSH END for the next 114.
            if ((data != null) && (data.length == length)) {
                finish();
                // The device id here comes from the request data, not from the packet.
                int rxDeviceId = commandData.getInt("DEVICEID");
                Message msg = Message.obtain(getHandlerRef(), getClientResponse());
                Bundle msgData = new Bundle();
                msgData.putInt("MESHREQUESTID", getUniqueHandle());
                msgData.putInt("DEVICEID", rxDeviceId);
                msgData.putByteArray("DATA", data);
                msg.setData(msgData);
                msg.sendToTarget();
            }
            return null;
        }
    }

    private class DeviceInfoState extends StateHandler {
        @Override
        Packet process(Packet command, Bundle parameters) {
            int offset = 8;
            // Byte 8 is the info type, echoed as DEVICEINFO, and its fields start at byte 9.
            byte infoType = command.getByte(offset);
            Bundle dataBundle = new Bundle();
            dataBundle.putInt("MESHREQUESTID", getUniqueHandle());
            dataBundle.putInt("DEVICEID", command.readInt(3, 2, true));
            dataBundle.putInt("DEVICEINFO", infoType);

            // VID_PID_VERSION: vendor id at bytes 9-10, product id at 11-12, and four version
            // bytes at 13-16.
            if (infoType == DeviceCommands.CharacteristicType.VID_PID_VERSION.ordinal()) {
                offset++;
                int vidInformation = command.readInt(offset, 2, true);
                int pidInformation = command.readInt(offset + 2, 2, true);
                byte[] versionInformation = command.readBytes(offset + 4, 4, true);
                dataBundle.putInt("VIDINFORMATION", vidInformation);
                dataBundle.putInt("PIDINFORMATION", pidInformation);
                dataBundle.putByteArray("VERSIONINFORMATION", versionInformation);
            } else {
                long deviceInfo;

                // APPEARANCE reads three bytes from byte 9; every other type is read as eight
                // bytes from byte 9.
                if (infoType == DeviceCommands.CharacteristicType.APPEARANCE.ordinal()) {
                    deviceInfo = command.readLong(offset + 1, 3, true);
                } else {
                    deviceInfo = command.readLong(offset + 1, 8, true);
                }

                dataBundle.putLong("DEVICEINFORMATION", deviceInfo);
            }
            finish();
            Message msg = Message.obtain(getHandlerRef(), getClientResponse());
            msg.setData(dataBundle);
            msg.sendToTarget();

            return null;
        }
    }

    private class SensorValueState extends StateHandler {
        @Override
        Packet process(Packet command, Bundle parameters) {
            int offset = 8;

            // The first setting starts at byte 8. If it does not parse, nothing is posted, but the
            // request still finishes.
            TemperatureSetting sensorValue1 = readTemperatureSetting(command, offset);
            if (sensorValue1 != null) {
                // Example: if the first setting's getByteSize() is 2, it occupies bytes 8-11, so
                // the second setting is read from byte 12.
                offset += sensorValue1.getByteSize() + 2; // extra 2 bytes for field representing type of sensor
                TemperatureSetting sensorValue2 = readTemperatureSetting(command, offset);

                int deviceId = command.readInt(3, 2, true);
                Bundle data = new Bundle();
                // This handler always posts 217, whereas most handlers here post
                // getClientResponse().
                Message msg = Message.obtain(getHandlerRef(), 217);
                data.putInt("MESHREQUESTID", getUniqueHandle());
                data.putInt("DEVICEID", deviceId);
                data.putParcelable("SENSORVALUE1", sensorValue1);

                // The second setting is optional, so SENSORVALUE2 is added only when it parsed.
                if (sensorValue2 != null) {
                    data.putParcelable("SENSORVALUE2", sensorValue2);
                }
                msg.setData(data);
                msg.sendToTarget();
            }
            finish();

            return null;
        }
    }

    private class ActuatorValueState extends StateHandler {
        @Override
        Packet process(Packet command, Bundle parameters) {
            int offset = 8;

            // The two bytes at 8-9 are posted unchanged under SENSORTYPE.
            int deviceType = command.readInt(offset, 2, true);

            int deviceId = command.readInt(3, 2, true);
            Bundle data = new Bundle();
            Message msg = Message.obtain(getHandlerRef(), getClientResponse());
            data.putInt("DEVICEID", deviceId);
            data.putInt("MESHREQUESTID", getUniqueHandle());
            data.putInt("SENSORTYPE", deviceType);
            msg.setData(data);
            msg.sendToTarget();

            finish();

            return null;
        }
    }

    private class SensorTypesState extends StateHandler {
        @Override
        Packet process(Packet command, Bundle parameters) {
            // The payload runs from byte 8 up to, but not including, the last byte of the packet.
            int numberOfTypes = command.getLength() - 8 - 1;
            byte[] rawBytes = command.readBytes(8, numberOfTypes, false);

            int fieldLengthInBytes = 2;
            // Integer division drops an odd trailing byte. A 14-byte packet gives 5 payload bytes,
            // hence 2 pairs, and the fifth byte is ignored.
            int sensorNumber = rawBytes.length / fieldLengthInBytes;
            ArrayList<Integer> sensorList = new ArrayList<>();
            for(int n=0; n<sensorNumber; n++){
                int startIndex = n * fieldLengthInBytes;
                byte[] sensorAsBytes = Arrays.copyOfRange(rawBytes, startIndex, startIndex + fieldLengthInBytes);
                TemperatureType temperatureType = toSensorType(sensorAsBytes);
                // Unknown type numbers are left out, so the list can be shorter than the number of
                // pairs.
                if (temperatureType != null) {
                    sensorList.add(temperatureType.ordinal());
                }
            }

            Bundle data = new Bundle();
            Message msg = Message.obtain(getHandlerRef(), getClientResponse());
            data.putInt("MESHREQUESTID", getUniqueHandle());
            data.putIntegerArrayList("SENSORTYPES", sensorList);
            msg.setData(data);
            msg.sendToTarget();

            finish();

            return null;
        }
    }

    private class ActuatorTypesState extends StateHandler {
        @Override
        Packet process(Packet command, Bundle parameters) {
            // Parsing is identical to SensorTypesState: pairs from byte 8, the last packet byte
            // excluded, and unknown types skipped via toSensorType.
            int numberOfTypes = command.getLength() - 8 - 1;
            byte[] rawBytes = command.readBytes(8, numberOfTypes, false);

            int fieldLengthInBytes = 2;
            int actuatorNumber = rawBytes.length / fieldLengthInBytes;
            ArrayList<Integer> actuatorList = new ArrayList<>();
            for(int n=0; n<actuatorNumber; n++){
                int startIndex = n * fieldLengthInBytes;
                byte[] actuatorAsBytes = Arrays.copyOfRange(rawBytes, startIndex, startIndex + fieldLengthInBytes);
                TemperatureType temperatureType = toSensorType(actuatorAsBytes);
                if (temperatureType != null) {
                    actuatorList.add(temperatureType.ordinal());
                }
            }

            Bundle data = new Bundle();
            Message msg = Message.obtain(getHandlerRef(), getClientResponse());
            data.putInt("MESHREQUESTID", getUniqueHandle());
            // The actuator list is posted under the "SENSORTYPES" key, the same key
            // SensorTypesState uses.
            data.putIntegerArrayList("SENSORTYPES", actuatorList);
            msg.setData(data);
            msg.sendToTarget();

            finish();

            return null;
        }
    }
}
