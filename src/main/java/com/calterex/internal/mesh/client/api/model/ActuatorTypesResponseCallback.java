/*
 * Single-method interface, so a lambda or anonymous class can take the ack of any request answered
 * with an ActuatorTypesResponse.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded ActuatorTypesResponse, or the HTTP status
 * that ended the wait with a null ActuatorTypesResponse. error is the error body of the first reply, if any.
 */
public interface ActuatorTypesResponseCallback {
	void onAckReceived(ActuatorTypesResponse response, int status, int requestId, ErrorResponse error);
}
