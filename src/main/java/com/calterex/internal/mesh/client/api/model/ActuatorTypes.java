/*
 * Holds one device's reply in an actuator-types listing: the responding device's id and the types
 * it reports. The types are taken from the "Types" key and the id from "DeviceID" through the
 * annotated getters. ActuatorTypesResponse keeps a list of these, one per responding device. Each
 * entry is a named enum constant, so a type name the enum does not list cannot be mapped by
 * Jackson's default enum handling.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "The actual Actuator Types response object")
public class ActuatorTypes {
    @SuppressWarnings("unused")
    public enum TypesEnum {
       /**
        * Must list the same names as the request-side type enums, because the reply is matched to
        * them by name.
        */
       unknown,internal_air_temperature,external_air_temperature,desired_air_temperature,internal_humidity,external_humidity,external_dewpoint,internal_door,external_door,internal_window,external_window,solar_energy,number_of_activations,fridge_temperature,desired_fridge_temperature,freezer_temperature,desired_freezer_temperature,oven_temperature,desired_oven_temperature,seat_occupied,washing_machine_state,dish_washer_state,clothes_dryer_state,toaster_state,carbon_dioxide,carbon_monoxide,smoke,water_level,hot_water_temperature,cold_water_temperature,desired_water_temperature,cooker_hob_back_left_state,desired_cooker_hob_back_left_state,cooker_hob_front_left_state,desired_cooker_hob_front_left_state,cooker_hob_back_middle_state,desired_cooker_hob_back_middle_state,cooker_hob_front_middle_state,desired_cooker_hob_front_middle_state,cooker_hob_back_right_state,desired_cooker_hob_back_right_state,cooker_hob_front_right_state,desired_cooker_hob_front_right_state,desired_wakeup_alarm_time,desired_second_wakeup_alarm_time,passive_infrared_state,water_flowing,desired_water_flow,audio_level,desired_audio_level,fan_speed,desired_fan_speed,wind_speed,wind_speed_gust,wind_direction,wind_direction_gust,rain_fall_last_hour,rain_fall_today,barometric_pressure,soil_temperature,soil_moisure,window_cover_position,desired_window_cover_position    }


    /**
     * Starts empty rather than null, so a reply with no types, which the annotation allows, still
     * gives a usable empty list.
     */
    private List<TypesEnum> types = new ArrayList<TypesEnum>(); 

    /**
     * Null when the reply has no DeviceID key.
     */
    private Integer deviceId = null; 

    
        /**
         * The annotation describes the list as ordered by type number; nothing in this class sorts
         * it or checks the order.
         */
        @JsonProperty("Types")
        @ApiModelProperty(required = false, value = "Array of sensor types supported (16 bits per type). The Types field is a variable length sequence of sensor types that the device sending this message supports. The sensor types included in this message is ordered by sensor type number and is always higher than the FirstType in the corresponding ACTUATOR_GET_TYPES message.<br> Note: This field can be zero octets in length if a device does not support any sensor types greater than or equal to the FirstType in the corresponding ACTUATOR_GET_TYPES message.")
        public List<TypesEnum> getTypes() {
            return types;
        }
        
    
        @JsonProperty("DeviceID")
        @ApiModelProperty(required = false, value = "Id of the responding device")
        public Integer getDeviceId() {
            return deviceId;
        }
        
    

    public void setTypes(List<TypesEnum> types) {
        // Stores the caller's list without copying it.
        this.types = types;
    }
    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString()  {
      // Prints the list through List.toString, for example "Types: [fan_speed, wind_speed]".
      StringBuilder sb = new StringBuilder();
      sb.append("class ActuatorTypes {\n");
      
      sb.append("  Types: ").append(types).append("\n");
      sb.append("  DeviceID: ").append(deviceId).append("\n");
      sb.append("}\n");
      return sb.toString();
    }
}
