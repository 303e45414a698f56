/*
 * Listener for a ping reply; only a status of 0 comes with a decoded PingResponseResponse.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded PingResponseResponse, or the HTTP status
 * that ended the wait with a null PingResponseResponse. error is the error body of the first reply, if any.
 */
public interface PingResponseResponseCallback {
	void onAckReceived(PingResponseResponse response, int status, int requestId, ErrorResponse error);
}
