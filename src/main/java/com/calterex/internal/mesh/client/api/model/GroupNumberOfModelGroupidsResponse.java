/*
 * Wraps a request status together with the per-device GroupNumberOfModelGroupids entries, under
 * the JSON keys status and number_of_model_groupids. The status can be Pending, Completed or
 * TimeOut. The list starts empty, so a response without entries still yields an empty list, not
 * null, unless setNumberOfModelGroupids is given null.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Response Object of NumberOfModelGroupids API related to model Group
 *
 */

@ApiModel(description = "Response Object of NumberOfModelGroupids API for model Group")
public class GroupNumberOfModelGroupidsResponse {

	/**
	 * Null until set, so a reader has the three enum values plus null to handle.
	 */
	private StatusEnum status = null;
	/**
	 * After setNumberOfModelGroupids this holds the caller's list reference; no copy is taken, so
	 * changes on either side are shared.
	 */
	private List<GroupNumberOfModelGroupids> numberOfModelGroupids = new ArrayList<GroupNumberOfModelGroupids>();

	/**
	 * Device responses to group id model requests.
	 *
	 * @return numberOfModelGroupids
	 */
	@ApiModelProperty(value = "The actual Group NumberOfModelGroupids response object", required = false)
	@JsonProperty("number_of_model_groupids")
	public List<GroupNumberOfModelGroupids> getNumberOfModelGroupids() {
		return numberOfModelGroupids;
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

	public void setNumberOfModelGroupids(List<GroupNumberOfModelGroupids> numberOfModelGroupids) {
		this.numberOfModelGroupids = numberOfModelGroupids;
	}

	public void setStatus(StatusEnum status) {
		this.status = status;
	}

	/**
	 * Status of the request.
	 */
	public enum StatusEnum {
		/**
		 * Unlike the two-value status in DataReceivedResponse, this enum also has TimeOut, so a
		 * switch over it needs three named cases plus a null check.
		 */
		Pending, Completed, TimeOut
	};

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class GroupNumberOfModelGroupidsResponse {\n");

		// Status prints by its enum name, e.g. TimeOut, and the list through its own toString.
		sb.append("  status: ").append(status).append("\n");
		sb.append("  number_of_model_groupids: ").append(numberOfModelGroupids).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
