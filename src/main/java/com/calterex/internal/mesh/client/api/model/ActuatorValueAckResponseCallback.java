/*
 * One-method ack handler typed to ActuatorValueAckResponse; check status before reading the
 * response, which is null whenever status is nonzero.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded ActuatorValueAckResponse, or the HTTP status
 * that ended the wait with a null ActuatorValueAckResponse. error is the error body of the first reply, if any.
 */
public interface ActuatorValueAckResponseCallback {
	void onAckReceived(ActuatorValueAckResponse response, int status, int requestId, ErrorResponse error);
}
