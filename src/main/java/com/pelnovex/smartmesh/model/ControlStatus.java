package com.pelnovex.smartmesh.model;

public class ControlStatus {
    private int mode;
    private int nodeId;
    private String nodeName;
    // state code; the setters below switch it when they accept a value
    private int state = 0;

    private int level;
    private int temperature;
    private float hue;
    private float saturation;
    private float power;
    private float ratio;
    private boolean enabled;

    private int groupId;

    public int getMode() {
        return mode;
    }

    public float getPower() {
        return power;
    }

    public int getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getTemperature() {
        return temperature;
    }

    public float getHue() {
        return hue;
    }

    public int getState() {
        return state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getSaturation() {
        return saturation;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getLevel() {
        return level;
    }

    public float getRatio() {
        return ratio;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * -1 means no value, and then neither power nor state changes. Power, hue and saturation set
     * state 2, ratio sets 3 and temperature sets 4.
     */
    public void setPower(float power) {
        if(power != -1) {
            this.power = power;
            this.state = 2;
        }
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * Every value except -1, including 0 or other negatives, is stored and sets state 4.
     */
    public void setTemperature(int temperature) {
        if(temperature != -1) {
            this.state = 4;
            this.temperature = temperature;
        }

    }

    public void setHue(float hue) {
        if(hue != -1) {
            this.state = 2;
            this.hue = hue;
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Only disabling changes state, to 1. Enabling stores the flag but keeps whatever state an
     * earlier setter left.
     */
    public void setEnabled(boolean enabled) {
        if(!enabled) {
            this.state = 1;
        }
        this.enabled = enabled;
    }

    public void setSaturation(float saturation) {
        if(saturation != -1) {
            this.saturation = saturation;
            this.state = 2;
        }
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The last accepted setter decides state. For example, setRatio(0.5f) followed by setHue(10f)
     * leaves state 2.
     */
    public void setRatio(float ratio) {
        if(ratio != -1) {
            this.state = 3;
            this.ratio = ratio;
        }
    }
}
