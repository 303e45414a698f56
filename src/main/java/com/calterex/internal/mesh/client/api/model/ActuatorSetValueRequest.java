/*
 * Holds the request body for the Actuator SetValue call: which actuator type to set and the value,
 * given as a list of integers. Jackson reads the fields through the annotated getters under the
 * keys "Type" and "Value". The class checks neither field and copies nothing: the setters store
 * exactly what they are given.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Request Object for SetValue API for the Actuator model")
public class ActuatorSetValueRequest {
    @SuppressWarnings("unused")
    public enum TypeEnum {
       /**
        * With Jackson's default handling, each constant is sent by its name, so its order in this
        * list does not affect the JSON.
        */
       unknown,internal_air_temperature,external_air_temperature,desired_air_temperature,internal_humidity,external_humidity,external_dewpoint,internal_door,external_door,internal_window,external_window,solar_energy,number_of_activations,fridge_temperature,desired_fridge_temperature,freezer_temperature,desired_freezer_temperature,oven_temperature,desired_oven_temperature,seat_occupied,washing_machine_state,dish_washer_state,clothes_dryer_state,toaster_state,carbon_dioxide,carbon_monoxide,smoke,water_level,hot_water_temperature,cold_water_temperature,desired_water_temperature,cooker_hob_back_left_state,desired_cooker_hob_back_left_state,cooker_hob_front_left_state,desired_cooker_hob_front_left_state,cooker_hob_back_middle_state,desired_cooker_hob_back_middle_state,cooker_hob_front_middle_state,desired_cooker_hob_front_middle_state,cooker_hob_back_right_state,desired_cooker_hob_back_right_state,cooker_hob_front_right_state,desired_cooker_hob_front_right_state,desired_wakeup_alarm_time,desired_second_wakeup_alarm_time,passive_infrared_state,water_flowing,desired_water_flow,audio_level,desired_audio_level,fan_speed,desired_fan_speed,wind_speed,wind_speed_gust,wind_direction,wind_direction_gust,rain_fall_last_hour,rain_fall_today,barometric_pressure,soil_temperature,soil_moisure,window_cover_position,desired_window_cover_position    }


    /**
     * Null until setType is called.
     */
    private TypeEnum type = null; 

    /**
     * Starts as an empty list, so getValue returns null only after setValue(null).
     */
    private List<Integer> value = new ArrayList<Integer>(); 

    
        @JsonProperty("Type")
        @ApiModelProperty(required = true, value = "Actuator type. The Type field is the actuator type value being set.")
        public TypeEnum getType() {
            return type;
        }
        
    
        @JsonProperty("Value")
        @ApiModelProperty(required = true, value = "Actuator value. The Value field is the value that the actuator type.")
        public List<Integer> getValue() {
            // Returns the live list, so callers can add values to it directly.
            return value;
        }
    

    public void setType(TypeEnum type) {
        this.type = type;
    }
    public void setValue(List<Integer> value) {
        // Stores the caller's list itself, so later changes to that list show up in this request.
        this.value = value;
    }

    @Override
    public String toString()  {
      StringBuilder sb = new StringBuilder();
      sb.append("class ActuatorSetValueRequest {\n");
      
      sb.append("  Type: ").append(type).append("\n");
      // Uses List.toString, so a value of 1 and 2 prints as "Value: [1, 2]".
      sb.append("  Value: ").append(value).append("\n");
      sb.append("}\n");
      return sb.toString();
    }
}
