package com.calterex.internal.mesh.client.api;

/**
 * Raised by the REST client when a request cannot be built or a reply cannot be decoded.
 * Unchecked: the API classes rethrow it from callbacks and methods that declare nothing.
 */
public class ApiException extends RuntimeException {

	/**
	 * HTTP status (or 500 for a decoding failure) that caused the exception.
	 */
	private int code = 0;

	public ApiException(int code, String message) {
		super(message);
		this.code = code;
	}
}
