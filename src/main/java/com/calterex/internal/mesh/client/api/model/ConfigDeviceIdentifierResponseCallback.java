/*
 * Ack handler typed to ConfigDeviceIdentifierResponse; test status for 0 before using the
 * response, which is null in every other case.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded ConfigDeviceIdentifierResponse, or the HTTP status
 * that ended the wait with a null ConfigDeviceIdentifierResponse. error is the error body of the first reply, if any.
 */
public interface ConfigDeviceIdentifierResponseCallback {
	void onAckReceived(ConfigDeviceIdentifierResponse response, int status, int requestId, ErrorResponse error);
}
