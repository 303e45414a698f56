/*
 * Represents one device's answer about a group id: the model, the group index and instance it
 * refers to, the group id itself and the device that replied. All five are nullable Integers under
 * capitalised JSON keys such as GroupID and DeviceID, and all are optional, so a partial reply
 * deserialises with the missing values left null. GroupModelGroupidResponse carries a list of
 * these.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Response Object for ModelGroupid API related to model Group
 *
 */

@ApiModel(description = "The actual Group ModelGroupid response object")
public class GroupModelGroupid {

	private Integer model = null;
	/**
	 * Matches the GroupIndex sent in GroupGetModelGroupidRequest, so a caller can pair each answer
	 * with the index it asked for.
	 */
	private Integer groupIndex = null;
	private Integer instance = null;
	/**
	 * The JSON key is GroupID with a capital D; the annotation on the getter carries this mapping,
	 * so renaming the field alone does not change the wire name.
	 */
	private Integer groupId = null;
	/**
	 * Lets a caller tell which device each entry came from when entries from several devices are
	 * gathered in one list.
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
	 * Group identifier
	 *
	 * @return groupId
	 */
	@ApiModelProperty(value = "Group identifier", required = false)
	@JsonProperty("GroupID")
	public Integer getGroupId() {
		return groupId;
	}

	/**
	 * Index of the GroupID in this model
	 *
	 * @return groupIndex
	 */
	@ApiModelProperty(value = "Index of the GroupID in this model", required = false)
	@JsonProperty("GroupIndex")
	public Integer getGroupIndex() {
		return groupIndex;
	}

	/**
	 * Instance of the group
	 *
	 * @return instance
	 */
	@ApiModelProperty(value = "Instance of the group", required = false)
	@JsonProperty("Instance")
	public Integer getInstance() {
		return instance;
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

	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public void setGroupIndex(Integer groupIndex) {
		this.groupIndex = groupIndex;
	}

	public void setInstance(Integer instance) {
		this.instance = instance;
	}

	public void setModel(Integer model) {
		this.model = model;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class GroupModelGroupid {\n");

		// Prints in field order (model, index, instance, group id, device) rather than the
		// alphabetical getter order, with JSON key names as labels.
		sb.append("  Model: ").append(model).append("\n");
		sb.append("  GroupIndex: ").append(groupIndex).append("\n");
		sb.append("  Instance: ").append(instance).append("\n");
		sb.append("  GroupID: ").append(groupId).append("\n");
		sb.append("  DeviceID: ").append(deviceId).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
