package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries one sensor type and value, plus an optional second pair sent as Type2 and Value2. Type
 * and Value are marked required only in the API description; nothing in this class checks them.
 */
@ApiModel(description = "Request Object for WriteValue API for the Sensor model")
public class SensorWriteValueRequest {

    /**
     * The Type field is a 16-bit unsigned value
     */
    public enum TypeEnum {
        /**
         * Jackson reads and writes these constants by their exact names, so renaming one,
         * soil_moisure included, changes the JSON value. Jackson also accepts ordinals by default,
         * so new constants belong at the end.
         */
        unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity, external_humidity, external_dewpoint, internal_door, external_door, internal_window, external_window, solar_energy, number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature, oven_temperature, desired_oven_temperature, seat_occupied, washing_machine_state, dish_washer_state, clothes_dryer_state, toaster_state, carbon_dioxide, carbon_monoxide, smoke, water_level, hot_water_temperature, cold_water_temperature, desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state, water_flowing, desired_water_flow, audio_level, desired_audio_level, fan_speed, desired_fan_speed, wind_speed, wind_speed_gust, wind_direction, wind_direction_gust, rain_fall_last_hour, rain_fall_today, barometric_pressure, soil_temperature, soil_moisure, window_cover_position, desired_window_cover_position,
    };

    /**
     * Sensor type. The Type field is a 16-bit unsigned integer that determines the sensor type of the value.
     */
    private TypeEnum type = null;

    /**
     * Sensor Value. The Value field is from 1 to 4 octets in length; the format of this field is determined by the Type field.
     */
    private List<Integer> value = new ArrayList<Integer>();

    /**
     * The Type field is a 16-bit unsigned value
     */
    public enum Type2Enum {
        /**
         * Same constants as TypeEnum but a separate type, so a TypeEnum cannot be passed to
         * setType2; convert with Type2Enum.valueOf(t.name()). Keep both lists equal.
         */
        unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity, external_humidity, external_dewpoint, internal_door, external_door, internal_window, external_window, solar_energy, number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature, oven_temperature, desired_oven_temperature, seat_occupied, washing_machine_state, dish_washer_state, clothes_dryer_state, toaster_state, carbon_dioxide, carbon_monoxide, smoke, water_level, hot_water_temperature, cold_water_temperature, desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state, water_flowing, desired_water_flow, audio_level, desired_audio_level, fan_speed, desired_fan_speed, wind_speed, wind_speed_gust, wind_direction, wind_direction_gust, rain_fall_last_hour, rain_fall_today, barometric_pressure, soil_temperature, soil_moisure, window_cover_position, desired_window_cover_position,
    };

    /**
     * Sensor type. The Type field is a 16-bit unsigned integer that determines the second sensor type of the value. This field is optional, and can be zero octets in length.
     */
    private Type2Enum type2 = null;

    /**
     * Sensor Value. The Value field is from 1 to 4 octets in length; the format of this field is determined by the Type2 field. This field is optional, and can be zero octets in length.
     */
    private List<Integer> value2 = new ArrayList<Integer>();

    @ApiModelProperty(required = true, value = "Sensor type. The Type field is a 16-bit unsigned integer that determines the sensor type of the value.")
    @JsonProperty("Type")
    public TypeEnum getType() {
        return type;
    }

    @ApiModelProperty(required = false, value = "Sensor type. The Type field is a 16-bit unsigned integer that determines the second sensor type of the value. This field is optional, and can be zero octets in length.")
    @JsonProperty("Type2")
    public Type2Enum getType2() {
        return type2;
    }

    /**
     * Returns the live list, not a copy. Neither its length nor each entry's range is checked
     * against the 1 to 4 octet limit.
     */
    @ApiModelProperty(required = true, value = "Sensor Value. The Value field is from 1 to 4 octets in length; the format of this field is determined by the Type field.")
    @JsonProperty("Value")
    public List<Integer> getValue() {
        return value;
    }

    /**
     * Starts as an empty list, so an unset second value is written as [] while an unset type2
     * stays null.
     */
    @ApiModelProperty(required = false, value = "Sensor Value. The Value field is from 1 to 4 octets in length; the format of this field is determined by the Type2 field. This field is optional, and can be zero octets in length.")
    @JsonProperty("Value2")
    public List<Integer> getValue2() {
        return value2;
    }

    public void setType(TypeEnum type) {
        this.type = type;
    }

    public void setType2(Type2Enum type2) {
        this.type2 = type2;
    }

    /**
     * Keeps the caller's reference; passing null makes getValue return null and toString print
     * "null".
     */
    public void setValue(List<Integer> value) {
        this.value = value;
    }

    public void setValue2(List<Integer> value2) {
        this.value2 = value2;
    }

    @Override
    public String toString() {
        String s = "";
        s += "class SensorWriteValueRequest {\n";
        s += "  Type: " + type + "\n";
        s += "  Value: " + value + "\n";
        s += "  Type2: " + type2 + "\n";
        s += "  Value2: " + value2 + "\n";
        s += "}\n";
        return s;
    }
}
