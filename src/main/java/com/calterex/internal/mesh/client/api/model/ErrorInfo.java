/*
 * Holds an error code and message that Jackson maps from the JSON keys code and message; both
 * start null, so a key missing from the JSON leaves its field null.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * One error code with its message, as listed in a new device broadcast status.
 *
 */

@ApiModel(description = "Error code with its corresponding error message")
public class ErrorInfo {

	private Integer code = null;
	private String message = null;

	/**
	 * Error code.
	 *
	 * @return code
	 */
	@ApiModelProperty(value = "Error code", required = false)
	@JsonProperty("code")
	public Integer getCode() {
		return code;
	}

	/**
	 * Error message.
	 *
	 * @return message
	 */
	@ApiModelProperty(value = "Error message", required = false)
	@JsonProperty("message")
	public String getMessage() {
		return message;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ErrorInfo {\n");

		// For a field that was never set or arrived without a value, toString prints null, so the
		// debug text shows which parts were absent.
		sb.append("  code: ").append(code).append("\n");
		sb.append("  message: ").append(message).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
