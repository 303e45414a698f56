/*
 * Builds the request body for setting a light's colour: an overall level, separate red, green and
 * blue levels, and the time the colour change takes. All five are required Integers under
 * capitalised JSON keys. Values pass through unchanged; this class does no scaling, clamping or
 * range checks.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Request Object of SetRgb API related to model Light
 *
 */

@ApiModel(description = "Request Object for SetRgb API for the Light model")
public class LightSetRgbRequest {

	/**
	 * The overall level is a separate value from the three channel levels; nothing here combines
	 * or scales them, so the receiver decides how they interact.
	 */
	private Integer level = null;
	/**
	 * Every field starts null and the required flags only document the API, so all five setters
	 * must be called before the request is sent.
	 */
	private Integer red = null;
	private Integer green = null;
	private Integer blue = null;
	/**
	 * Sent under the JSON key ColorDuration; its unit is not stated in this class.
	 */
	private Integer colorDuration = null;

	/**
	 * Blue light level
	 *
	 * @return blue
	 */
	@ApiModelProperty(value = "Blue light level", required = true)
	@JsonProperty("Blue")
	public Integer getBlue() {
		return blue;
	}

	/**
	 * Time over which the colour will change
	 *
	 * @return colorDuration
	 */
	@ApiModelProperty(value = "Time over which the colour will change", required = true)
	@JsonProperty("ColorDuration")
	public Integer getColorDuration() {
		return colorDuration;
	}

	/**
	 * Green light level
	 *
	 * @return green
	 */
	@ApiModelProperty(value = "Green light level", required = true)
	@JsonProperty("Green")
	public Integer getGreen() {
		return green;
	}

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

	/**
	 * Red light level
	 *
	 * @return red
	 */
	@ApiModelProperty(value = "Red light level", required = true)
	@JsonProperty("Red")
	public Integer getRed() {
		return red;
	}

	/**
	 * Setters take boxed Integers, so null can be set explicitly; a value such as 300 or -1 is
	 * stored as given.
	 */
	public void setBlue(Integer blue) {
		this.blue = blue;
	}

	public void setColorDuration(Integer colorDuration) {
		this.colorDuration = colorDuration;
	}

	public void setGreen(Integer green) {
		this.green = green;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setRed(Integer red) {
		this.red = red;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class LightSetRgbRequest {\n");

		// Prints in field order (level, red, green, blue, duration) rather than the alphabetical
		// getter order.
		sb.append("  Level: ").append(level).append("\n");
		sb.append("  Red: ").append(red).append("\n");
		sb.append("  Green: ").append(green).append("\n");
		sb.append("  Blue: ").append(blue).append("\n");
		sb.append("  ColorDuration: ").append(colorDuration).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
