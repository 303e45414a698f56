package com.pelnovex.smartmesh.model.device;

public class FrameFactory {
    /**
     * Appearance 4192 gives ControlFrame, and 4194 or 4195 give SensorFrame. Any other value, including
     * 0 or negatives, gives DefaultFrame.
     */
    public static BaseFrame createFrame(int appearance) {
        switch (appearance) {
            case 4192:
                return new ControlFrame();

            case 4195:
            case 4194:
                return new SensorFrame();

            default:
                return new DefaultFrame();
        }
    }
}
