package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Response Object of State API related to model Light
 *
 */

@ApiModel(description = "Response Object of State API for model Light")
public class LightStateResponse {

	/**
	 * status covers the whole request. state holds one LightState per device reply.
	 */
	private StatusEnum status = null;
	/**
	 * Starts empty. After setState(null), toString prints "null" and callers that iterate must
	 * check first.
	 */
	private List<LightState> state = new ArrayList<LightState>();

	/**
	 * Device responses to state model requests.
	 *
	 * @return state
	 */
	@ApiModelProperty(value = "The actual Light State response object", required = false)
	@JsonProperty("state")
	public List<LightState> getState() {
		return state;
	}

	/**
	 * Status of the request - Pending, Completed or TimeOut.
	 *
	 * @return status
	 */
	@ApiModelProperty(value = "Status of the request - Pending,Completed or TimeOut", required = false)
	@JsonProperty("status")
	public StatusEnum getStatus() {
		return status;
	}

	public void setState(List<LightState> state) {
		this.state = state;
	}

	public void setStatus(StatusEnum status) {
		this.status = status;
	}

	/**
	 * Status of the request.
	 */
	public enum StatusEnum {
		/**
		 * This enum belongs to this class alone. Its constant names are the exact wire values.
		 */
		Pending, Completed, TimeOut
	};

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class LightStateResponse {\n");

		sb.append("  status: ").append(status).append("\n");
		sb.append("  state: ").append(state).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
