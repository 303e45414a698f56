/*
 * Captures one device's reported light state: power, overall level, red, green and blue levels,
 * colour temperature, a bit field of supported behaviour and the id of the replying device. Each
 * value is an optional field under a capitalised JSON key, so a device that reports only some of
 * them leaves the rest null. Power uses its own enum with Off, On, Standby and OnFromStandby.
 * LightStateResponse carries a list of these, one entry for each device in the reply.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Response Object for State API related to model Light
 *
 */

@ApiModel(description = "The actual Light State response object")
public class LightState {

	/**
	 * Enum rather than a number, so Jackson accepts only the four names in PowerEnum for the Power
	 * key.
	 */
	private PowerEnum power = null;
	private Integer level = null;
	private Integer red = null;
	private Integer green = null;
	private Integer blue = null;
	/**
	 * Reported alongside the RGB levels; this class does not tie the two together, so both can be
	 * set at once.
	 */
	private Integer colorTemperature = null;
	/**
	 * Stored as a plain Integer; callers test individual bits with a bitwise and, after a null
	 * check, since unboxing null throws NullPointerException.
	 */
	private Integer supports = null;
	/**
	 * Identifies the replying device, which is what tells entries apart when LightStateResponse
	 * holds several.
	 */
	private Integer deviceId = null;

	/**
	 * Blue light level
	 *
	 * @return blue
	 */
	@ApiModelProperty(value = "Blue light level", required = false)
	@JsonProperty("Blue")
	public Integer getBlue() {
		return blue;
	}

	/**
	 * Colour temperature
	 *
	 * @return colorTemperature
	 */
	@ApiModelProperty(value = "Colour temperature", required = false)
	@JsonProperty("ColorTemperature")
	public Integer getColorTemperature() {
		return colorTemperature;
	}

	/**
	 * Id of the responding device
	 *
	 * @return deviceId
	 */
	@ApiModelProperty(value = "Id of the responding device", required = false)
	@JsonProperty("DeviceID")
	public Integer getDeviceId() {
		return deviceId;
	}

	/**
	 * Green light level
	 *
	 * @return green
	 */
	@ApiModelProperty(value = "Green light level", required = false)
	@JsonProperty("Green")
	public Integer getGreen() {
		return green;
	}

	/**
	 * Light level
	 *
	 * @return level
	 */
	@ApiModelProperty(value = "Light level", required = false)
	@JsonProperty("Level")
	public Integer getLevel() {
		return level;
	}

	/**
	 * Power state
	 *
	 * @return power
	 */
	@ApiModelProperty(value = "Power state", required = false)
	@JsonProperty("Power")
	public PowerEnum getPower() {
		return power;
	}

	/**
	 * Red light level
	 *
	 * @return red
	 */
	@ApiModelProperty(value = "Red light level", required = false)
	@JsonProperty("Red")
	public Integer getRed() {
		return red;
	}

	/**
	 * Bit field of supported light behaviour
	 *
	 * @return supports
	 */
	@ApiModelProperty(value = "Bit field of supported light behaviour", required = false)
	@JsonProperty("Supports")
	public Integer getSupports() {
		return supports;
	}

	public void setBlue(Integer blue) {
		this.blue = blue;
	}

	public void setColorTemperature(Integer colorTemperature) {
		this.colorTemperature = colorTemperature;
	}

	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}

	public void setGreen(Integer green) {
		this.green = green;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setPower(PowerEnum power) {
		this.power = power;
	}

	public void setRed(Integer red) {
		this.red = red;
	}

	public void setSupports(Integer supports) {
		this.supports = supports;
	}

	/**
	 * Power state values.
	 */
	public enum PowerEnum {
		/**
		 * Jackson reads these names by default, so a reply must use exactly these spellings. This
		 * enum is a separate type from LightSetPowerLevelRequest.PowerEnum even though the values
		 * are the same, so converting between the two takes an explicit mapping, for example by
		 * name.
		 */
		Off, On, Standby, OnFromStandby
	};

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class LightState {\n");

		// Prints all eight values in field order with their JSON key names; unset ones show as
		// null.
		sb.append("  Power: ").append(power).append("\n");
		sb.append("  Level: ").append(level).append("\n");
		sb.append("  Red: ").append(red).append("\n");
		sb.append("  Green: ").append(green).append("\n");
		sb.append("  Blue: ").append(blue).append("\n");
		sb.append("  ColorTemperature: ").append(colorTemperature).append("\n");
		sb.append("  Supports: ").append(supports).append("\n");
		sb.append("  DeviceID: ").append(deviceId).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
