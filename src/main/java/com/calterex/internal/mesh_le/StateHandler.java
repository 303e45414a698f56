/*
 * handle only forwards to process, so subclasses implement process and callers go through handle.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;

/**
 * Handles one incoming id in one State; returns the packet to send next, or null.
 */
abstract class StateHandler {
    abstract Packet process(Packet p, Bundle extras);

    Packet handle(Packet p, Bundle extras) {
        return process(p, extras);
    }
}
