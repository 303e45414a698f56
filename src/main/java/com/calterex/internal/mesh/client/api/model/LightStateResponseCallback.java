/*
 * Listener for a light state reply; with a non-zero status, response is null and only error may
 * carry detail.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded LightStateResponse, or the HTTP status
 * that ended the wait with a null LightStateResponse. error is the error body of the first reply, if any.
 */
public interface LightStateResponseCallback {
	void onAckReceived(LightStateResponse response, int status, int requestId, ErrorResponse error);
}
