/*
 * Builds the request body for changing a light's colour temperature: the target temperature and
 * the time the change takes. Both are required and are sent under the JSON keys ColorTemperature
 * and TempDuration. Units and ranges are neither stated nor checked in this class.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Request Object of SetColorTemp API related to model Light
 *
 */

@ApiModel(description = "Request Object for SetColorTemp API for the Light model")
public class LightSetColorTempRequest {

	/**
	 * Boxed Integer that starts null; any value, including zero or a negative number, passes
	 * through unchanged.
	 */
	private Integer colorTemperature = null;
	/**
	 * Paired with colorTemperature: both are required, so setting only one leaves the other null
	 * in the outgoing body.
	 */
	private Integer tempDuration = null;

	/**
	 * Colour temperature
	 *
	 * @return colorTemperature
	 */
	@ApiModelProperty(value = "Colour temperature", required = true)
	@JsonProperty("ColorTemperature")
	public Integer getColorTemperature() {
		return colorTemperature;
	}

	/**
	 * Time over which colour temperature will change
	 *
	 * @return tempDuration
	 */
	@ApiModelProperty(value = "Time over which colour temperature will change", required = true)
	@JsonProperty("TempDuration")
	public Integer getTempDuration() {
		return tempDuration;
	}

	public void setColorTemperature(Integer colorTemperature) {
		this.colorTemperature = colorTemperature;
	}

	public void setTempDuration(Integer tempDuration) {
		this.tempDuration = tempDuration;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class LightSetColorTempRequest {\n");

		// Uses the JSON key names as labels, so logged text can be compared directly with the
		// request JSON.
		sb.append("  ColorTemperature: ").append(colorTemperature).append("\n");
		sb.append("  TempDuration: ").append(tempDuration).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
