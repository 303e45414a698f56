/*
 * Builds the request body for reading a group id: a model number and a group index, both marked
 * required in the Swagger metadata and sent under the JSON keys Model and GroupIndex.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Request Object of GetModelGroupid API related to model Group
 *
 */

@ApiModel(description = "Request Object for GetModelGroupid API for the Group model")
public class GroupGetModelGroupidRequest {

	/**
	 * Both fields start null; the required flag only documents the API, so the caller has to call
	 * both setters before the request is sent.
	 */
	private Integer model = null;
	private Integer groupIndex = null;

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
	 * Model number
	 *
	 * @return model
	 */
	@ApiModelProperty(value = "Model number", required = true)
	@JsonProperty("Model")
	public Integer getModel() {
		return model;
	}

	public void setGroupIndex(Integer groupIndex) {
		this.groupIndex = groupIndex;
	}

	public void setModel(Integer model) {
		this.model = model;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class GroupGetModelGroupidRequest {\n");

		// Labels use the capitalised JSON key names, e.g. Model: 5 when the model is set to 5, or
		// Model: null before it is set.
		sb.append("  Model: ").append(model).append("\n");
		sb.append("  GroupIndex: ").append(groupIndex).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
