package com.pelnovex.smartmesh.util;

/**
 * Shared address values. NONE marks the absence of an address.
 */
public class MeshConstants {

    /**
     * An invalid address.
     */
    public static int NONE = -1;

    /**
     * The base number of address.
     */
    public static int ADDRESS_BASE = 0x8000;
}
