/*
 * DataModelApi.sendData calls it after an immediate 200 or a followed 202 link, never when
 * ack=false was sent; error may be set even with status 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded DataReceivedResponse, or the HTTP status
 * that ended the wait with a null DataReceivedResponse. error is the error body of the first reply, if any.
 */
public interface DataReceivedResponseCallback {
	void onAckReceived(DataReceivedResponse response, int status, int requestId, ErrorResponse error);
}
