package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Request Object of SetPowerLevel API related to model Light
 *
 */

@ApiModel(description = "Request Object for SetPowerLevel API for the Light model")
public class LightSetPowerLevelRequest {

	/**
	 * All five values are required by the API model. None is checked here, and an unset one stays
	 * null.
	 */
	private PowerEnum power = null;
	private Integer level = null;
	/**
	 * Three separate times: LevelDuration to reach Level, Sustain to hold it, Decay to fall to
	 * zero.
	 */
	private Integer levelDuration = null;
	private Integer sustain = null;
	private Integer decay = null;

	/**
	 * Time over which light will decay to zero light level
	 *
	 * @return decay
	 */
	@ApiModelProperty(value = "Time over which light will decay to zero light level", required = true)
	@JsonProperty("Decay")
	public Integer getDecay() {
		return decay;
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
	 * Time before light reaches desired level
	 *
	 * @return levelDuration
	 */
	@ApiModelProperty(value = "Time before light reaches desired level", required = true)
	@JsonProperty("LevelDuration")
	public Integer getLevelDuration() {
		return levelDuration;
	}

	/**
	 * Power state
	 *
	 * @return power
	 */
	@ApiModelProperty(value = "Power state", required = true)
	@JsonProperty("Power")
	public PowerEnum getPower() {
		return power;
	}

	/**
	 * Time that light will stay at desired level
	 *
	 * @return sustain
	 */
	@ApiModelProperty(value = "Time that light will stay at desired level", required = true)
	@JsonProperty("Sustain")
	public Integer getSustain() {
		return sustain;
	}

	public void setDecay(Integer decay) {
		this.decay = decay;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setLevelDuration(Integer levelDuration) {
		this.levelDuration = levelDuration;
	}

	public void setPower(PowerEnum power) {
		this.power = power;
	}

	public void setSustain(Integer sustain) {
		this.sustain = sustain;
	}

	/**
	 * Power state values.
	 */
	public enum PowerEnum {
		/**
		 * Jackson writes these by constant name, so "Off", "On", "Standby" and "OnFromStandby" are
		 * the wire values. This is a different type from LightState.PowerEnum despite the same
		 * constants.
		 */
		Off, On, Standby, OnFromStandby
	};

	/**
	 * Fields print in declaration order, not in the alphabetical order of the getters.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class LightSetPowerLevelRequest {\n");

		sb.append("  Power: ").append(power).append("\n");
		sb.append("  Level: ").append(level).append("\n");
		sb.append("  LevelDuration: ").append(levelDuration).append("\n");
		sb.append("  Sustain: ").append(sustain).append("\n");
		sb.append("  Decay: ").append(decay).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
