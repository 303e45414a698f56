/*
 * Carries the outcome of a data send: a status limited to Pending or Completed, exposed under the
 * JSON key status and marked optional in the Swagger metadata.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Response Object of the SendData call.
 *
 */

@ApiModel(description = "Response Object for Data send transaction api")
public class DataReceivedResponse {

	/**
	 * Stays null until set, so code reading the status has a third case besides the two enum
	 * values.
	 */
	private StatusEnum status = null;

	/**
	 * Status of the request - Pending or Completed.
	 *
	 * @return status
	 */
	@ApiModelProperty(value = "Status of the request - Pending or Completed", required = false)
	@JsonProperty("status")
	public StatusEnum getStatus() {
		return status;
	}

	public void setStatus(StatusEnum status) {
		this.status = status;
	}

	/**
	 * Status of the request.
	 */
	public enum StatusEnum {
		/**
		 * Jackson matches enum values by their exact names by default, so the JSON text must be
		 * Pending or Completed with this capitalisation.
		 */
		Pending, Completed
	};

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class DataReceivedResponse {\n");

		sb.append("  status: ").append(status).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
