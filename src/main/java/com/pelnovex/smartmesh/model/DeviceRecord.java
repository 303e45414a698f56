package com.pelnovex.smartmesh.model;

import com.pelnovex.smartmesh.util.ByteArrayUtils;

/**
 * Plain holder for one device entry. Every field keeps its Java default (null or 0) until a setter
 * runs, and setData stores the caller's array reference, not a copy.
 */
public class DeviceRecord {
    private String name;
    private String label;
    private int type;
    private int channel;
    private int address;
    private int [] data;
    private int count;

    public int getType() {
        return type;
    }

    public int getChannel() {
        return channel;
    }

    public int getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int [] getData() {
        return data;
    }

    /**
     * Calls ByteArrayUtils.toByteArray on the current data array each time, so later changes to
     * data show up in the next result.
     */
    public byte[] getDataBytes() {
        return ByteArrayUtils.toByteArray(data);
    }

    public int getCount() {
        return count;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setData(int[] data) {
        this.data = data;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
