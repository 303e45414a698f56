package com.pelnovex.smartmesh.model.device;

/**
 * Adds nothing to BaseFrame. FrameFactory returns it for appearances 4194 and 4195.
 */
public class SensorFrame extends BaseFrame {
}
