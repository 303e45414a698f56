/*
 * One-method interface receiving a ConfigParametersResponse ack, so a lambda can serve as the
 * handler; read the response only when status is 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded ConfigParametersResponse, or the HTTP status
 * that ended the wait with a null ConfigParametersResponse. error is the error body of the first reply, if any.
 */
public interface ConfigParametersResponseCallback {
	void onAckReceived(ConfigParametersResponse response, int status, int requestId, ErrorResponse error);
}
