/*
 * Listener for the gateway profile query; check status before reading response, which is null
 * whenever status is not 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded GetGatewayProfileResponse, or the HTTP status
 * that ended the wait with a null GetGatewayProfileResponse. error is the error body of the first reply, if any.
 */
public interface GetGatewayProfileResponseCallback {
	void onAckReceived(GetGatewayProfileResponse response, int status, int requestId, ErrorResponse error);
}
