/*
 * Holds one mesh packet as a typed byte payload, plus the transport bookkeeping that travels with
 * it: TTL, timeout, retry count, status and a sequence number. Callers build a packet, fill fields
 * at byte offsets through the ByteUtils-backed read and write helpers, and pass it on. The
 * Parcelable methods let it be carried inside a Bundle, which is how StateMachine moves packets
 * onto its own thread. TTL and timeout are read from PacketRouter whenever a packet is constructed
 * from values, so they follow that router's current settings.
 */
package com.calterex.internal.mesh_le;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

final class Packet implements Parcelable {
    
    /**
     * Only the ordinal is written to a Parcel, so inserting or reordering constants changes how
     * already-parcelled packets are read back.
     */
    protected static enum PacketType {
    	UNKNOWN,
    	MTL, 	// MTL packet
    	MASP, 	// MASP packet
    	MCP 	// MCP packet
    }

    /**
     * Shared by all packets. The first packet built through a numbering constructor gets 1, the
     * next 2, and so on.
     */
    private static AtomicLong sequenceCounter = new AtomicLong(0);

    private PacketType type;
    private byte[] payload;

    /**
     * Starts at PacketRouter's retry count and is lowered by each send in StateMachine. That makes
     * it the budget of remaining sends.
     */
    private int ttl;
    private long timeoutMs;
    private int retryCount;
    private int status;
    private long sequenceNumber;

    /**
     * The payload starts zero-filled at the given length. ttl and timeout are read from
     * PacketRouter at creation.
     */
    Packet(PacketType type, int length) {
        this.type = type;
        this.payload = new byte[length];
        // TTL is seeded from the router's retry count, not from a separate TTL setting.
        this.ttl = PacketRouter.getInstance().getRetryCount();
        this.timeoutMs = PacketRouter.getInstance().getTimeoutMs(); 
        this.retryCount = 0;
        this.sequenceNumber = sequenceCounter.incrementAndGet();
    }

    /**
     * Copies data, so later changes to the caller's array do not reach this packet. A null array
     * throws NullPointerException.
     */
    Packet(PacketType type, byte[] data, int retryCount) {
        this.type = type;
        this.payload = new byte[data.length];
        System.arraycopy(data, 0, this.payload, 0, data.length);
        this.ttl = PacketRouter.getInstance().getRetryCount();
        this.timeoutMs = PacketRouter.getInstance().getTimeoutMs();
        this.retryCount = retryCount;
        this.sequenceNumber = sequenceCounter.incrementAndGet();
    }

    /**
     * Keeps the given sequence number and leaves the shared counter untouched. The byte status
     * widens with sign, so (byte)0xFF becomes -1.
     */
    Packet(PacketType type, byte[] data, int retryCount, byte status, long sequenceNumber) {
        this.type = type;
        this.payload = new byte[data.length];
        System.arraycopy(data, 0, this.payload, 0, data.length);
        this.ttl = PacketRouter.getInstance().getRetryCount();
        this.timeoutMs = PacketRouter.getInstance().getTimeoutMs();
        this.retryCount = retryCount;
        this.status = status;
        this.sequenceNumber = sequenceNumber;
    }
    
    PacketType getType() {
        return this.type;
    }

    void setTtl(int ttl) {
        this.ttl = ttl;
    }

    short readShort(int offset, int length, boolean bigendian) {
        return ByteUtils.readShort(this.payload, offset, length, bigendian);
    }

    void writeInt(int value, int offset, int length, boolean bigendian) {
        ByteUtils.writeInt(value, this.payload, offset, length, bigendian);
    }

    void writeLong(long value, int offset, int length, boolean bigendian) {
        ByteUtils.writeLong(value, this.payload, offset, length, bigendian);
    }

    void writeBytes(byte[] value, int srcOffset, int dstOffset, int length, boolean bigendian) {
        ByteUtils.copyBytes(value, srcOffset, this.payload, dstOffset, length, bigendian);
    }

    /**
     * Returns a fresh array. When bigendian is set, the copied bytes are reversed, so stored 01 02
     * come back as 02 01. An offset or length beyond the payload throws IndexOutOfBoundsException.
     */
    byte[] readBytes(int offset, int length, boolean bigendian) {
        byte[] data = new byte[length];

        System.arraycopy(this.payload, offset, data, 0, length);

        if (bigendian) {
            ByteUtils.reverseBytes(data);
        }

        return data;
    }

    byte getByte(int offset) {
        return this.payload[offset];
    }

    void setByte(byte value, int offset) {
        this.payload[offset] = value;
    }

    int readInt(int offset, int length, boolean bigendian) {
        return ByteUtils.readInt(this.payload, offset, length, bigendian);
    }

    long readLong(int offset, int length, boolean bigendian) {
        return ByteUtils.readLong(this.payload, offset, length, bigendian);
    }

    void copyPayloadIn(byte[] data, int srcOffset, int dstOffset, int length) {
        System.arraycopy(data, srcOffset, this.payload, dstOffset, length);
    }

    void copyPayloadOut(int srcOffset, byte[] data, int dstOffset, int length) {
        System.arraycopy(this.payload, srcOffset, data, dstOffset, length);
    }

    int getStatus() {
        return this.status;
    }

    int getTtl() {
        return this.ttl;
    }

    long getSequenceNumber() {
        return this.sequenceNumber;
    }

    long getTimeoutMs() {
        return this.timeoutMs;
    }

    int getRetryCount() {
        return this.retryCount;
    }

    int getLength() {
        return this.payload.length;
    }

    /**
     * Stops at zero: a packet with TTL 0 stays at 0 and returns 0, never a negative value.
     */
    int decrementTtl() {
        if (this.ttl > 0) {
            this.ttl--;
        }

        return this.ttl;
    }

    /**
     * Gives an independent copy, so the caller cannot alter this packet's bytes through it.
     */
    byte[] copyPayload() {
        byte[] data = new byte[this.payload.length];

        System.arraycopy(this.payload, 0, data, 0, this.payload.length);

        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one side must be
     * mirrored in the other.
     */
    Packet(Parcel in) {
        // The stored ordinal indexes PacketType.values(). An ordinal outside that range throws
        // ArrayIndexOutOfBoundsException.
        this.type = PacketType.values()[in.readInt()];
        this.payload = in.createByteArray();
        this.ttl = in.readInt();
        this.timeoutMs = in.readLong();
        this.retryCount = in.readInt();
        this.status = in.readInt();
        this.sequenceNumber = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(this.type.ordinal());
        dest.writeByteArray(this.payload);
        dest.writeInt(this.ttl);
        dest.writeLong(this.timeoutMs);
        dest.writeInt(this.retryCount);
        dest.writeInt(this.status);
        dest.writeLong(this.sequenceNumber);
    }

    /**
     * Parcelable requires this static CREATOR, which is used when reading a Packet back out of a
     * Parcel.
     */
    public static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {
        public Packet createFromParcel(Parcel in) {
            return new Packet(in);
        }

        public Packet[] newArray(int size) {
            return new Packet[size];
        }
    };
}
