/*
 * Listener for requests that return no result body; every success code listed is folded into
 * status 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Tells how a request with no result body ended: status 0 for 200, 201, 202 or 204, else the
 * HTTP status. error is the decoded error body, if one came.
 */
public interface RequestCompleteCallback {
	void onRequestCompleted(int status, int requestId, ErrorResponse error);
}
