/*
 * Single-method ack handler for replies decoded as ConfigInfoResponse; on a nonzero status the
 * response argument arrives as null.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded ConfigInfoResponse, or the HTTP status
 * that ended the wait with a null ConfigInfoResponse. error is the error body of the first reply, if any.
 */
public interface ConfigInfoResponseCallback {
	void onAckReceived(ConfigInfoResponse response, int status, int requestId, ErrorResponse error);
}
