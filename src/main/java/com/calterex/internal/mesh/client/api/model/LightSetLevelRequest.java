/*
 * A one-field request body that carries the light level under the JSON key Level, serialized by
 * Jackson through the annotated getter.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Request Object for SetLevel API for the Light model
 *
 */

@ApiModel(description = "Request Object for SetLevel API for the Light model")
public class LightSetLevelRequest {

	/**
	 * Boxed and null until setLevel runs, so an unset level is written as Level: null, and no
	 * range is checked here.
	 */
	private Integer level = null;

	/**
	 * Light level
	 *
	 * @return level
	 */
	@ApiModelProperty(value = "Light level", required = true)
	@JsonProperty("Level")
	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class LightSetLevelRequest {\n");

		sb.append("  Level: ").append(level).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
