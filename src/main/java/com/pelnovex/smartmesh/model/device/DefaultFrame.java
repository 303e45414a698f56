package com.pelnovex.smartmesh.model.device;

/**
 * Fallback that FrameFactory returns for every appearance it does not list.
 */
public class DefaultFrame extends BaseFrame {
}
