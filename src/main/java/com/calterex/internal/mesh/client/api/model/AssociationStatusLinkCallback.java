/*
 * Ack handler for requests answered with an AssociationStatusLink; a nonzero status means the
 * response argument is null and must not be read.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Receives the acknowledgement of a request: status 0 with the decoded AssociationStatusLink, or the HTTP status
 * that ended the wait with a null AssociationStatusLink. error is the error body of the first reply, if any.
 */
public interface AssociationStatusLinkCallback {
	void onAckReceived(AssociationStatusLink response, int status, int requestId, ErrorResponse error);
}
