/*
 * Listener for a power state reply; response is null for every status except 0, so check status
 * first.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded PowerStateResponse, or the HTTP status
 * that ended the wait with a null PowerStateResponse. error is the error body of the first reply, if any.
 */
public interface PowerStateResponseCallback {
	void onAckReceived(PowerStateResponse response, int status, int requestId, ErrorResponse error);
}
