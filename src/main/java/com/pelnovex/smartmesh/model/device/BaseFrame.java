package com.pelnovex.smartmesh.model.device;

import com.pelnovex.smartmesh.util.MeshConstants;

/**
 * Common fields of a mesh device. FrameFactory.createFrame picks the subclass by appearance.
 */
public abstract class BaseFrame {

    private final int capacity = 64;
    protected int appearance;
    protected int roleType;
    protected long authCode;
    protected int brightness;
    protected int coldValue;
    protected long deviceHash;
    protected int deviceId;

    protected int [] groupIds;
    protected String groupName;
    protected int groupNameId;
    protected String name;
    protected int switchState;
    protected byte[] uuid;
    protected int kind;
    protected int warmValue;

    /**
     * kind, appearance and authCode start at MeshConstants.NONE and roleType at 1212. All other numeric
     * fields start at 0 and references at null.
     */
    public BaseFrame() {
        this.kind = MeshConstants.NONE;
        this.appearance = MeshConstants.NONE;
        this.authCode = MeshConstants.NONE;
        this.roleType = 1212;
    }

    public void setUuid(byte[] uuid) {
        this.uuid = uuid;
    }

    public void setWarmValue(int warmValue) {
        this.warmValue = warmValue;
    }

    public int getAppearance() {
        return appearance;
    }

    public long getAuthCode() {
        return authCode;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getColdValue() {
        return coldValue;
    }

    public long getDeviceHash() {
        return deviceHash;
    }

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * groupIds and uuid are stored and returned as the same array references. Edits by a caller
     * change the frame.
     */
    public int[] getGroupIds() {
        return groupIds;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupNameId() {
        return groupNameId;
    }

    public String getName() {
        return name;
    }

    public int getRoleType() {
        return roleType;
    }

    public int getSwitchState() {
        return switchState;
    }

    public byte[] getUuid() {
        return uuid;
    }

    public int getWarmValue() {
        return warmValue;
    }

    public void setAppearance(int appearance) {
        this.appearance = appearance;
    }

    public void setAuthCode(long authCode) {
        this.authCode = authCode;
    }

    /**
     * ControlFrame overrides both accessors for brightness and switchState with its own fields. For such
     * frames, the brightness and switchState fields here are never written.
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setColdValue(int coldValue) {
        this.coldValue = coldValue;
    }

    public void setDeviceHash(long deviceHash) {
        this.deviceHash = deviceHash;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setGroupIds(int[] groupIds) {
        this.groupIds = groupIds;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupNameId(int groupNameId) {
        this.groupNameId = groupNameId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public void setSwitchState(int switchState) {
        this.switchState = switchState;
    }
}
