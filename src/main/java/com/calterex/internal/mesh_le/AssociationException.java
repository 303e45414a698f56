/*
 * An unchecked exception, so callers need not declare it; only this package can construct it.
 */
package com.calterex.internal.mesh_le;

/**
 * Thrown when an association cannot start, e.g. while another one is still in progress.
 */
public class AssociationException extends RuntimeException {
    AssociationException(String message) {
        super(message);
    }
}
