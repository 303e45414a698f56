package com.pelnovex.smartmesh.model;

public class ControlStatus {
    private int appearance;
    private int deviceId;
    private String deviceName;
    // mode code; the setters below switch it when they accept a value
    private int mode = 0;

    private int sceneId;
    private int effect;
    private float green;
    private float red;
    private float blue;
    private float white;
    private boolean enabled;

    private int role;

    public int getAppearance() {
        return appearance;
    }

    public float getBlue() {
        return blue;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getEffect() {
        return effect;
    }

    public float getGreen() {
        return green;
    }

    public int getMode() {
        return mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getRed() {
        return red;
    }

    public int getRole() {
        return role;
    }

    public int getSceneId() {
        return sceneId;
    }

    public float getWhite() {
        return white;
    }

    public void setAppearance(int appearance) {
        this.appearance = appearance;
    }

    /**
     * -1 means no value, and then neither blue nor mode changes. Blue, green and red set
     * mode 2, white sets 3 and effect sets 4.
     */
    public void setBlue(float blue) {
        if(blue != -1) {
            this.blue = blue;
            this.mode = 2;
        }
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Every value except -1, including 0 or other negatives, is stored and sets mode 4.
     */
    public void setEffect(int effect) {
        if(effect != -1) {
            this.mode = 4;
            this.effect = effect;
        }

    }

    public void setGreen(float green) {
        if(green != -1) {
            this.mode = 2;
            this.green = green;
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only disabling changes mode, to 1. Enabling stores the flag but keeps whatever mode an
     * earlier setter left.
     */
    public void setEnabled(boolean enabled) {
        if(!enabled) {
            this.mode = 1;
        }
        this.enabled = enabled;
    }

    public void setRed(float red) {
        if(red != -1) {
            this.red = red;
            this.mode = 2;
        }
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * The last accepted setter decides mode. For example, setWhite(0.5f) followed by setGreen(10f)
     * leaves mode 2.
     */
    public void setWhite(float white) {
        if(white != -1) {
            this.mode = 3;
            this.white = white;
        }
    }
}
