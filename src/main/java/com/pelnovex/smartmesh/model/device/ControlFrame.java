/*
 * Device frame whose brightness and switch state live in its own fields. Values passed to the
 * overridden setters come back from the overridden getters and never reach BaseFrame's copies.
 */
package com.pelnovex.smartmesh.model.device;

public class ControlFrame extends BaseFrame {
    /**
     * The switch state starts at 1 here, unlike the 0 default of BaseFrame.switchState.
     */
    private int ctrlSwitchState = 1;
    private int ctrlBrightness;

    @Override
    public int getBrightness() {
        return ctrlBrightness;
    }

    @Override
    public int getSwitchState() {
        return ctrlSwitchState;
    }

    @Override
    public void setBrightness(int brightness) {
        this.ctrlBrightness = brightness;
    }

    @Override
    public void setSwitchState(int switchState) {
        this.ctrlSwitchState = switchState;
    }
}
