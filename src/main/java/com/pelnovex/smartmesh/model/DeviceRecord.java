package com.pelnovex.smartmesh.model;

import com.pelnovex.smartmesh.util.ByteArrayUtils;

/**
 * Plain holder for one group entry. Every field keeps its Java default (null or 0) until a setter
 * runs, and setDeviceIds stores the caller's array reference, not a copy.
 */
public class DeviceRecord {
    private String name;
    private String label;
    private int appearanceType;
    private int groupId;
    private int groupNameId;
    private int [] deviceIds;
    private int switchState;

    public int getAppearanceType() {
        return appearanceType;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getGroupNameId() {
        return groupNameId;
    }

    public String getName() {
        return name;
    }

    public int [] getDeviceIds() {
        return deviceIds;
    }

    /**
     * Calls ByteArrayUtils.toByteArray on the current deviceIds array each time, so later changes to
     * deviceIds show up in the next result.
     */
    public byte[] getDeviceIdBytes() {
        return ByteArrayUtils.toByteArray(deviceIds);
    }

    public int getSwitchState() {
        return switchState;
    }

    public void setAppearanceType(int appearanceType) {
        this.appearanceType = appearanceType;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setGroupNameId(int groupNameId) {
        this.groupNameId = groupNameId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDeviceIds(int[] deviceIds) {
        this.deviceIds = deviceIds;
    }

    public void setSwitchState(int switchState) {
        this.switchState = switchState;
    }

}
