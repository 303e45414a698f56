/*
 * Builds the request body that assigns a group id: the model number, the group index and instance
 * to write, and the group id value. All four are marked required and are sent under Model,
 * GroupIndex, Instance and GroupID. It repeats the two fields of the get request and adds instance
 * and group id as the values to set.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Request Object of SetModelGroupid API related to model Group
 *
 */

@ApiModel(description = "Request Object for SetModelGroupid API for the Group model")
public class GroupSetModelGroupidRequest {

	/**
	 * Each field starts null; the required flags only document the API, so a caller must set all
	 * four before the request is sent.
	 */
	private Integer model = null;
	private Integer groupIndex = null;
	private Integer instance = null;
	/**
	 * The JSON key GroupID differs in case from the field name; the getter annotation carries the
	 * mapping, so both must change together.
	 */
	private Integer groupId = null;

	/**
	 * Group identifier
	 *
	 * @return groupId
	 */
	@ApiModelProperty(value = "Group identifier", required = true)
	@JsonProperty("GroupID")
	public Integer getGroupId() {
		return groupId;
	}

	/**
	 * Index of the group
	 *
	 * @return groupIndex
	 */
	@ApiModelProperty(value = "Index of the group", required = true)
	@JsonProperty("GroupIndex")
	public Integer getGroupIndex() {
		return groupIndex;
	}

	/**
	 * Instance of the group
	 *
	 * @return instance
	 */
	@ApiModelProperty(value = "Instance of the group", required = true)
	@JsonProperty("Instance")
	public Integer getInstance() {
		return instance;
	}

	/**
	 * Model number
	 *
	 * @return model
	 */
	@ApiModelProperty(value = "Model number", required = true)
	@JsonProperty("Model")
	public Integer getModel() {
		return model;
	}

	/**
	 * Setters accept null and any Integer, so range or null checks have to happen before this
	 * object is built.
	 */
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
		sb.append("class GroupSetModelGroupidRequest {\n");

		// Prints the four values with their JSON key names, e.g. GroupID: null for a field that
		// was never set.
		sb.append("  Model: ").append(model).append("\n");
		sb.append("  GroupIndex: ").append(groupIndex).append("\n");
		sb.append("  Instance: ").append(instance).append("\n");
		sb.append("  GroupID: ").append(groupId).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
