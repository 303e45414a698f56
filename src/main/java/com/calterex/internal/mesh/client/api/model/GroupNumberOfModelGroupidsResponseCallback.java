/*
 * Listener for the count of a model's group ids; only a status of 0 comes with a non-null response
 * to read.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded GroupNumberOfModelGroupidsResponse, or the HTTP status
 * that ended the wait with a null GroupNumberOfModelGroupidsResponse. error is the error body of the first reply, if any.
 */
public interface GroupNumberOfModelGroupidsResponseCallback {
	void onAckReceived(GroupNumberOfModelGroupidsResponse response, int status, int requestId, ErrorResponse error);
}
