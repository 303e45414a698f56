/*
 * Listener for a group id query on one model; when status is not 0, response is null and error may
 * hold the reason.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded GroupModelGroupidResponse, or the HTTP status
 * that ended the wait with a null GroupModelGroupidResponse. error is the error body of the first reply, if any.
 */
public interface GroupModelGroupidResponseCallback {
	void onAckReceived(GroupModelGroupidResponse response, int status, int requestId, ErrorResponse error);
}
