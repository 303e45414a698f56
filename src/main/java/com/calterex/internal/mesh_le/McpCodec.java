/*
 * Encodes and decodes mesh control packets, the path LightingCommands uses. buildPacket writes the
 * shared header: a 3-byte nonce, 2-byte source and destination, and the opcode. The nonce and
 * sequence counters give each packet fresh values; unwrap encrypts outgoing payloads with NETKEY,
 * and onRawData decrypts incoming ones in place. getMachineId derives the key that pairs a reply
 * with its request. The static block registers the response layouts used to parse received
 * attributes. disabledIds is also read by PacketRouter before sending.
 */
package com.calterex.internal.mesh_le;

import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mesh Control Protocol message encoder/decoder
 * @hide
 * 
 */
final class McpCodec extends MeshMessageThread {

    final static byte[] zeroBlock = new byte[8];

    private static McpCodec instance =
            new McpCodec();
    /**
     * Starts at 0x8000 until setLocalDeviceId replaces it; both accessors synchronize on the
     * instance.
     */
    private short localDeviceId = (short)0x8000;
    /**
     * Only the low 24 bits are used, matching the 3-byte nonce field.
     */
    private AtomicInteger nonceCounter = new AtomicInteger(0);
    private AtomicInteger sequenceCounter = new AtomicInteger(0);
    private SparseArray<Long> idMap = new SparseArray<Long>();
    // 16-bit addresses of disabled devices: nothing is sent to them and nothing from them is handled.
    final Set<Integer> disabledIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    // control language fields
    private final static int OFFSET_NONCE = 0;
    private final static int OFFSET_SOURCE = 3;
    private final static int OFFSET_DESTINATION = 5;
    /**
     * The byte after this opcode holds the sub-opcode in messages that have one.
     */
    private final static int OFFSET_STD_OPCODE = 7;


    static {
        // Each layout gives byte offsets from the packet start. Plain-opcode layouts place fields
        // from byte 8, right after the opcode, while defineWithSubcode layouts start at 9 because
        // byte 8 holds the sub-opcode.
        AttributeDefinitions.define((byte)10, 202
        ).addField(AttributeDefinitions.DataType.LONG, 8, 8, "UUIDHASH64");

        AttributeDefinitions.define((byte)14, 203
        ).addField(AttributeDefinitions.DataType.INT, 8, 1, "MODELNO"
        ).addField(AttributeDefinitions.DataType.INT, 9, 1, "NUMGROUPIDS");

        AttributeDefinitions.define((byte)17, 204
        ).addField(AttributeDefinitions.DataType.INT, 8, 1, "MODELNO"
        ).addField(AttributeDefinitions.DataType.INT, 9, 1, "GROUPINDEX"
        ).addField(AttributeDefinitions.DataType.INT, 11, 2, "GROUPID");

        AttributeDefinitions.define((byte)121, 206
        ).addField(AttributeDefinitions.DataType.INT, 8, 2, "FWVERMAJ"
        ).addField(AttributeDefinitions.DataType.INT, 10, 2, "FWVERMIN");

        AttributeDefinitions.defineWithSubcode((byte)-119, (byte)5, 208
        ).addField(AttributeDefinitions.DataType.INT, 9, 1, "POWERSTATE");

        // This (-118, 8) layout is the status reply that LightingCommands waits for through
        // sendCommand.
        AttributeDefinitions.defineWithSubcode((byte)-118, (byte)8, 207
        ).addField(AttributeDefinitions.DataType.INT, 9, 1, "POWERSTATE"
        ).addField(AttributeDefinitions.DataType.INT, 10, 1, "LEVEL"
        ).addField(AttributeDefinitions.DataType.INT, 11, 1, "RED"
        ).addField(AttributeDefinitions.DataType.INT, 12, 1, "GREEN"
        ).addField(AttributeDefinitions.DataType.INT, 13, 1, "BLUE"
        ).addField(AttributeDefinitions.DataType.INT, 14, 2, "COLORTEMP"
        ).addField(AttributeDefinitions.DataType.INT, 16, 1, "SUPPORTS");

        AttributeDefinitions.defineWithSubcode((byte)-126, (byte)1, 210
        ).addField(AttributeDefinitions.DataType.INT, 9, 4, "PINGAB"
        ).addField(AttributeDefinitions.DataType.INT, 13, 1, "PINGTTL"
        ).addField(AttributeDefinitions.DataType.INT, 14, 1, "PINGRSSI");

        AttributeDefinitions.defineWithSubcode((byte)-124, (byte)1, 211
        ).addField(AttributeDefinitions.DataType.BOOLEAN, 9, 1, "ATTRACTATT");

        AttributeDefinitions.defineWithSubcode((byte)-127, (byte)2, 205
        ).addField(AttributeDefinitions.DataType.INT, 9, 2, "RELAYENABLED"
        ).addField(AttributeDefinitions.DataType.INT, 11, 2, "BEARERENABLED"
        ).addField(AttributeDefinitions.DataType.INT, 13, 2, "PROMISCUOUS");

        AttributeDefinitions.defineWithSubcode((byte)-125, (byte)1, 222
        ).addField(AttributeDefinitions.DataType.INT, 9, 1, "BATTERYLEVEL"
        ).addField(AttributeDefinitions.DataType.INT, 10, 1, "BATTERYSTATE");

        AttributeDefinitions.define((byte)36, 219
        ).addField(AttributeDefinitions.DataType.INT, 8, 2, "SENSORTYPE"
        ).addField(AttributeDefinitions.DataType.INT, 10, 1, "REPEAT_INTERVAL");

        AttributeDefinitions.define((byte)8, 227
        ).addField(AttributeDefinitions.DataType.INT, 8, 2, "TXINTERVAL"
        ).addField(AttributeDefinitions.DataType.INT, 10, 2, "TXDURATION"
        ).addField(AttributeDefinitions.DataType.INT, 12, 1, "RXDUTYCYCLE"
        ).addField(AttributeDefinitions.DataType.INT, 13, 1, "TXPOWER"
        ).addField(AttributeDefinitions.DataType.INT, 14, 1, "TTL");
    }

    private McpCodec() {
        super(true);
        /* Seed least significant 24 bits of nonce counter with a
         * run time generated random value. */
        SecureRandom random = new SecureRandom();

        // Masking to 24 bits keeps the seed inside the 3-byte nonce range, so each run's nonces
        // start at a random point.
        nonceCounter.set(random.nextInt() & 0x00ffffff);
    }

    private long readBigEndianId(int source, Packet p) {

        // source field shifted into the high 16 bits, destination field in the low 16 bits
        long sourceId = p.readInt(OFFSET_SOURCE, 2, true) & 0xffffL;
        long destinationId = p.readInt(OFFSET_DESTINATION, 2, true) & 0xffffL;
        // For source 0x8000 and destination 0x0005, this gives 0x80000005.
        sourceId = sourceId << 16;
        return sourceId | destinationId;
    }

    static McpCodec getInstance() {
        return instance;
    }

    private long readLittleEndianId(int source, Packet p) {

        // source field in the low 16 bits, destination field shifted into the high 16 bits
        long sourceId = p.readInt(OFFSET_SOURCE, 2, true) & 0xffffL;
        long destinationId = p.readInt(OFFSET_DESTINATION, 2, true) & 0xffffL;
        // For a reply from 0x0005 to 0x8000, this also gives 0x80000005, the value readBigEndianId
        // gives for the request that went the other way.
        destinationId = destinationId << 16;
        return sourceId | destinationId;
    }

    @Override
    int getDeviceId(Packet p){
        // Returns the destination field, whereas getSourceDeviceId returns the source field.
        return p.readInt(OFFSET_DESTINATION, 2, true);
    }

    @Override
    long getMachineId(int source, Packet p, boolean sending) {
        // Most opcodes pair a 16-bit device id with the packet's last byte through
        // ByteUtils.packLong, so packets with equal machine ids share one worker key.
        byte opcode = p.getByte(OFFSET_STD_OPCODE);
        int reqOffset;

        // opcode 0x82: the following byte selects the byte order of the id
        if (opcode == (byte)0x82) {
            byte order = p.getByte(OFFSET_STD_OPCODE + 1);
            if (order == 0) {
                return readBigEndianId(source, p);
            }
            if (order == 1) {
                return readLittleEndianId(source, p);
            }
            return 0;
        }

        // Any opcode not listed below is given the source id and the packet checksum.
        switch(opcode)
        {
            // These opcodes key on the source field and the next group on the destination field;
            // both then add the checksum.
            case 0x20:
            case 0x22:
            case 0x23:
            case 0x25:
            case 0x27:
            case 0x30:
            case 0x33:
                reqOffset = OFFSET_SOURCE;
                break;
            case 0x21:
            case 0x24:
            case 0x28:
            case 0x31:
            case 0x34:
                reqOffset = OFFSET_DESTINATION;
                break;
            case 0x70:
            case 0x71:
            case 0x72:
                // Sending uses the big-endian form and receiving the little-endian one, which
                // swaps source and destination, so a request and its reply between the same two
                // devices give the same machine id.
                if (sending) {
                    return readBigEndianId(source, p);
                }
                else {
                    return readLittleEndianId(source, p);
                }
            default:
                // Here the caller's source argument is used as is, rather than a field read from
                // the packet.
                return ByteUtils.packLong(source, readChecksum(p));
        }

        source = p.readInt(reqOffset, 2, true);
        return ByteUtils.packLong(source, readChecksum(p));
    }

    Packet buildPacket(
            final int size, final byte opcode, final int sourceId, final int destId) {

        final Packet result = new Packet(Packet.PacketType.MCP, size);
        // set the nonce
        result.writeLong(nextNonce(), OFFSET_NONCE, 3, true);
        result.writeInt(sourceId, OFFSET_SOURCE, 2, true);
        result.writeInt(destId, OFFSET_DESTINATION, 2, true);
        result.setByte(opcode, OFFSET_STD_OPCODE);

        return result;
    }

    @Override
    StateMachine createWorker(int deviceId, long machineId) {
        return new McpStateMachine(deviceId, machineId, workerHandler);
    }

    synchronized void setLocalDeviceId(final short deviceId) {
        localDeviceId = deviceId;
    }

    /**
     * Despite its name, this encrypts: PacketRouter.handleOutgoing calls it to turn a plain
     * payload into the bytes it MACs and sends.
     */
    @Override
    protected byte[] unwrap(byte[] unwrapped) throws MeshException {
        // need to encrypt this packet
        return CcmCipher.encrypt(unwrapped, MeshSecurity.getKey("NETKEY"));
    }

    @Override
    int getSourceDeviceId(Packet incoming) {
        return incoming.readInt(OFFSET_SOURCE, 2, true);
    }

    /**
     * Masking after incrementAndGet wraps the nonce: a counter at 0xFFFFFF yields 0 next, and an
     * int overflow into negative values still masks to a 24-bit value.
     */
    long nextNonce() {
        // atomically increment the nonce

        return nonceCounter.incrementAndGet() & 0x00ffffff;
    }

    @Override
    protected void onRawData(byte[] unwrapped) throws MeshException {
        // Decrypts into a new array and copies unwrapped.length bytes back over the input, so the
        // caller's array holds plain text afterwards; a decrypted result shorter than the input
        // makes System.arraycopy throw.
        System.arraycopy(CcmCipher.decrypt(unwrapped, MeshSecurity.getKey("NETKEY")), 0,
                unwrapped, 0, unwrapped.length);
    }

    /* rolling one-byte sequence number */
    byte nextSequence() {
        // atomically increment the sequence number
        return (byte)(sequenceCounter.incrementAndGet() & 0xff);
    }

    /**
     * Enables or disables the device with this 16-bit address. Returns false for an id that is
     * not a 16-bit address (the UUID hash of a device not yet associated), left to MaspCodec.
     */
    boolean setEnabled(int deviceId, boolean enabled) {
        // Any bit set in the upper half means the id is not a 16-bit address; for example,
        // 0x00010000 returns false, while 0x1234 is stored.
        if ((deviceId & 0xFFFF0000) != 0) {
            return false;
        }
        if (enabled) {
            disabledIds.remove(deviceId);
        } else {
            disabledIds.add(deviceId);
        }
        return true;
    }

    @Override
    boolean shouldIgnore(Packet incoming) {
        // Incoming packets are matched on the source field, while PacketRouter checks the
        // destination field of outgoing ones.
        if (disabledIds.contains(getSourceDeviceId(incoming))) {
            return true;
        }

        if (incoming.readInt(OFFSET_DESTINATION, 2, true) == 0) {
            return false;
        }
        else
            return false;
    }

    byte readChecksum(final Packet p) {
        //last byte is checksum
        byte[] data = p.copyPayload();

        // The checksum is the byte at getLength() - 1 of the payload copy.
        return data[p.getLength()-1];
    }

    synchronized short getLocalDeviceId() {
        return localDeviceId;
    }
}
