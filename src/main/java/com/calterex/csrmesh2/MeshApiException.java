/*
 * Unchecked, so callers need not declare it; it stores only the message string.
 */
package com.calterex.csrmesh2;

/**
 * Thrown by the command classes when a cloud request cannot be made; carries the REST client's
 * message.
 */
public class MeshApiException extends RuntimeException {

    public MeshApiException(String message) {
        super(message);
    }
}
