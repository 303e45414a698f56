package com.pelnovex.smartmesh.model.device;

public class ControlFrame extends BaseFrame {
    /**
     * Status starts at 1 here, unlike the 0 default of BaseFrame.status.
     */
    private int ctrlStatus = 1;
    private int ctrlFlags;

    @Override
    public int getFlags() {
        return ctrlFlags;
    }

    @Override
    public int getStatus() {
        return ctrlStatus;
    }

    @Override
    public void setFlags(int flags) {
        this.ctrlFlags = flags;
    }

    @Override
    public void setStatus(int status) {
        this.ctrlStatus = status;
    }
}
