/*
 * Request body with one value, serialized by Jackson under the JSON name SeqAltered taken from the
 * getter's annotation; the Swagger annotations only document it.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Request Object for LastSequenceNumber API for the Config model
 *
 */

@ApiModel(description = "Request Object for LastSequenceNumber API for the Config model")
public class ConfigLastSequenceNumberRequest {

	/**
	 * Starts null; no range check happens here, so callers supply the uint16 value, 0 to 65535.
	 */
	private Integer seqAltered = null;

	/**
	 * Amount by which the sequence number was altered (uint16)
	 *
	 * @return seqAltered
	 */
	@ApiModelProperty(value = "Amount by which the sequence number was altered (uint16)", required = true)
	@JsonProperty("SeqAltered")
	public Integer getSeqAltered() {
		return seqAltered;
	}

	public void setSeqAltered(Integer seqAltered) {
		this.seqAltered = seqAltered;
	}

	/**
	 * Builds a three-line dump: seqAltered 5 gives 'class ConfigLastSequenceNumberRequest {', '
	 * SeqAltered: 5' and '}'.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ConfigLastSequenceNumberRequest {\n");

		sb.append("  SeqAltered: ").append(seqAltered).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
