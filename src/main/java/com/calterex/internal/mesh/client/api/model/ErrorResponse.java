/*
 * Holds the error body of a failed HTTP exchange, which Jackson maps from the status_code and
 * message keys; the listener interfaces receive it as their error argument.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Error body sent by the server with a failed request.
 *
 */

@ApiModel(description = "Error body of a failed request")
public class ErrorResponse {

	/**
	 * Because this is a primitive int, a body without status_code leaves it at 0 instead of null,
	 * and a caller cannot tell a missing code from a code of 0.
	 */
	private int statusCode;
	private String message = null;

	/**
	 * HTTP status code of the error.
	 *
	 * @return statusCode
	 */
	@ApiModelProperty(value = "HTTP status code of the error", required = false)
	@JsonProperty("status_code")
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Description of the error.
	 *
	 * @return message
	 */
	@ApiModelProperty(value = "Description of the error", required = false)
	@JsonProperty("message")
	public String getMessage() {
		return message;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ErrorResponse {\n");

		sb.append("  status_code: ").append(statusCode).append("\n");
		sb.append("  message: ").append(message).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
