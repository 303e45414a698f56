/*
 * Holds one device's report of the number of model groups: the model number, that count and the
 * replying device's id. Each is an optional Integer under the JSON keys Model, NumGroups and
 * DeviceID.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Response Object for NumberOfModelGroupids API related to model Group
 *
 */

@ApiModel(description = "The actual Group NumberOfModelGroupids response object")
public class GroupNumberOfModelGroupids {

	private Integer model = null;
	/**
	 * Boxed so that an absent count stays null rather than reading as 0; e.g. a reply without
	 * NumGroups leaves this null, and unboxing it to int would throw NullPointerException.
	 */
	private Integer numGroups = null;
	/**
	 * Distinguishes entries when several devices' reports are collected into
	 * GroupNumberOfModelGroupidsResponse.
	 */
	private Integer deviceId = null;

	/**
	 * Id of the device responding to the request
	 *
	 * @return deviceId
	 */
	@ApiModelProperty(value = "Id of the responding device", required = false)
	@JsonProperty("DeviceID")
	public Integer getDeviceId() {
		return deviceId;
	}

	/**
	 * Model Number.
	 *
	 * @return model
	 */
	@ApiModelProperty(value = "Model number", required = false)
	@JsonProperty("Model")
	public Integer getModel() {
		return model;
	}

	/**
	 * Number of model groups
	 *
	 * @return numGroups
	 */
	@ApiModelProperty(value = "Number of model groups", required = false)
	@JsonProperty("NumGroups")
	public Integer getNumGroups() {
		return numGroups;
	}

	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}

	public void setModel(Integer model) {
		this.model = model;
	}

	public void setNumGroups(Integer numGroups) {
		this.numGroups = numGroups;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class GroupNumberOfModelGroupids {\n");

		// The label order is model, count, device, which is field order rather than getter order.
		sb.append("  Model: ").append(model).append("\n");
		sb.append("  NumGroups: ").append(numGroups).append("\n");
		sb.append("  DeviceID: ").append(deviceId).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
