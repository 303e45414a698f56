/*
 * Single-method ack handler for AttentionStateResponse replies; on a nonzero status the response
 * argument arrives as null, so test status first.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded AttentionStateResponse, or the HTTP status
 * that ended the wait with a null AttentionStateResponse. error is the error body of the first reply, if any.
 */
public interface AttentionStateResponseCallback {
	void onAckReceived(AttentionStateResponse response, int status, int requestId, ErrorResponse error);
}
