/*
 * Listener for sends whose only outcome is acceptance or refusal; both 200 and 202 map to status
 * 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Tells whether a request was accepted: status 0 for an accepted reply (200 or 202), else the
 * HTTP status that refused it. error is the decoded error body, if one came.
 */
public interface RequestSentCallback {
	void onRequestSent(int status, int requestId, ErrorResponse error);
}
