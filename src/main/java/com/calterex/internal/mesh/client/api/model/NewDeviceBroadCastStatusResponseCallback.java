/*
 * Listener for the new device broadcast status; requestId ties the reply to its request, and
 * response is null unless status is 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded NewDeviceBroadCastStatusResponse, or the HTTP status
 * that ended the wait with a null NewDeviceBroadCastStatusResponse. error is the error body of the first reply, if any.
 */
public interface NewDeviceBroadCastStatusResponseCallback {
	void onAckReceived(NewDeviceBroadCastStatusResponse response, int status, int requestId, ErrorResponse error);
}
