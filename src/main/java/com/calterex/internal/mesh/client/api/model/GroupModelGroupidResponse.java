package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Response Object of ModelGroupid API related to model Group
 *
 */

@ApiModel(description = "Response Object of ModelGroupid API for model Group")
public class GroupModelGroupidResponse {

	/**
	 * status covers the whole request. model_groupid holds the per-device entries.
	 */
	private StatusEnum status = null;
	/**
	 * Starts empty, so a reply with no device entries reads as an empty list, not null, unless the
	 * setter stores null.
	 */
	private List<GroupModelGroupid> modelGroupid = new ArrayList<GroupModelGroupid>();

	/**
	 * Device responses to group id model requests.
	 *
	 * @return modelGroupid
	 */
	@ApiModelProperty(value = "The actual Group ModelGroupid response object", required = false)
	@JsonProperty("model_groupid")
	public List<GroupModelGroupid> getModelGroupid() {
		return modelGroupid;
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

	public void setModelGroupid(List<GroupModelGroupid> modelGroupid) {
		this.modelGroupid = modelGroupid;
	}

	public void setStatus(StatusEnum status) {
		this.status = status;
	}

	/**
	 * Status of the request.
	 */
	public enum StatusEnum {
		/**
		 * A separate type from the same-named enums in other responses. Values move between them
		 * only by name.
		 */
		Pending, Completed, TimeOut
	};

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class GroupModelGroupidResponse {\n");

		sb.append("  status: ").append(status).append("\n");
		sb.append("  model_groupid: ").append(modelGroupid).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
