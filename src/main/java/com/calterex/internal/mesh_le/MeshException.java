/*
 * A checked exception, so callers must catch or declare it; only this package can create it.
 */
package com.calterex.internal.mesh_le;

/**
 * A failure inside the mesh stack, such as a failed cipher step. The packet concerned is dropped.
 */
class MeshException extends Exception {
    MeshException(String message) {
        super(message);
    }
}
