package com.pelnovex.smartmesh.model.device;

import com.pelnovex.smartmesh.util.MeshConstants;

/**
 * Common fields of a mesh frame. FrameFactory.createFrame picks the subclass by type code.
 */
public abstract class BaseFrame {

    private final int capacity = 64;
    protected int address;
    protected int protocol;
    protected long expiry;
    protected int flags;
    protected int sourceId;
    protected long timestamp;
    protected int sequence;

    protected int [] values;
    protected String label;
    protected int targetId;
    protected String message;
    protected int status;
    protected byte[] payload;
    protected int kind;
    protected int command;

    /**
     * kind, address and expiry start at MeshConstants.NONE and protocol at 1212. All other numeric
     * fields start at 0 and references at null.
     */
    public BaseFrame() {
        this.kind = MeshConstants.NONE;
        this.address = MeshConstants.NONE;
        this.expiry = MeshConstants.NONE;
        this.protocol = 1212;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getAddress() {
        return address;
    }

    public long getExpiry() {
        return expiry;
    }

    public int getFlags() {
        return flags;
    }

    public int getSourceId() {
        return sourceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * values and payload are stored and returned as the same array references. Edits by a caller
     * change the frame.
     */
    public int[] getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }

    public int getTargetId() {
        return targetId;
    }

    public String getMessage() {
        return message;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getCommand() {
        return command;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    /**
     * ControlFrame overrides both accessors for flags and status with its own fields. For such
     * frames, the flags and status fields here are never written.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setValues(int[] values) {
        this.values = values;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
