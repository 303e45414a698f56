/*
 * Unchecked exception that keeps only the message.
 */
package com.calterex.internal.mesh.client.api;

/**
 * Raised by the REST client when a request cannot be built or a reply cannot be decoded.
 * Unchecked: the API classes rethrow it from callbacks and methods that declare nothing.
 */
public class ApiException extends RuntimeException {

	/**
	 * The int code is dropped; getMessage is all a catcher can read.
	 */
	public ApiException(int code, String message) {
		super(message);
	}
}
